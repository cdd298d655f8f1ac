/*
 * Lets the user pick a white or black theme for one clock widget and saves it. onCreate finds the
 * widget id, either from a placed widget's own tap intent or from the host when the widget is
 * first added. It then reads the stored theme and shows it on the two buttons. The click listener
 * keeps selectedTheme and themeToggle in step with the buttons, and OK writes the choice to
 * PandaClockPreferences, registers the id, redraws the widget through
 * PandaClockProvider.updateWidget and returns the id to the host.
 */
package com.lanterio.pandaclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lanterio.pandaclock.alarm.AlarmClock;

public class PandaClockConfigure extends Activity {
  public static final String WHITE_THEME = "WhiteTheme";
  public static final String BLACK_THEME = "BlackTheme";

  /**
   * Static, so every instance of this screen in the process shares these flags; index 0 is true
   * while black is selected and index 1 while white is selected.
   */
  private static boolean themeToggle[] = new boolean[2];
  private int mAppWidgetId = 0;
  private String selectedTheme;

  Button btnWhiteTheme;
  Button btnBlackTheme;
  private static final String TAG = "PandaClockNo1";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.i(TAG, "PandaClockConfigure-onCreate()");

    // Set first so that leaving the screen any way other than OK reports a cancelled configuration
    // to the widget host.
    setResult(RESULT_CANCELED);
    setContentView(R.layout.appwidget_configure);

    Intent intent = getIntent();
    // PandaClockProvider.updateWidget puts SELECTED_WIDGET_ID on the tap intent of a placed
    // widget, so finding it here means the widget already has stored settings.
    mAppWidgetId = intent.getIntExtra("SELECTED_WIDGET_ID",
        AppWidgetManager.INVALID_APPWIDGET_ID);
    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
      if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
    	  // finish() does not return from onCreate, so the lines below still run with the invalid
    	  // id.
    	  finish();
      } else {
    	// A newly added widget starts on the black theme; setPref stores only the first two
    	// elements of this array.
    	String[] initPrefValue = {String.valueOf(mAppWidgetId), BLACK_THEME, "1", "1", "1"};
      	PandaClockPreferences.setPref(getBaseContext(), initPrefValue);
      }
    }

    String[] prefValue = PandaClockPreferences.getPref(this, mAppWidgetId);
    selectedTheme = prefValue[PandaClockPreferences.THEME];

    btnWhiteTheme = findViewById(R.id.btn_white_theme);
    btnBlackTheme = findViewById(R.id.btn_black_theme);
    if(selectedTheme.equals(BLACK_THEME)) {
      btnWhiteTheme.setBackgroundResource(R.drawable.c_button_1_on);
      btnBlackTheme.setBackgroundResource(R.drawable.c_button_2_off);
      themeToggle[0] = true;
      themeToggle[1] = false;
    } else if(selectedTheme.equals(WHITE_THEME)) {
      btnWhiteTheme.setBackgroundResource(R.drawable.c_button_1_off);
      btnBlackTheme.setBackgroundResource(R.drawable.c_button_2_on);
      themeToggle[0] = false;
      themeToggle[1] = true;
    }
    btnWhiteTheme.setOnClickListener(mClickListener);
    btnBlackTheme.setOnClickListener(mClickListener);
    findViewById(R.id.btnOK).setOnClickListener(mClickListener);
    findViewById(R.id.btnCancel).setOnClickListener(mClickListener);
    findViewById(R.id.btnAlarm).setOnClickListener(mClickListener);
  }

  View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
      // Each theme button flips between the two themes rather than only picking its own: pressing
      // either one picks white while black is selected and black otherwise.
      case R.id.btn_white_theme:
        if(themeToggle[0]) {
          selectedTheme = WHITE_THEME;
          themeToggle[0] = false;
          themeToggle[1] = true;
          btnWhiteTheme.setBackgroundResource(R.drawable.c_button_1_off);
          btnBlackTheme.setBackgroundResource(R.drawable.c_button_2_on);
        } else {
          selectedTheme = BLACK_THEME;
          themeToggle[0] = true;
          themeToggle[1] = false;
          btnWhiteTheme.setBackgroundResource(R.drawable.c_button_1_on);
          btnBlackTheme.setBackgroundResource(R.drawable.c_button_2_off);
        }
        break;

      case R.id.btn_black_theme:
        if(themeToggle[1]) {
          selectedTheme = BLACK_THEME;
          themeToggle[0] = true;
          themeToggle[1] = false;
          btnWhiteTheme.setBackgroundResource(R.drawable.c_button_1_on);
          btnBlackTheme.setBackgroundResource(R.drawable.c_button_2_off);
        } else {
          selectedTheme = WHITE_THEME;
          themeToggle[0] = false;
          themeToggle[1] = true;
          btnWhiteTheme.setBackgroundResource(R.drawable.c_button_1_off);
          btnBlackTheme.setBackgroundResource(R.drawable.c_button_2_on);
        }
        break;

      case R.id.btnAlarm:
        startActivity(new Intent(getBaseContext(), AlarmClock.class));
        break;

      case R.id.btnOK:
        if(selectedTheme == null) {
          break;
        }
        String[] prefValue = {String.valueOf(mAppWidgetId), selectedTheme, "1", "1", "1"};
        PandaClockPreferences.setPref(getBaseContext(), prefValue);
        // Adds the id to the registry that PandaClockProvider walks on every time tick, so the
        // widget keeps being redrawn after this screen closes.
        PandaClockPreferences.setWidgetId(getBaseContext(), String.valueOf(mAppWidgetId));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
        PandaClockProvider.updateWidget(getBaseContext(), appWidgetManager, mAppWidgetId);
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, result);
        finish();
        break;

      case R.id.btnCancel:
        finish();
        break;
      }
    }
  };

  @Override
  protected void onDestroy() {
    RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    System.gc();
    Log.i(TAG, "PandaClockConfigure-onDestroy()");
    super.onDestroy();
  }
}
