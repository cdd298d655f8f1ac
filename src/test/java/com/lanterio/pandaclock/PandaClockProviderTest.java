/*
 * Checks PandaClockProvider and PandaClockService. An update broadcast must start the service, and
 * each time tick must redraw every registered widget in its own theme. Destroying the service must
 * remove its tick receiver. Deleting and disabling must clear the stored widgets. configured sets
 * widgets up by writing their preferences directly, and shown reads back which drawable an image
 * holds.
 */
package com.lanterio.pandaclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PandaClockProviderTest {
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final AppWidgetManager mManager = AppWidgetManager.getInstance(mApp);

  /** The drawable that one of the widget's images shows, or 0. */
  static int shown(View widget, int imageId) {
    ImageView image = widget.findViewById(imageId);
    // The shadow records the resource each drawable was created from, so the result compares
    // against R.drawable ids.
    return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
  }

  /**
   * Creates a widget on the standard layout, stores its id with the theme and adds it to the
   * registered ids, without drawing anything.
   */
  private int configured(String theme) {
    int id = shadowOf(mManager).createWidget(PandaClockProvider.class, R.layout.appwidget_layout);
    PandaClockPreferences.setPref(mApp, new String[] { String.valueOf(id), theme });
    PandaClockPreferences.setWidgetId(mApp, String.valueOf(id));
    return id;
  }

  /**
   * Names the drawable for the ones digit of the current minute; for example, at 14:37 with "w_"
   * it gives "w_num_7_0".
   */
  private String minuteDrawable(String theme) {
    String minute = new SimpleDateFormat("mm", Locale.US).format(new Date());
    return theme + "num_" + minute.charAt(1) + "_0";
  }

  @Test
  public void serviceTickRedrawsEachWidgetInItsTheme() {
    int white = configured(PandaClockConfigure.WHITE_THEME);
    int black = configured(PandaClockConfigure.BLACK_THEME);
    // An update that names no widget still starts the service and draws nothing.
    mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(mApp, PandaClockProvider.class)));
    shadowOf(Looper.getMainLooper()).idle();
    // The provider asked to start the service, but until the service runs the widget shows no
    // colon.
    Intent started = shadowOf(mApp).getNextStartedService();
    assertEquals(PandaClockService.class.getName(), started.getComponent().getClassName());
    assertEquals(0, shown(shadowOf(mManager).getViewFor(white), R.id.imgColon));

    ServiceController<PandaClockService> service =
        Robolectric.buildService(PandaClockService.class, started).create();
    // The minute is read both before and after the tick, so a minute that changes during the check
    // still matches one of them.
    String before = minuteDrawable("w_");
    mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
    shadowOf(Looper.getMainLooper()).idle();
    View whiteView = shadowOf(mManager).getViewFor(white);
    View blackView = shadowOf(mManager).getViewFor(black);
    assertEquals(R.drawable.w_colon, shown(whiteView, R.id.imgColon));
    assertEquals(R.drawable.b_colon, shown(blackView, R.id.imgColon));
    String minute = mApp.getResources().getResourceEntryName(shown(whiteView, R.id.imgMinute01));
    assertTrue(minute, Arrays.asList(before, minuteDrawable("w_")).contains(minute));

    // Once destroyed, the service must leave no receiver for ACTION_TIME_TICK.
    service.destroy();
    assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
  }

  @Test
  public void deletingDropsOnlyThatWidgetAndDisablingDropsAll() {
    int gone = configured(PandaClockConfigure.WHITE_THEME);
    int kept = configured(PandaClockConfigure.BLACK_THEME);
    PandaClockProvider provider = new PandaClockProvider();

    // Deleting one id clears its stored pair to two empty strings and removes it from the
    // registered set, while the other widget keeps both.
    provider.onDeleted(mApp, new int[] { gone });
    assertArrayEquals(new String[] { "", "" }, PandaClockPreferences.getPref(mApp, gone));
    assertFalse(PandaClockPreferences.getAllWidgetId(mApp).containsKey(String.valueOf(gone)));
    assertArrayEquals(new String[] { String.valueOf(kept), PandaClockConfigure.BLACK_THEME },
        PandaClockPreferences.getPref(mApp, kept));
    assertTrue(PandaClockPreferences.getAllWidgetId(mApp).containsKey(String.valueOf(kept)));

    // Disabling clears every remaining widget the same way.
    provider.onDisabled(mApp);
    assertArrayEquals(new String[] { "", "" }, PandaClockPreferences.getPref(mApp, kept));
    assertTrue(PandaClockPreferences.getAllWidgetId(mApp).isEmpty());
  }
}
