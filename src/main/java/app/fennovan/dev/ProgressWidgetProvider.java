/*
 * Draws the daily progress widget from a JSON summary kept under its own key in the prayer
 * widget's preferences file. Updates delegate to PrayerWidgetProvider.refreshAll, which calls
 * refresh with the current phase, so this widget shares the schedule's background, accent and
 * refresh alarm. Figures appear only when the summary's date equals the device's current date.
 */
package app.fennovan.dev;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Widget rekap harian. Rekap hanya ditampilkan bila tanggalnya sama dengan
 * hari ini; bila meleset atau belum ada, widget menampilkan teks "buka
 * aplikasi".
 */
public class ProgressWidgetProvider extends AppWidgetProvider {

    /**
     * A separate key in the same PREFS file, so saving a summary never overwrites the prayer
     * snapshot.
     */
    static final String KEY = "progress";

    /** Simpan rekap JSON ke SharedPreferences. */
    static void save(Context ctx, String json) {
        // This only stores; the widget changes on the next refresh.
        ctx.getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, json).apply();
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        PrayerWidgetProvider.refreshAll(ctx);
    }

    /**
     * phase must be 0–6, as it indexes the shared background and accent tables; one RemoteViews is
     * built and applied to every instance.
     */
    static void refresh(Context ctx, AppWidgetManager mgr, int phase) {
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, ProgressWidgetProvider.class));
        // With no instances, preferences are not read at all.
        if (ids.length == 0) return;
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_progress);
        v.setOnClickPendingIntent(R.id.wp_root, PrayerWidgetProvider.openApp(ctx));
        v.setInt(R.id.wp_root, "setBackgroundResource", PrayerWidgetProvider.PHASE_BG[phase]);
        int accent = PrayerWidgetProvider.PHASE_ACCENT[phase];
        String raw = ctx.getSharedPreferences(PrayerWidgetProvider.PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null);
        try {
            JSONObject d = raw != null ? new JSONObject(raw) : null;
            Calendar c = Calendar.getInstance();
            // Zero-padded with Locale.ROOT so it can equal the stored date string exactly.
            String today = String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
            if (d == null || !today.equals(d.optString("date"))) {
                // Bukan hari ini (atau belum ada): jangan tampilkan angka hari
                // lain.
                v.setViewVisibility(R.id.wp_content, View.GONE);
                v.setViewVisibility(R.id.wp_empty, View.VISIBLE);
                // A summary from another day may carry its own open text; with none stored, the
                // resource string is used.
                v.setTextViewText(R.id.wp_empty, d == null
                    ? ctx.getString(R.string.widget_open)
                    : d.optString("open", ctx.getString(R.string.widget_open)));
            } else {
                v.setViewVisibility(R.id.wp_content, View.VISIBLE);
                v.setViewVisibility(R.id.wp_empty, View.GONE);
                v.setTextViewText(R.id.wp_title, d.optString("title"));
                v.setTextViewText(R.id.wp_prayers, d.optString("prayers"));
                v.setTextViewText(R.id.wp_quran, d.optString("quran"));
                v.setTextViewText(R.id.wp_dzikir, d.optString("dzikir"));
                v.setTextViewText(R.id.wp_streak, d.optString("streak"));
                v.setTextColor(R.id.wp_streak, accent);
                // percent is clamped to 0–100 against a max of 100: 130 gives 100, -5 gives 0, and
                // a missing value gives 0.
                v.setProgressBar(R.id.wp_bar, 100,
                    Math.max(0, Math.min(100, d.optInt("percent", 0))), false);
            }
        } catch (Exception ignored) {
            // Malformed JSON falls back to the empty state; its text is not set here.
            v.setViewVisibility(R.id.wp_content, View.GONE);
            v.setViewVisibility(R.id.wp_empty, View.VISIBLE);
        }
        for (int id : ids) mgr.updateAppWidget(id, v);
    }
}
