/*
 * Registers the small widget as its own provider; updates delegate to refreshAll, which redraws
 * large, small and progress widgets together.
 */
package app.fennovan.dev;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Widget kecil; tampilannya dirender oleh {@link PrayerWidgetProvider}. */
public class PrayerWidgetSmall extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        PrayerWidgetProvider.refreshAll(ctx);
    }
}
