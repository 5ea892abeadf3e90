/*
 * Launches the app under Robolectric through RunApp and checks two paths: what the WebView's
 * client serves for start and route URLs, and what page calls to the SabilWidget plugin do to
 * stored JSON and placed widgets. Each call goes through the bridge's JavaScript interface and
 * comes back as the last fromNative script the WebView evaluated. Snapshots and recaps come from
 * WidgetTest and are timed from the now captured by each test instance.
 */
package app.fennovan.dev;

import static app.fennovan.dev.RunApp.body;
import static app.fennovan.dev.RunApp.call;
import static app.fennovan.dev.RunApp.open;
import static app.fennovan.dev.RunApp.place;
import static app.fennovan.dev.RunApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    @Test
    public void launcherOpensStartPageThroughStaticExportClient() throws Exception {
        WebView web = RunApp.launch();
        assertEquals("https://localhost/", shadowOf(web).getLastLoadedUrl());
        // The bridge first sets a BridgeWebViewClient, so this checks that another client has
        // taken its place.
        assertEquals("StaticExportWebViewClient", web.getWebViewClient().getClass().getSimpleName());
        String start = body(open(web, "https://localhost/"));
        // androidBridge.postMessage comes from the bridge script that is injected into HTML pages.
        assertTrue(start.contains("static export") && start.contains("androidBridge.postMessage"));
    }

    @Test
    public void routeOpensItsExportPageElseDefaultClient() throws Exception {
        WebView web = RunApp.launch();
        WebResourceResponse page = open(web, "https://localhost/qibla");
        assertEquals("text/html", page.getMimeType());
        String html = body(page);
        assertTrue(html.contains("qibla</body>") && html.contains("androidBridge.postMessage"));
        // A trailing slash must give the same page.
        assertEquals(html, body(open(web, "https://localhost/qibla/")));
        // The default client serves only files: a dotted directory, a foreign host, no page.
        assertNull(open(web, "https://localhost/v1.2"));
        // A host other than localhost gets null, so the WebView loads it itself.
        assertNull(open(web, "https://example.com/qibla"));
        assertNull(open(web, "https://localhost/nowhere"));
    }

    @Test
    public void updateStoresSnapshotAndRedrawsPrayerWidgets() throws Exception {
        WebView web = RunApp.launch();
        int big = place(PrayerWidgetProvider.class, R.layout.widget_prayer);
        int small = place(PrayerWidgetSmall.class, R.layout.widget_prayer_small);
        // Four widgets are placed but the answer counts 3: the big and both small prayer widgets,
        // not the progress one.
        place(PrayerWidgetSmall.class, R.layout.widget_prayer_small);
        place(ProgressWidgetProvider.class, R.layout.widget_progress);
        // Fajr 11 hours ago makes maghrib the next prayer, 2 hours ahead; it is item 3, so its
        // hhmm is "03:00".
        String json = WidgetTest.snapshot(0, true, now - 11 * WidgetTest.HOUR);
        String answer = call(web, "update", json);
        assertTrue(answer, answer.contains("\"success\":true,\"data\":{\"widgets\":3}"));
        assertEquals(json, PrayerWidgetProvider.stored(ctx));
        assertTrue(shows(big).startsWith("Next · Bandung | MAGHRIB  03:00"));
        assertTrue(shows(small).startsWith("MAGHRIB | 03:00"));
    }

    @Test
    public void updateProgressStoresRecapAndRedrawsAllWidgets() throws Exception {
        WebView web = RunApp.launch();
        int big = place(PrayerWidgetProvider.class, R.layout.widget_prayer);
        int progress = place(ProgressWidgetProvider.class, R.layout.widget_progress);
        // The snapshot is written straight to preferences, so only updateProgress can have drawn
        // the big widget.
        ctx.getSharedPreferences(PrayerWidgetProvider.PREFS, 0).edit().putString(
            PrayerWidgetProvider.KEY, WidgetTest.snapshot(0, true, now - 11 * WidgetTest.HOUR)).commit();
        String answer = call(web, "updateProgress", WidgetTest.recap(WidgetTest.date(0), 80));
        // resolve() sends null data, and org.json drops a key put with null, so the answer has no
        // data field and keeps the put order.
        assertTrue(answer, answer.endsWith("({\"callbackId\":\"1\",\"success\":true})"));
        assertTrue(shows(progress).startsWith("Today | 4/5"));
        assertTrue(shows(big).startsWith("Next · Bandung"));
    }

    @Test
    public void pluginRejectsMissingOrOversizedJson() throws Exception {
        WebView web = RunApp.launch();
        String[][] cases = {
            { "update", "invalid widget data", "200000" },
            { "updateProgress", "invalid progress data", "20000" },
        };
        for (String[] c : cases) {
            int limit = Integer.parseInt(c[2]);
            String rejected = "\"success\":false,\"error\":{\"message\":\"" + c[1] + "\"}";
            // A null json reaches the plugin as a missing option and must be rejected like an
            // oversized one.
            assertTrue(call(web, c[0], null).contains(rejected));
            assertTrue(call(web, c[0], "x".repeat(limit + 1)).contains(rejected));
            // A string of exactly the limit passes although it is not JSON, so the call checks
            // only presence and length.
            assertTrue(call(web, c[0], "x".repeat(limit)).contains("\"success\":true"));
        }
    }
}
