// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** An activity that shows the web app in a WebView joined to the registered plugins. */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

    /** Call before super.onCreate: the bridge is built from the plugins registered by then. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        plugins.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, plugins);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
