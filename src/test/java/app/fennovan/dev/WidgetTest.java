/*
 * Checks the widgets' drawing and timing logic with JSON snapshots and recaps built relative to
 * the wall clock. Some tests call PrayerWidgetProvider.compute through at to check the phase, the
 * next prayer and the wake time directly. Others save data, place widgets and read back their
 * text, colors, countdowns and alarms through Robolectric shadows. The broadcast tests write
 * preferences without a refresh, so any redraw seen there must come from the broadcast or the
 * alarm itself.
 */
package app.fennovan.dev;

import static app.fennovan.dev.RunApp.manager;
import static app.fennovan.dev.RunApp.place;
import static app.fennovan.dev.RunApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final long MIN = 60_000L;
    static final long HOUR = 60 * MIN;
    /** A day's fajr, dhuhr, asr, maghrib and isha, after its fajr. */
    private static final long[] AT = { 0, 7 * HOUR, 10 * HOUR, 13 * HOUR, 14 * HOUR + 30 * MIN };
    /**
     * Sunrise lies 90 minutes after fajr, before dhuhr, and starts phase 1.
     */
    private static final long SUNRISE = 90 * MIN;
    /**
     * KEYS follow the order of AT, so item k has the key KEYS[k] and the offset AT[k].
     */
    private static final String[] KEYS = { "fajr", "dhuhr", "asr", "maghrib", "isha" };

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private final ShadowAlarmManager alarms =
        shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

    /**
     * Days from today + firstDay on, one for each fajr given; item k shows "0k:00" and is labelled
     * with its key in capitals, the day's hijri date is "h" and its index.
     */
    static String snapshot(int firstDay, boolean sunrise, long... fajrs) throws Exception {
        JSONArray days = new JSONArray();
        JSONObject labels = new JSONObject();
        JSONObject lines = new JSONObject();
        // Every phase gets a line made of "line " and its name, so the shown line reveals the
        // computed phase.
        for (String phase : PrayerWidgetProvider.PHASES) lines.put(phase, "line " + phase);
        for (int i = 0; i < fajrs.length; i++) {
            JSONArray items = new JSONArray();
            for (int k = 0; k < 5; k++) {
                labels.put(KEYS[k], KEYS[k].toUpperCase(Locale.ROOT));
                // The hhmm text is fixed per item rather than derived from at, so the shown times
                // never depend on the clock.
                items.put(new JSONObject().put("key", KEYS[k]).put("at", fajrs[i] + AT[k])
                    .put("hhmm", "0" + k + ":00"));
            }
            JSONObject day = new JSONObject().put("date", date(firstDay + i))
                .put("hijri", "h" + i).put("items", items);
            days.put(sunrise ? day.put("sunrise", fajrs[i] + SUNRISE) : day);
        }
        return new JSONObject().put("place", "Bandung").put("days", days).put("t", new JSONObject()
            .put("open", "Open it").put("next", "Next").put("tomorrow", "tomorrow")
            .put("labels", labels).put("lines", lines)).toString();
    }

    /**
     * open is "Stale", so a stale recap's own text can be told apart from R.string.widget_open.
     */
    static String recap(String date, int percent) throws Exception {
        return new JSONObject().put("date", date).put("title", "Today").put("prayers", "4/5")
            .put("quran", "2 pages").put("dzikir", "done").put("streak", "7 days")
            .put("percent", percent).put("open", "Stale").toString();
    }

    /** The local "yyyy-MM-dd" date so many days from today. */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // %tF gives yyyy-MM-dd; for example, date(-1) is yesterday's local date.
        return String.format(Locale.ROOT, "%tF", c);
    }

    private View view(int widget, int id) {
        return shadowOf(manager()).getViewFor(widget).findViewById(id);
    }

    /**
     * Backgrounds and drawables are expected to be plain colors; anything else fails with a cast
     * error.
     */
    private int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private int drawable(int id) {
        return ((ColorDrawable) ctx.getDrawable(id)).getColor();
    }

    private PrayerWidgetProvider.State at(String json, long time) {
        // Computes the state straight from the JSON at the given time, without saving or drawing
        // anything.
        return PrayerWidgetProvider.compute(ctx, json, time);
    }

    @Test
    public void largeWidgetShowsNextPrayerRowsAndPhase() throws Exception {
        // Fajr 11 hours ago gives phase 3, which runs from asr at 10 hours to 40 minutes before
        // maghrib; maghrib, at 13 hours, is next and 2 hours away.
        PrayerWidgetProvider.saveAndRefresh(ctx, snapshot(0, true, now - 11 * HOUR));
        int w = place(PrayerWidgetProvider.class, R.layout.widget_prayer);
        String[] shown = shows(w).split(" \\| ");
        assertEquals("Next · Bandung", shown[0]);
        assertEquals("MAGHRIB  03:00", shown[1]);
        // shown[2] is the chronometer's own text, which changes with time, so the comparison
        // starts at 3.
        assertEquals("FAJR 00:00 DHUHR 01:00 ASR 02:00 MAGHRIB 03:00 ISHA 04:00 h0 line asar",
            String.join(" ", java.util.Arrays.copyOfRange(shown, 3, shown.length)));
        Chronometer count = (Chronometer) view(w, R.id.w_count);
        assertTrue(count.isCountDown());
        // The countdown base is the elapsed-realtime moment of maghrib; the 5 seconds of slack
        // cover the run time.
        assertEquals(2 * HOUR, count.getBase() - SystemClock.elapsedRealtime(), 5000);
        assertEquals(drawable(R.drawable.widget_bg_asar), color(view(w, R.id.w_root)));
        for (int i = 0; i < 5; i++) {
            TextView name = (TextView) view(w, R.id.w_n0 + i);
            boolean next = i == 3;
            assertEquals(next, name.getText() instanceof Spanned);
            // Index 3 is both the phase and the next item here, so this does not show which of the
            // two picks the accent.
            assertEquals(next ? PrayerWidgetProvider.PHASE_ACCENT[3] : 0xBFFFFFFF,
                name.getCurrentTextColor());
            assertEquals(drawable(next ? R.drawable.widget_cell_next : R.drawable.widget_cell),
                color(view(w, R.id.w_c0 + i)));
        }
    }

    @Test
    public void smallWidgetShowsNextPrayerPlainTimeAndCountDown() throws Exception {
        // 15 hours after fajr is past isha at 14:30, so the next prayer is day 1's fajr, 9 hours
        // away; the small widget shows its time as plain "00:00", without "(tomorrow)".
        long fajr = now - 15 * HOUR;
        PrayerWidgetProvider.saveAndRefresh(ctx, snapshot(0, true, fajr, fajr + 24 * HOUR));
        int w = place(PrayerWidgetSmall.class, R.layout.widget_prayer_small);
        assertTrue(shows(w).startsWith("FAJR | 00:00 | "));
        Chronometer count = (Chronometer) view(w, R.id.ws_count);
        assertTrue(count.isCountDown());
        assertEquals(9 * HOUR, count.getBase() - SystemClock.elapsedRealtime(), 5000);
        assertEquals(drawable(R.drawable.widget_bg_isya), color(view(w, R.id.ws_root)));
    }

    @Test
    public void prayerWidgetsWithoutUsableSnapshotShowOpenText() throws Exception {
        int big = place(PrayerWidgetProvider.class, R.layout.widget_prayer);
        int small = place(PrayerWidgetSmall.class, R.layout.widget_prayer_small);
        String open = ctx.getString(R.string.widget_open);
        // The cases are no snapshot, broken JSON, and a single day 20 hours after its fajr with
        // nothing left ahead. The first two fall back to the string resource, and the last falls
        // back to the snapshot's own open text.
        String[] snapshots = { null, "{", snapshot(0, true, now - 20 * HOUR) };
        String[] expected = { open, open, "Open it" };
        for (int i = 0; i < snapshots.length; i++) {
            PrayerWidgetProvider.saveAndRefresh(ctx, snapshots[i]);
            assertEquals(expected[i], shows(big));
            assertEquals(expected[i], shows(small));
            // Each case leaves the large widget on the isya background.
            assertEquals(drawable(R.drawable.widget_bg_isya), color(view(big, R.id.w_root)));
        }
    }

    @Test
    public void phaseFollowsTheDaysBoundaries() throws Exception {
        String json = snapshot(0, true, now);
        // Phase i (subuh .. isya) starts at now + from[i]; isya also holds before fajr.
        long[] from = { 0, SUNRISE, AT[1], AT[2], AT[3] - 40 * MIN, AT[3] + 20 * MIN, AT[4] };
        for (int i = 0; i < from.length; i++) {
            // One millisecond before each boundary the previous phase still holds; before fajr,
            // where i is 0, phase 6, isya, applies.
            assertEquals(i == 0 ? 6 : i - 1, at(json, now + from[i] - 1).phase);
            assertEquals(i, at(json, now + from[i]).phase);
        }
        String noSunrise = snapshot(0, false, now);
        // Without sunrise, phase 1 starts 80 minutes after fajr.
        assertEquals(0, at(noSunrise, now + 80 * MIN - 1).phase);
        assertEquals(1, at(noSunrise, now + 80 * MIN).phase);
    }

    @Test
    public void nextPrayerAndWakeAcrossDays() throws Exception {
        String json = snapshot(0, true, now, now + 24 * HOUR);
        // Half an hour after fajr, dhuhr is next, but the wake is sunrise, the next phase
        // boundary, and not the next prayer.
        PrayerWidgetProvider.State st = at(json, now + 30 * MIN);
        assertEquals(1, st.itemIdx);
        assertEquals(now + SUNRISE, st.wake);
        assertEquals(now + 80 * MIN, at(snapshot(0, false, now), now + 30 * MIN).wake);
        st = at(json, now + AT[3]); // maghrib at exactly now has passed
        assertEquals(4, st.itemIdx);
        // The wake is maghrib plus 20 minutes, where phase 5 begins.
        assertEquals(now + AT[3] + 20 * MIN, st.wake);
        st = at(json, now + AT[4]);
        // At isha the day switches: day 1's hijri date shows, and day 1's fajr is both the next
        // prayer and the wake.
        assertEquals("h1", st.hijri);
        assertEquals("00:00 (tomorrow)", st.nextHhmm);
        assertEquals(now + 24 * HOUR, st.wake);
        // Dating the days yesterday and today marks nothing as tomorrow, so tomorrow follows the
        // day's date and not its time.
        st = at(snapshot(-1, true, now, now + 24 * HOUR), now + AT[4]);
        assertEquals("h1", st.hijri);
        assertFalse(st.tomorrow);
    }

    @Test
    public void refreshArmsAlarmOneSecondAfterWake() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Fajr 30 minutes ago puts sunrise, the wake, 60 minutes ahead; the alarm is set one
        // second after it.
        PrayerWidgetProvider.saveAndRefresh(ctx, snapshot(0, true, now - 30 * MIN));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 60 * MIN + 1000, alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With exact alarms denied and nothing left ahead in the snapshot, an inexact alarm lands
        // about 30 minutes out; the test does not separate these two causes.
        PrayerWidgetProvider.saveAndRefresh(ctx, snapshot(0, true, now - 20 * HOUR));
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 30 * MIN, alarm.triggerAtTime, 2000);
        assertTrue(alarm.getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
    }

    @Test
    public void progressWidgetShowsTodaysRecap() throws Exception {
        ProgressWidgetProvider.save(ctx, recap(date(0), 80));
        int w = place(ProgressWidgetProvider.class, R.layout.widget_progress);
        // Only the title, prayers, quran, dzikir and streak texts show; percent goes to the bar,
        // and open stays hidden.
        assertEquals("Today | 4/5 | 2 pages | done | 7 days", shows(w));
        assertEquals(80, ((ProgressBar) view(w, R.id.wp_bar)).getProgress());
        assertEquals(PrayerWidgetProvider.PHASE_ACCENT[6],
            ((TextView) view(w, R.id.wp_streak)).getCurrentTextColor());
    }

    @Test
    public void progressWidgetWithoutTodaysRecapShowsOpenText() throws Exception {
        int w = place(ProgressWidgetProvider.class, R.layout.widget_progress);
        assertEquals(ctx.getString(R.string.widget_open), shows(w));
        ProgressWidgetProvider.save(ctx, recap(date(0), 80));
        PrayerWidgetProvider.refreshAll(ctx);
        // A valid recap is drawn first, so the broken JSON has to hide content that was shown.
        ProgressWidgetProvider.save(ctx, "{");
        PrayerWidgetProvider.refreshAll(ctx);
        assertEquals(View.GONE, view(w, R.id.wp_content).getVisibility());
        assertEquals(View.VISIBLE, view(w, R.id.wp_empty).getVisibility());
        ProgressWidgetProvider.save(ctx, recap(date(-1), 80));
        PrayerWidgetProvider.refreshAll(ctx);
        // A recap dated yesterday shows its own open text rather than the string resource.
        assertEquals("Stale", shows(w));
    }

    @Test
    public void alarmAndClockChangesRedrawWidgets() throws Exception {
        int w = place(PrayerWidgetProvider.class, R.layout.widget_prayer);
        String[] actions = { PrayerWidgetProvider.ACTION_REFRESH, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED };
        for (int i = 0; i < actions.length; i++) {
            // Fajr 0, 2, 8 and 11 hours ago gives phases 0 to 3 for the four triggers.
            ctx.getSharedPreferences(PrayerWidgetProvider.PREFS, 0).edit().putString(
                PrayerWidgetProvider.KEY, snapshot(0, true, now - new long[] { 0, 2, 8, 11 }[i] * HOUR)).commit();
            if (i == 0) {
                // Firing the scheduled alarm delivers ACTION_REFRESH, which must redraw the widget
                // from the new snapshot.
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            } else {
                ctx.sendBroadcast(new Intent(actions[i]));
            }
            // The broadcasts are delivered on the main looper, so it must be idled before the
            // widget is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(actions[i], shows(w).endsWith("h0 | line " + PrayerWidgetProvider.PHASES[i]));
        }
    }

    @Test
    public void disablingLargeWidgetCancelsAlarmOnlyWhenNoOtherWidgetRemains() throws Exception {
        Intent disabled = new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // refreshAll arms the alarm, and with no widget placed, disabling cancels it.
        PrayerWidgetProvider.refreshAll(ctx);
        new PrayerWidgetProvider().onReceive(ctx, disabled);
        assertNull(alarms.peekNextScheduledAlarm());
        int w = place(PrayerWidgetSmall.class, R.layout.widget_prayer_small);
        new PrayerWidgetProvider().onReceive(ctx, disabled);
        // A small prayer widget that is still placed keeps the alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The small widget's place now holds a progress widget.
        shadowOf(manager()).bindAppWidgetId(w, new ComponentName(ctx, ProgressWidgetProvider.class));
        new PrayerWidgetProvider().onReceive(ctx, disabled);
        // A progress widget alone also keeps the alarm, so the progress widget counts as well as
        // the prayer ones.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void tapOpensApp() throws Exception {
        int w = place(ProgressWidgetProvider.class, R.layout.widget_progress);
        // Clicking the root fires the widget's pending intent, which must start MainActivity.
        view(w, R.id.wp_root).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
