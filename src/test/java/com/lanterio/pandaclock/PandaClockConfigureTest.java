/*
 * Checks the configure screen under Robolectric. It covers opening for a widget id, theme button
 * clicks, the OK and cancel results, and what the screen stores in PandaClockPreferences and draws
 * on the widget. It also covers reopening from a widget tap, releasing views on destroy and the
 * alarm button. Each test builds a fresh activity with open from an intent made by added. A widget
 * is created in the shadow AppWidgetManager whenever the test inspects its views.
 */
package com.lanterio.pandaclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lanterio.pandaclock.alarm.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PandaClockConfigureTest {
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final AppWidgetManager mManager = AppWidgetManager.getInstance(mApp);

  /**
   * setup runs create, start and resume so clicks land on laid-out views; the controller is
   * returned so a test can drive later lifecycle steps itself.
   */
  private ActivityController<PandaClockConfigure> open(Intent intent) {
    return Robolectric.buildActivity(PandaClockConfigure.class, intent).setup();
  }

  private Intent added(int widgetId) {
    return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
  }

  /**
   * Gives the resource id the button's current background was created from, which tells which on
   * or off image it shows.
   */
  private int background(Activity screen, int buttonId) {
    return shadowOf(screen.findViewById(buttonId).getBackground()).getCreatedFromResId();
  }

  @Test
  public void addingAWidgetStoresTheChosenThemeAndDrawsIt() {
    int id = shadowOf(mManager).createWidget(PandaClockProvider.class, R.layout.appwidget_layout);
    PandaClockConfigure screen = open(added(id)).get();
    // Opening alone stores the widget id with the black theme, before any button is pressed.
    assertArrayEquals(new String[] { String.valueOf(id), PandaClockConfigure.BLACK_THEME },
        PandaClockPreferences.getPref(mApp, id));

    // White, then OK: the result must carry the same widget id, the theme must be stored as white,
    // the id must join the registered set and the widget must show the white colon.
    screen.findViewById(R.id.btn_white_theme).performClick();
    screen.findViewById(R.id.btnOK).performClick();

    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(id, shadowOf(screen).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    assertArrayEquals(new String[] { String.valueOf(id), PandaClockConfigure.WHITE_THEME },
        PandaClockPreferences.getPref(mApp, id));
    assertTrue(PandaClockPreferences.getAllWidgetId(mApp).containsKey(String.valueOf(id)));
    assertEquals(R.drawable.w_colon,
        PandaClockProviderTest.shown(shadowOf(mManager).getViewFor(id), R.id.imgColon));
  }

  @Test
  public void cancelOrNoIdLeavesWithoutRegistering() {
    // No widget is created for id 7. Cancelling still gives RESULT_CANCELED and registers nothing,
    // and an intent without an id makes the screen finish at once.
    PandaClockConfigure screen = open(added(7)).get();
    screen.findViewById(R.id.btnCancel).performClick();
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    assertTrue(PandaClockPreferences.getAllWidgetId(mApp).isEmpty());

    assertTrue(open(new Intent()).get().isFinishing());
  }

  @Test
  public void tappingTheWidgetReopensItsStoredTheme() {
    int id = shadowOf(mManager).createWidget(PandaClockProvider.class, R.layout.appwidget_layout);
    // Stores white and draws the widget, whose click then starts the configure screen for that id.
    PandaClockPreferences.setPref(mApp,
        new String[] { String.valueOf(id), PandaClockConfigure.WHITE_THEME });
    PandaClockProvider.updateWidget(mApp, mManager, id);

    shadowOf(mManager).getViewFor(id).performClick();
    PandaClockConfigure screen = open(shadowOf(mApp).getNextStartedActivity()).get();

    // With white stored, the buttons come up as c_button_1_off and c_button_2_on, and reopening
    // leaves the stored theme unchanged.
    assertEquals(R.drawable.c_button_1_off, background(screen, R.id.btn_white_theme));
    assertEquals(R.drawable.c_button_2_on, background(screen, R.id.btn_black_theme));
    assertEquals(PandaClockConfigure.WHITE_THEME,
        PandaClockPreferences.getPref(mApp, id)[PandaClockPreferences.THEME]);
  }

  @Test
  public void eitherThemeButtonFlipsTheSelection() {
    int id = shadowOf(mManager).createWidget(PandaClockProvider.class, R.layout.appwidget_layout);
    PandaClockConfigure screen = open(added(id)).get();
    // Two clicks on white return it to c_button_1_on, so a click flips the selection rather than
    // setting it. The third click, on black, ends three flips from the black start on white.
    screen.findViewById(R.id.btn_white_theme).performClick();
    screen.findViewById(R.id.btn_white_theme).performClick();
    assertEquals(R.drawable.c_button_1_on, background(screen, R.id.btn_white_theme));
    screen.findViewById(R.id.btn_black_theme).performClick();
    assertEquals(R.drawable.c_button_2_on, background(screen, R.id.btn_black_theme));
    screen.findViewById(R.id.btnOK).performClick();
    assertEquals(PandaClockConfigure.WHITE_THEME,
        PandaClockPreferences.getPref(mApp, id)[PandaClockPreferences.THEME]);
  }

  @Test
  public void leavingReleasesTheViewsAndReopeningRestoresThem() {
    ActivityController<PandaClockConfigure> controller = open(added(5));
    // The white button is kept before leaving, so after destroy the test can see its background
    // was cleared and the decor view emptied. A new screen for the same id must get fresh
    // backgrounds.
    View white = controller.get().findViewById(R.id.btn_white_theme);
    controller.get().findViewById(R.id.btnCancel).performClick();
    controller.pause().stop().destroy();
    assertNull(white.getBackground());
    assertEquals(0, ((ViewGroup) controller.get().getWindow().getDecorView()).getChildCount());

    PandaClockConfigure again = open(added(5)).get();
    for (int id : new int[] { R.id.btn_white_theme, R.id.btn_black_theme }) {
      assertNotNull(again.findViewById(id).getBackground());
    }
  }

  @Test
  public void alarmButtonOpensTheAlarmClock() {
    PandaClockConfigure screen = open(added(9)).get();
    // The alarm button starts AlarmClock and leaves the configure screen open.
    screen.findViewById(R.id.btnAlarm).performClick();
    assertEquals(AlarmClock.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertFalse(screen.isFinishing());
  }
}
