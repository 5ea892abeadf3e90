/*
 * Turns the JSON prayer snapshot stored in shared preferences into the large and small prayer
 * widgets, and triggers the progress widget's redraw. refreshAll is the entry point: it reads the
 * snapshot, compute derives a State for the current time, each renderer builds one RemoteViews for
 * every instance of its size, and schedule sets an RTC alarm whose ACTION_REFRESH broadcast
 * returns through onReceive. The countdown is a chronometer ticking in the launcher, so the
 * provider only needs waking at the next prayer or phase boundary. Phase indices 0–6 index PHASES,
 * PHASE_BG and PHASE_ACCENT in parallel.
 */
package app.fennovan.dev;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget jadwal shalat. Membaca snapshot JSON yang ditulis plugin JS
 * ({@link SabilWidgetPlugin}) ke SharedPreferences.
 *
 * <p>Dua hal yang sengaja tidak dikerjakan AppWidgetManager:
 * <ul>
 *   <li><b>Hitung mundur</b> pakai {@link RemoteViews#setChronometer countDown}:
 *       waktunya berjalan di launcher. Provider cukup di-wake saat shalat
 *       berikutnya atau batas fase tiba untuk berganti nama & waktu.
 *   <li><b>Refresh otomatis</b> lewat alarm + receiver sendiri, bukan
 *       {@code updatePeriodMillis}.
 * </ul>
 * Tiga ukuran widget (lihat {@link PrayerWidgetSmall}) berbagi helper agar
 * logika fase & jendela hari-nya tidak diduplikasi.
 */
public class PrayerWidgetProvider extends AppWidgetProvider {

    /**
     * ProgressWidgetProvider reads and writes its own key in this same preferences file.
     */
    static final String PREFS = "sabil_widget";
    static final String KEY = "data";
    /**
     * Set on the alarm intent by refreshIntent and matched in onReceive.
     */
    static final String ACTION_REFRESH = "app.fennovan.dev.WIDGET_REFRESH";

    /**
     * Only its length is used: it caps the five rows, whose NAME_IDS, TIME_IDS and CELL_IDS follow
     * the same slot order.
     */
    private static final String[] KEYS = { "fajr", "dhuhr", "asr", "maghrib", "isha" };

    private static final int[] NAME_IDS =
        { R.id.w_n0, R.id.w_n1, R.id.w_n2, R.id.w_n3, R.id.w_n4 };
    private static final int[] TIME_IDS =
        { R.id.w_t0, R.id.w_t1, R.id.w_t2, R.id.w_t3, R.id.w_t4 };
    private static final int[] CELL_IDS =
        { R.id.w_c0, R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_c4 };

    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xBFFFFFFF;
    /**
     * Index of "isya" in PHASES; it is also State's default phase when there is no snapshot or it
     * fails early.
     */
    private static final int ISYA = 6;

    /** Akhir fase Senja = maghrib + 20 mnt. */
    private static final long SENJA_AFTER = 20 * 60_000L;
    /** …dan akhir fase Asar = Senja mulai = maghrib − 40 mnt. */
    private static final long SENJA_BEFORE = 40 * 60_000L;

    // ── Fase jadwal ──────────────────────────────────────────────────────────────
    // Urutan & id-nya harus cocok dengan resource di bawah. Index ke-6 (Isya)
    // juga menjadi fase bawaan.

    /** subuh → dhuha → zuhur → asar → senja → maghrib → isya */
    static final String[] PHASES =
        { "subuh", "dhuha", "zuhur", "asar", "senja", "maghrib", "isya" };

    /** Background per fase. */
    static final int[] PHASE_BG = {
        R.drawable.widget_bg_subuh,   R.drawable.widget_bg_dhuha,
        R.drawable.widget_bg_zuhur,   R.drawable.widget_bg_asar,
        R.drawable.widget_bg_senja,   R.drawable.widget_bg_maghrib,
        R.drawable.widget_bg_isya,
    };

    /** Warna aksen per fase. */
    static final int[] PHASE_ACCENT = {
        0xFFFFC7E0, 0xFFFFE08A, 0xFFFFF0A6,
        0xFFFFD98A, 0xFFFFD4A3, 0xFFFFC7D9, 0xFFC9D4FF,
    };

    /** Simpan snapshot lalu sampaikan ke launcher. */
    static int saveAndRefresh(Context ctx, String json) {
        // apply() writes to disk asynchronously but updates the in-memory map at once, so stored()
        // inside refreshAll already sees the new JSON.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, json).apply();
        return refreshAll(ctx);
    }

    static String stored(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }

    static int refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // One `now` feeds state, rendering and the fallback alarm, so phase and countdown agree.
        long now = System.currentTimeMillis();
        State st = compute(ctx, stored(ctx), now);

        int[] big = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidgetProvider.class));
        int[] small = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidgetSmall.class));

        // Each size is rendered once and that RemoteViews is pushed to all its instances; a size
        // with no instances is not rendered.
        if (big.length > 0) {
            RemoteViews v = renderBig(ctx, st, now);
            for (int id : big) mgr.updateAppWidget(id, v);
        }
        if (small.length > 0) {
            RemoteViews v = renderSmall(ctx, st, now);
            for (int id : small) mgr.updateAppWidget(id, v);
        }
        // The progress widget is redrawn on every refresh so its background follows the current
        // phase.
        ProgressWidgetProvider.refresh(ctx, mgr, st.phase);
        // One second past the event, so compute then sees it as past (`at > now` is strict): a
        // boundary at 18:00:00 gives an alarm at 18:00:01. With no next event (no snapshot, bad
        // JSON, every prayer past) it retries in 30 minutes.
        schedule(ctx, st.wake > 0 ? st.wake + 1000 : now + 30 * 60_000L);
        return big.length + small.length;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        refreshAll(ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // super.onReceive dispatches the standard widget callbacks; the refresh alarm and clock,
        // timezone and date changes all recompute, as each can move the next prayer.
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)
            || Intent.ACTION_TIME_CHANGED.equals(action)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
            || Intent.ACTION_DATE_CHANGED.equals(action)) {
            refreshAll(ctx);
        }
    }

    @Override
    public void onDisabled(Context ctx) {
        // Runs when the last large widget is removed; the shared alarm is cancelled only if no
        // small or progress widget still relies on it.
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        boolean smallLeft = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidgetSmall.class)).length > 0;
        boolean progressLeft = mgr.getAppWidgetIds(new ComponentName(ctx, ProgressWidgetProvider.class)).length > 0;
        if (!smallLeft && !progressLeft) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(refreshIntent(ctx));
        }
    }

    // ── Snapshot → state ─────────────────────────────────────────────────────────

    static final class State {
        /**
         * True only when compute got through the whole snapshot; otherwise the renderers show
         * `open` over the phase background.
         */
        boolean ok;
        int phase = ISYA;     // fase aktif — pilih background & aksen
        int itemIdx = -1;     // indeks item "berikutnya", -1 bila tidak ada
        /**
         * Epoch millis of the next prayer, -1 until one is found.
         */
        long nextAt = -1;
        long wake = -1;       // saat refresh berikutnya: batas fase nyata kalau
                              // lebih dulu dari nextAt
        String open;
        String head = "";
        String nextLabel = "";
        String nextHhmm = "";   // disertai "(besok)" bila perlu — untuk teks
        String nextTime = "";   // waktu polos
        String hijri = "";
        String line = "";
        boolean tomorrow;
        /**
         * Slots in KEYS order; entries stay null when the day has fewer items, and renderBig
         * prints those as empty.
         */
        String[] labels = new String[5];
        String[] hhmm = new String[5];
    }

    static State compute(Context ctx, String json, long now) {
        State st = new State();
        st.open = ctx.getString(R.string.widget_open);
        // No snapshot stored: ok stays false with the default phase and text.
        if (json == null) return st;
        try {
            JSONObject d = new JSONObject(json);
            JSONArray days = d.getJSONArray("days");
            JSONObject t = d.getJSONObject("t");
            st.open = t.optString("open", st.open);

            // Hari + shalat pertama yang belum lewat.
            int d0 = -1;
            // Finds the first item strictly later than now, day by day; e.g. at 13:00 with dhuhr
            // 12:05 and asr 15:20 today, d0=0 and itemIdx=2.
            for (int i = 0; i < days.length(); i++) {
                JSONArray items = days.getJSONObject(i).getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    if (items.getJSONObject(j).getLong("at") > now) {
                        d0 = i;
                        st.itemIdx = j;
                        break;
                    }
                }
                if (d0 >= 0) break;
            }

            // Fase dibaca dari batas-batas fase di jadwal, terlepas dari ada
            // tidaknya shalat berikutnya.
            st.phase = phaseOf(days, now);
            // Every listed prayer is past: the phase is kept but ok stays false, so the widgets
            // show the open text.
            if (d0 < 0) return st;

            JSONObject day = days.getJSONObject(d0);
            JSONArray items = day.getJSONArray("items");
            JSONObject next = items.getJSONObject(st.itemIdx);
            JSONObject labels = t.getJSONObject("labels");

            st.nextAt = next.getLong("at");
            long b = nextBoundary(days, now);
            // A phase boundary that comes before the next prayer wins, so the background changes
            // on time: now 16:00, maghrib 18:00, senja starting 17:20, so wake = 17:20.
            st.wake = (b > now && b < st.nextAt) ? b : st.nextAt;
            JSONObject lines = t.optJSONObject("lines");
            // The line is looked up by phase name, not prayer key; a missing lines object or entry
            // leaves it empty.
            st.line = lines != null ? lines.optString(PHASES[st.phase], "") : "";
            st.head = t.getString("next") + " · " + d.getString("place");
            st.nextLabel = labels.getString(next.getString("key"));
            st.nextHhmm = next.getString("hhmm");
            st.nextTime = st.nextHhmm;
            // Tandai "(besok)" bila shalat berikutnya jatuh setelah hari ini.
            st.tomorrow = d0 > 0 && isAfterToday(days, d0);
            if (st.tomorrow) st.nextHhmm += " (" + t.getString("tomorrow") + ")";
            st.hijri = day.getString("hijri");

            // Rows come from the day holding the next prayer, so after isya they show the next
            // day's times; at most five are copied.
            for (int k = 0; k < KEYS.length && k < items.length(); k++) {
                JSONObject it = items.getJSONObject(k);
                st.labels[k] = labels.getString(it.getString("key"));
                st.hhmm[k] = it.getString("hhmm");
            }
            st.ok = true;
        } catch (Exception ignored) {
            // Any parse or lookup failure turns the whole widget into the open-app state rather
            // than a partial display; a phase set before the failure is kept.
            st.ok = false;
        }
        return st;
    }

    // ── Render ───────────────────────────────────────────────────────────────────

    private static RemoteViews renderBig(Context ctx, State st, long now) {
        // Tap target and background are set before the ok check, so even the empty state opens the
        // app and follows the phase.
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
        v.setOnClickPendingIntent(R.id.w_root, openApp(ctx));
        v.setInt(R.id.w_root, "setBackgroundResource", PHASE_BG[st.phase]);
        if (!st.ok) {
            v.setViewVisibility(R.id.w_content, View.GONE);
            v.setViewVisibility(R.id.w_empty, View.VISIBLE);
            v.setTextViewText(R.id.w_empty, st.open);
            return v;
        }
        int accent = PHASE_ACCENT[st.phase];
        v.setViewVisibility(R.id.w_content, View.VISIBLE);
        v.setViewVisibility(R.id.w_empty, View.GONE);
        v.setTextViewText(R.id.w_head, st.head);
        v.setTextViewText(R.id.w_next, st.nextLabel + "  " + st.nextHhmm);
        v.setTextColor(R.id.w_count, accent);
        v.setTextViewText(R.id.w_line, st.line);
        v.setTextViewText(R.id.w_hijri, st.hijri);
        // The chronometer base is in elapsedRealtime, so the wall-clock gap to nextAt is added to
        // it: 25 minutes left gives base = elapsed + 1,500,000 ms, counted down.
        v.setChronometer(R.id.w_count,
            SystemClock.elapsedRealtime() + (st.nextAt - now), null, true);
        v.setChronometerCountDown(R.id.w_count, true);

        // Every slot is written; the bold span, accent colour and widget_cell_next background go
        // only to the slot at itemIdx.
        for (int i = 0; i < KEYS.length; i++) {
            boolean isNext = i == st.itemIdx;
            String name = st.labels[i] != null ? st.labels[i] : "";
            String time = st.hhmm[i] != null ? st.hhmm[i] : "";
            v.setTextViewText(NAME_IDS[i], isNext ? bold(name) : name);
            v.setTextViewText(TIME_IDS[i], isNext ? bold(time) : time);
            // Sel berikutnya memakai warna aksen; sisanya putih / redup.
            v.setTextColor(NAME_IDS[i], isNext ? accent : MUTED);
            v.setTextColor(TIME_IDS[i], isNext ? accent : WHITE);
            // Hanya sel berikutnya yang memakai latar khusus.
            v.setInt(CELL_IDS[i], "setBackgroundResource",
                isNext ? R.drawable.widget_cell_next : R.drawable.widget_cell);
        }
        return v;
    }

    private static RemoteViews renderSmall(Context ctx, State st, long now) {
        // Same empty-state handling as renderBig; shows nextTime, which lacks the tomorrow suffix,
        // beside the same countdown.
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer_small);
        v.setOnClickPendingIntent(R.id.ws_root, openApp(ctx));
        v.setInt(R.id.ws_root, "setBackgroundResource", PHASE_BG[st.phase]);
        if (!st.ok) {
            v.setViewVisibility(R.id.ws_content, View.GONE);
            v.setViewVisibility(R.id.ws_empty, View.VISIBLE);
            v.setTextViewText(R.id.ws_empty, st.open);
            return v;
        }
        v.setViewVisibility(R.id.ws_content, View.VISIBLE);
        v.setViewVisibility(R.id.ws_empty, View.GONE);
        v.setTextViewText(R.id.ws_name, st.nextLabel);
        v.setTextViewText(R.id.ws_time, st.nextTime);
        v.setTextColor(R.id.ws_count, PHASE_ACCENT[st.phase]);
        v.setChronometer(R.id.ws_count,
            SystemClock.elapsedRealtime() + (st.nextAt - now), null, true);
        v.setChronometerCountDown(R.id.ws_count, true);
        return v;
    }

    // ── Helper ───────────────────────────────────────────────────────────────────

    /** Fase aktif menurut batas-batasnya. */
    static int phaseOf(JSONArray days, long now) throws Exception {
        // Uses the first day whose isya is still ahead, reading items 0–4 as fajr, dhuhr, asr,
        // maghrib, isya. With maghrib 18:00: 17:10 gives 3 (before 17:20), 17:50 gives 4 (until
        // 18:20), 18:30 gives 5. Once past every listed isya, the result is isya.
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            JSONArray items = d.getJSONArray("items");
            long subuh = items.getJSONObject(0).getLong("at");
            long isya = items.getJSONObject(4).getLong("at");
            if (now >= isya) continue;             // sudah lewat — lihat hari berikut
            if (now < subuh) return ISYA;          // malam sebelum subuh
            // Without a sunrise field, subuh lasts 80 minutes: fajr 04:30 gives syuruq 05:50.
            long syuruq = d.optLong("sunrise", subuh + 80 * 60_000L);
            if (now < syuruq) return 0;            // SUBUH — menuju syuruq
            if (now < items.getJSONObject(1).getLong("at")) return 1; // DHUHA
            if (now < items.getJSONObject(2).getLong("at")) return 2; // ZUHUR
            long maghrib = items.getJSONObject(3).getLong("at");
            if (now < maghrib - SENJA_BEFORE) return 3;   // ASAR
            if (now < maghrib + SENJA_AFTER) return 4;    // SENJA
            return 5;                              // MAGHRIB
        }
        return ISYA;
    }

    /**
     * Batas fase berikutnya sesudah {@code now} (syuruq, awal Senja, akhir
     * Senja), diambil dari hari pertama yang masih punya batas seperti itu;
     * -1 bila tidak ada.
     */
    private static long nextBoundary(JSONArray days, long now) throws Exception {
        // Only boundaries strictly after now count. The earliest of a day's three candidates wins,
        // and the first day that has one returns, so later days are reached only after all of
        // today's have passed.
        long best = -1;
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.getJSONObject(i);
            JSONArray items = d.getJSONArray("items");
            long maghrib = items.getJSONObject(3).getLong("at");
            // A missing sunrise falls back to subuh + 80 min, as in phaseOf.
            for (long at : new long[] { d.optLong("sunrise",
                items.getJSONObject(0).getLong("at") + 80 * 60_000L), maghrib - SENJA_BEFORE,
                maghrib + SENJA_AFTER }) {
                if (at > now && (best < 0 || at < best)) best = at;
            }
            if (best > 0) return best;
        }
        return best;
    }

    private static boolean isAfterToday(JSONArray days, int idx) throws Exception {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Today's date in the device zone, zero-padded as yyyy-MM-dd with Locale.ROOT; this form
        // orders correctly as plain strings.
        String today = String.format(java.util.Locale.ROOT, "%04d-%02d-%02d",
            c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
            c.get(java.util.Calendar.DAY_OF_MONTH));
        return days.getJSONObject(idx).getString("date").compareTo(today) > 0;
    }

    private static CharSequence bold(CharSequence s) {
        SpannableString span = new SpannableString(s);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
        return span;
    }

    static PendingIntent refreshIntent(Context ctx) {
        // Explicit intent to this receiver with request code 1. FLAG_UPDATE_CURRENT yields a
        // matching PendingIntent each time, so a new alarm replaces the old one and onDisabled can
        // cancel it by rebuilding it.
        Intent i = new Intent(ctx, PrayerWidgetProvider.class).setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(ctx, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent openApp(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 keeps this PendingIntent apart from the refresh one.
        return PendingIntent.getActivity(ctx, 2, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Jadwalkan refresh berikutnya pada waktu {@code at}. */
    private static void schedule(Context ctx, long at) {
        // RTC alarms do not wake a sleeping device; the AllowWhileIdle variants may still fire
        // during Doze.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = refreshIntent(ctx);
        try {
            // Android 12+: tanpa izin alarm exact, pakai alarm yang tidak exact.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, at, pi);
            }
        } catch (SecurityException e) {
            // If the exact alarm is refused with a SecurityException, a plain inexact alarm is set
            // instead.
            am.set(AlarmManager.RTC, at, pi);
        }
    }
}
