// Stand-in for Capacitor's Android runtime (not available here): only what this app calls.
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Serves the bridge's host from the assets under public/, putting the bridge script in HTML. */
public class WebViewLocalServer {
    /** The page's side of the bridge: Capacitor.Plugins.NAME.METHOD(options) gives a Promise. */
    private static final String SCRIPT = "<script>window.Capacitor=(function(){"
        + "var calls={},n=0;function call(p,m,o){return new Promise(function(ok,fail){"
        + "var id=String(++n);calls[id]={ok:ok,fail:fail};" + Bridge.INTERFACE + ".postMessage("
        + "JSON.stringify({pluginId:p,methodName:m,options:o||{},callbackId:id}));});}"
        + "function named(f){return new Proxy({},{get:function(t,k){return f(k);}});}"
        + "return{Plugins:named(function(p){return named(function(m){"
        + "return function(o){return call(p,m,o);};});}),"
        + "fromNative:function(r){var c=calls[r.callbackId];delete calls[r.callbackId];"
        + "if(c){if(r.success)c.ok(r.data);else c.fail(new Error(r.error.message));}}};"
        + "})();</script>";

    private final Context context;
    private final String host;

    WebViewLocalServer(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    /** The asset for a request to the bridge's host; null for other hosts and missing files. */
    WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!host.equals(url.getHost())) return null;
        if (path == null || path.isEmpty() || path.equals("/")) path = "/index.html";
        String mime = URLConnection.guessContentTypeFromName(path);
        try {
            InputStream stream = context.getAssets().open("public" + path);
            if ("text/html".equals(mime)) stream = getJavaScriptInjectedStream(stream);
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream",
                "utf-8", stream);
        } catch (IOException e) {
            // A missing file gives null here, while Capacitor's server answers a path whose last
            // segment has no dot with index.html.
            return null;
        }
    }

    /** The HTML with the bridge script put at the start of its head. */
    public InputStream getJavaScriptInjectedStream(InputStream original) throws IOException {
        String html;
        try (InputStream in = original) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int head = html.indexOf("<head>");
        int at = head < 0 ? 0 : head + "<head>".length();
        String out = html.substring(0, at) + SCRIPT + html.substring(at);
        return new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8));
    }
}
