package app.fennovan.dev;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges the web layer to the native Android home-screen widgets.
 *
 *   SabilWidget.update({ json: "<widget data JSON>" })
 *     -> PrayerWidgetProvider.saveAndRefresh
 *     -> resolves { widgets: <count refreshed> }
 *
 *   SabilWidget.updateProgress({ json: "<progress JSON>" })
 *     -> ProgressWidgetProvider.save, then PrayerWidgetProvider.refreshAll
 */
@CapacitorPlugin(name = "SabilWidget")
public class SabilWidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        String json = call.getString("json");
        // Reject missing or oversized payloads.
        if (json == null || json.length() > 200_000) {
            call.reject("invalid widget data");
            return;
        }
        // The returned count goes back to the caller as "widgets".
        int widgets = PrayerWidgetProvider.saveAndRefresh(getContext(), json);

        JSObject ret = new JSObject();
        ret.put("widgets", widgets);
        call.resolve(ret);
    }

    @PluginMethod
    public void updateProgress(PluginCall call) {
        String json = call.getString("json");
        // Same check as in update with a tenth of the limit; an empty string still passes, and
        // length counts UTF-16 code units rather than bytes.
        if (json == null || json.length() > 20_000) {
            call.reject("invalid progress data");
            return;
        }
        // Storing before the refresh lets any widget redrawn below read the new progress.
        ProgressWidgetProvider.save(getContext(), json);
        PrayerWidgetProvider.refreshAll(getContext());
        call.resolve();
    }
}
