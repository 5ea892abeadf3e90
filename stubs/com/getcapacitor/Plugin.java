// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor;

import android.content.Context;

/** Base of a native plugin; the bridge creates it and hands it its context. */
public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
