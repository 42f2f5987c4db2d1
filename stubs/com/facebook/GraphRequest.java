// Stand-in for the Facebook SDK's GraphRequest (the Graph API sits behind a sign-in service that is
// not rebuilt here): nothing is sent; the callback gets an empty response on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class GraphRequest {
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new GraphResponse());
                }
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
