// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the WebView to the plugins: the app is served from the assets under {@link #getHost()},
 * and the page calls plugins through the JavaScript interface {@link #INTERFACE}.
 */
public class Bridge {
    /** The name the page's script posts its calls to. */
    public static final String INTERFACE = "androidBridge";

    private final WebView webView;
    private final WebViewLocalServer localServer;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.webView = webView;
        this.localServer = new WebViewLocalServer(activity, getHost());
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.context = activity;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + type.getName(), e);
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // Capacitor registers androidBridge on a separate message handler, not on Bridge itself.
        webView.addJavascriptInterface(this, INTERFACE);
        setWebViewClient(new BridgeWebViewClient(this));
        webView.loadUrl("https://" + getHost() + "/");
    }

    /**
     * The host is fixed here; Capacitor reads the host name from its config, with localhost as the
     * default.
     */
    public String getHost() {
        return "localhost";
    }

    public WebViewLocalServer getLocalServer() {
        return localServer;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** One call from the page: {"pluginId", "methodName", "options", "callbackId"}. */
    @JavascriptInterface
    public void postMessage(String message) {
        PluginCall call;
        Plugin plugin;
        String methodName;
        try {
            JSONObject m = new JSONObject(message);
            JSONObject options = m.optJSONObject("options");
            call = new PluginCall(this, m.getString("callbackId"),
                options != null ? options : new JSONObject());
            plugin = plugins.get(m.getString("pluginId"));
            methodName = m.getString("methodName");
        } catch (JSONException e) {
            return; // no call id to answer
        }
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException();
            }
            // The method is invoked at once on the calling thread; Capacitor queues plugin calls
            // onto its own background thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("not implemented: " + methodName);
        } catch (InvocationTargetException | IllegalAccessException e) {
            call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    /** Settles the page's Promise for the call: with data, or with the error message. */
    void answer(String callbackId, JSONObject data, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("callbackId", callbackId).put("success", error == null).put("data", data);
            if (error != null) result.put("error", new JSONObject().put("message", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String script = "window.Capacitor.fromNative(" + result + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
