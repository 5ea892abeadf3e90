/*
 * Hosts the app under Robolectric and gives the tests their shared steps. launch builds
 * MainActivity from the launcher intent, open asks the WebView's current client for a URL, and
 * call posts a plugin message and returns the answer script. place and shows put widgets on the
 * shadow home screen and read back their visible text. run drives the same steps from system
 * properties and prints what comes back.
 */
package app.fennovan.dev;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its host: mvn -q test -Dtest=RunApp, with -Droute=/x,
 * -Dwidget=FILE or -Dprogress=FILE (an empty FILE sends no json). The tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        WebView web = launch();
        System.out.println("opened " + shadowOf(web).getLastLoadedUrl());
        String route = System.getProperty("route");
        if (route != null) {
            // The route is appended as it is, so it needs its leading slash.
            WebResourceResponse r = open(web, "https://localhost" + route);
            System.out.println(r == null ? "default client: no page"
                : r.getMimeType() + "\n" + body(r));
        }
        int[] widgets = {
            place(PrayerWidgetProvider.class, R.layout.widget_prayer),
            place(PrayerWidgetSmall.class, R.layout.widget_prayer_small),
            place(ProgressWidgetProvider.class, R.layout.widget_progress),
        };
        for (String method : new String[] { "update", "updateProgress" }) {
            // update reads its JSON from -Dwidget and updateProgress reads its JSON from
            // -Dprogress; a method whose property is unset is skipped.
            String file = System.getProperty(method.equals("update") ? "widget" : "progress");
            if (file == null) continue;
            String json = file.isEmpty() ? null
                : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            System.out.println(method + ": " + call(web, method, json));
            for (int id : widgets) {
                System.out.println("  " + shadowOf(manager()).getAppWidgetProviderFor(id)
                    .getClass().getSimpleName() + ": " + shows(id));
            }
        }
    }

    /** Starts the app as the launcher does and returns its WebView. */
    static WebView launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup runs the activity through create, start and resume, which builds the bridge and
        // loads its start URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The WebView is expected as the content frame's first child, because BridgeActivity sets
        // it as the whole content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Asks the WebView's client for the url, as the WebView does. */
    static WebResourceResponse open(WebView web, String url) {
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Calls SabilWidget.METHOD({json}) as the page's script does; returns the bridge's answer. */
    static String call(WebView web, String method, String json) throws Exception {
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface(Bridge.INTERFACE);
        // A null json makes org.json drop the key, so the plugin finds the option missing.
        bridge.postMessage(new JSONObject().put("pluginId", "SabilWidget")
            .put("methodName", method).put("options", new JSONObject().put("json", json))
            .put("callbackId", "1").toString());
        // The bridge answers through webView.post, so the main looper must be idled before the
        // script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // If the plugin never answered, this is whatever the WebView evaluated before, possibly
        // null.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Places a widget on the home screen. */
    static int place(Class<? extends android.appwidget.AppWidgetProvider> type, int layout) {
        // Robolectric binds a new id to the provider, inflates the layout and calls the provider's
        // onUpdate, so the widget is already drawn once it is placed.
        return shadowOf(manager()).createWidget(type, layout);
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The texts the placed widget shows, joined by " | ". */
    static String shows(int id) {
        StringBuilder out = new StringBuilder();
        collect(shadowOf(manager()).getViewFor(id), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // A view that is invisible or gone is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so separators fall only between shown texts, as in "MAGHRIB |
        // 03:00".
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        // Children are visited depth first in layout order, which fixes the order of the joined
        // texts.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
