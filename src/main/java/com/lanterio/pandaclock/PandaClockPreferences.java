/*
 * Stores widget settings in two kinds of SharedPreferences. The file named after the package works
 * as a registry of placed widgets, with each id saved as both key and value. Each widget also has
 * its own file, named from "setting_" plus the id, that holds the id and the widget's theme.
 * Settings travel as string arrays with the id at WIDGETID and the theme at THEME.
 */
package com.lanterio.pandaclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.Set;

public class PandaClockPreferences {

  public static final int THEME = 1;

  private static final String KEY_THEME = "theme";
  private static final String KEY_WIDGETID = "widgetid";

  private static final String TAG = "PandaClockNo1";

  public static final int WIDGETID = 0;

  public static void setWidgetId(Context context, String widgetId) {
    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    // The id is both key and value, so callers read the set of widgets from the keys of
    // getAllWidgetId; saving the same id twice leaves one entry.
    editor.putString(widgetId, widgetId);
    editor.commit();
  }
  
  public static Map<String, ?> getAllWidgetId(Context context) {
    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
        Context.MODE_PRIVATE);
    // Returns every entry of the registry; the keys are widget ids as decimal strings.
    return pref.getAll();
  }

  public static void removeWidgetId(Context context, int widgetId) {
    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.remove(String.valueOf(widgetId));
    editor.commit();
  }

  public static void removeAllWidgetId(Context context) {
    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.clear();
    editor.commit();
  }

  public static void setPref(Context context, String[] prefValue) {
    // prefValue needs at least two elements; only the WIDGETID and THEME indices are read.
    Log.i(TAG, "setPref = [" + prefValue[WIDGETID] + "][" + prefValue[THEME] + "]");

    SharedPreferences pref = context.getSharedPreferences("setting_"
        + prefValue[WIDGETID] + ".xml", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(KEY_WIDGETID, prefValue[WIDGETID]);
    editor.putString(KEY_THEME, prefValue[THEME]);
    editor.commit();
  }

  public static String[] getPref(Context context, int appWidgetId) {
    SharedPreferences pref = context.getSharedPreferences("setting_"
        + appWidgetId + ".xml", Context.MODE_PRIVATE);
    // A widget with no saved settings gives "" for both values, which matches neither theme name.
    String [] prefValue = { pref.getString(KEY_WIDGETID, ""),
    						pref.getString(KEY_THEME, "")};
    
    Log.i(TAG, "getPref = [" + prefValue[WIDGETID] + "][" + prefValue[THEME] + "]");

    return prefValue;
  }

  public static void removePref(Context context, int appWidgetId) {
    SharedPreferences pref = context.getSharedPreferences("setting_"
        + appWidgetId + ".xml", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.clear();
    editor.commit();
  }

  public static void removeAllPref(Context context) {
    // Reads the registry to find which per-widget files to clear, so it must run before
    // removeAllWidgetId empties the registry.
    Map<String, ?> map = PandaClockPreferences.getAllWidgetId(context);
    Set<String> hmSet = map.keySet();
    Object[] hmKeys = hmSet.toArray();
    for (int i = 0; i < hmKeys.length; i++) {
      String key = (String) hmKeys[i];
      SharedPreferences pref = context.getSharedPreferences("setting_" + key + ".xml",
          Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.clear();
      editor.commit();
    }
  }
}
