/*
 * Draws each clock widget as a row of image drawables chosen by name from the current time, the
 * date and the widget's saved theme. updateWidget does the drawing, and the configuration screen
 * calls it as well. onUpdate calls it for the ids the system passes, and onReceive calls it for
 * every id in the PandaClockPreferences registry when a time-tick broadcast arrives. onDeleted and
 * onDisabled remove stored settings and registry entries, so ticks no longer reach removed
 * widgets.
 */
package com.lanterio.pandaclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PandaClockProvider extends AppWidgetProvider {

  private static final String TAG = "PandaClockNo1";

  /**
   * updateWidget splits the formatted text on spaces and expects seven tokens in this order:
   * weekday, month, two-digit day, year, two-digit 12-hour hour, two-digit minute, then the am/pm
   * marker.
   */
  private static String mDateFormat = "EEE MMM dd yyyy hh mm a"; // a = am/pm

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    final int N = appWidgetIds.length;

    for (int i = 0; i < N; i++) {
      int appWidgetId = appWidgetIds[i];
      Log.d(TAG, "onUpdate("+appWidgetId+")");
      updateWidget(context, appWidgetManager, appWidgetId);
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "onReceive()");

    // Started for every broadcast this provider receives, before the action is checked.
    Intent service = new Intent(context, PandaClockService.class);
    context.startService(service);

    if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
      Log.d(TAG, "ACTION_TIME_TICK");
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

      Map<String, ?> map = PandaClockPreferences.getAllWidgetId(context);
      Set<String> hmSet = map.keySet();
      Object[] hmKeys = hmSet.toArray();
      for (int i = 0; i < hmKeys.length; i++) {
        String key = (String) hmKeys[i];

        // Registry keys are ids written by setWidgetId; a key that is not a decimal integer would
        // make parseInt throw.
        updateWidget(context, appWidgetManager, Integer.parseInt(key));
      }
    }
    // AppWidgetProvider's onReceive dispatches the standard widget actions to onUpdate, onDeleted,
    // onEnabled and onDisabled, so those callbacks run after the tick handling above.
    super.onReceive(context, intent);
  }

  @Override
  public void onEnabled(Context context) {
    Log.i(TAG, "onEnabled()");
    super.onEnabled(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    final int N = appWidgetIds.length;
    for (int i = 0; i < N; i++) {
      Log.d(TAG, "onDeleted("+appWidgetIds[i]+")");
      PandaClockPreferences.removePref(context, appWidgetIds[i]);	// the per-widget setting_*.xml
      PandaClockPreferences.removeWidgetId(context, appWidgetIds[i]);	// the package-named preferences that hold all widget ids
    }
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onDisabled(Context context) {
    Log.i(TAG, "onDisabled()");
    // Must come before removeAllWidgetId, because removeAllPref finds the per-widget files through
    // the registry that call clears.
    PandaClockPreferences.removeAllPref(context);
    PandaClockPreferences.removeAllWidgetId(context);
    super.onDisabled(context);
  }

  public static void updateWidget(Context context,
      AppWidgetManager appWidgetManager, int appWidgetId) {

    // Locale.US keeps the weekday, month and am/pm text in English, matching the drawable names
    // built below.
    SimpleDateFormat sdf = new SimpleDateFormat(mDateFormat, Locale.US);
    String sDate = sdf.format(new Date());

    Log.d(TAG, "updateWidget("+appWidgetId+")");

    String[] aDateTime = sDate.split(" ");
    String sDayOfWeek = aDateTime[0].toLowerCase();
    String sMonth = aDateTime[1].toLowerCase();
    // dd, hh and mm are zero-padded, so each splits into tens and units characters; an hour token
    // of "09" gives "0" and "9", which select num_0_0 and num_9_0 after the theme prefix.
    String sDay10 = aDateTime[2].substring(0, 1);
    String sDay01 = aDateTime[2].substring(1, 2);
    String sYear = aDateTime[3];
    String sHour10 = aDateTime[4].substring(0, 1);
    String sHour01 = aDateTime[4].substring(1, 2);
    String sMin10 = aDateTime[5].substring(0, 1);
    String sMin01 = aDateTime[5].substring(1, 2);
    String sAmPm = aDateTime[6].toLowerCase();

    String[] prefValue = PandaClockPreferences.getPref(context, appWidgetId);
    String selectedTheme = prefValue[PandaClockPreferences.THEME];
    Log.d(TAG, "update widgetid : " + appWidgetId);

    Intent configIntent = new Intent(context, PandaClockConfigure.class);
    // opens the configuration screen when the widget is clicked
    configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    configIntent.putExtra("SELECTED_WIDGET_ID", appWidgetId);
    RemoteViews views = new RemoteViews(context.getPackageName(),
        R.layout.appwidget_layout);
    // Using the widget id as request code gives each widget its own PendingIntent, since intents
    // that differ only in extras would otherwise share one; FLAG_UPDATE_CURRENT refreshes the
    // extras of an existing one.
    PendingIntent configPendingIntent = PendingIntent.getActivity(context,
        appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.appwidgetlayout, configPendingIntent);

    // A theme matching neither constant leaves the prefix empty, so the names are looked up
    // without w_ or b_.
    String theme = "";
    if (selectedTheme.equals(PandaClockConfigure.WHITE_THEME)) {
      theme = "w_";
    } else if (selectedTheme.equals(PandaClockConfigure.BLACK_THEME)) {
      theme = "b_";
    }

    Resources res = context.getResources();
    views.setImageViewResource(R.id.imgHour10, res.getIdentifier(theme + "num_"
        + sHour10 + "_0", "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgHour01, res.getIdentifier(theme + "num_"
        + sHour01 + "_0", "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgColon, res.getIdentifier(theme + "colon",
        "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgMinute10, res.getIdentifier(theme
        + "num_" + sMin10 + "_0", "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgMinute01, res.getIdentifier(theme
        + "num_" + sMin01 + "_0", "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgAPM, res.getIdentifier(theme + sAmPm,
        "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgMonth, res.getIdentifier(theme
        + "month_" + sMonth, "drawable", context.getPackageName()));

    // Day digits use a different name pattern from the clock digits: a units digit of 7 is looked
    // up as number_day_07, and a tens digit of 0 as number_day_00.
    views.setImageViewResource(R.id.imgDay10, res.getIdentifier(theme
        + "number_day_0" + sDay10, "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgDay01, res.getIdentifier(theme
        + "number_day_0" + sDay01, "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgDayOfWeek, res.getIdentifier(theme
        + "week_" + sDayOfWeek, "drawable", context.getPackageName()));

    views.setImageViewResource(R.id.imgYear, res.getIdentifier(theme + "year_"
        + sYear, "drawable", context.getPackageName()));

    appWidgetManager.updateAppWidget(appWidgetId, views);
  }
}
