/*
 * Hosts the Capacitor web app and, once the bridge exists, installs a WebView client that serves
 * each extensionless route on the app's own host from the matching `public/<route>/index.html`
 * asset of a static export. Requests to other hosts, to the root path or for file names containing
 * a dot go to the default bridge handling. So does any route whose index.html cannot be opened.
 */
package app.fennovan.dev;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate, which creates the bridge; `bridge` is
        // only used after that call.
        registerPlugin(SabilWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        // Static export gives each route a directory → index.html file. Serve
        // every extensionless route other than `/` straight from
        // `public/<route>/index.html` in the assets.
        bridge.setWebViewClient(new StaticExportWebViewClient(this));
    }

    private static final class StaticExportWebViewClient extends BridgeWebViewClient {
        private final BridgeActivity activity;

        StaticExportWebViewClient(BridgeActivity activity) {
            super(activity.getBridge());
            this.activity = activity;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            String host = url.getHost();
            String path = url.getPath();
            if (host == null
                    || !host.equals(activity.getBridge().getHost())
                    || path == null
                    || path.equals("/")) {
                return super.shouldInterceptRequest(view, request);
            }

            String lastPathSegment = url.getLastPathSegment();
            if (lastPathSegment != null && lastPathSegment.contains(".")) {
                // Real assets (js, css, images, …) go through the default
                // resolution order.
                return super.shouldInterceptRequest(view, request);
            }

            // Example: both /qibla and /qibla/ become /qibla/, so the asset opened is
            // public/qibla/index.html.
            String directory = path.endsWith("/") ? path : path + "/";
            try {
                InputStream stream = activity.getAssets().open("public" + directory + "index.html");
                // The asset stream is wrapped by the bridge local server's
                // getJavaScriptInjectedStream rather than returned raw.
                InputStream responseStream = activity
                        .getBridge()
                        .getLocalServer()
                        .getJavaScriptInjectedStream(stream);
                return new WebResourceResponse("text/html", "utf-8", responseStream);
            } catch (IOException ignored) {
                return super.shouldInterceptRequest(view, request);
            }
        }
    }
}
