// Stand-in for Play services' GoogleApiClient (Play services are not served here). A connection
// needs the Play services app on the device (SERVICE_MISSING without it, as on a plain Robolectric
// host) and, for an API that needs an account (Plus), a Google sign-in, a service not rebuilt here
// (SIGN_IN_REQUIRED). Connecting reports to the callbacks at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public ConnectionResult blockingConnect() {
        int code = ConnectionResult.SUCCESS;
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            for (Api api : apis) {
                if (api.requiresSignIn) {
                    code = ConnectionResult.SIGN_IN_REQUIRED;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            code = ConnectionResult.SERVICE_MISSING;
        }
        final ConnectionResult result = new ConnectionResult(code);
        connected = result.isSuccess();
        if (connected) {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(result);
            }
        }
        return result;
    }

    public void connect() {
        blockingConnect();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Here this only disconnects and connects again; Play services also clears the default account
     * and returns a PendingResult.
     */
    public void clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * The scope is dropped in this stub, unlike Play services, whose builder keeps each added
         * scope for the connection's sign-in.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Here a client is built even with no API added, unlike Play services, which throws
         * IllegalArgumentException asking for addApi.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
