// Stand-in for the Presage ad SDK (not served here): it never fetches, so no ad is ever
// available; load and show report that to the handler.
package io.presage;

import android.content.Context;

public final class Presage {
    private static final Presage INSTANCE = new Presage();

    private Presage() {
    }

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public void start() {
    }

    public void load(IADHandler handler) {
        handler.onAdNotAvailable();
    }

    public boolean canShow() {
        return false;
    }

    public void show(IADHandler handler) {
        handler.onAdNotAvailable();
    }
}
