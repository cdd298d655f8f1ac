/*
 * Drives one widget through its life under Robolectric as a launcher would. It reads the
 * provider's appwidget meta-data, creates a widget id on its initial layout, broadcasts an update
 * and starts the service the provider requested. It then opens the configure screen and replays
 * the taps named in the "taps" system property. Each tap is a view id name clicked on the topmost
 * open screen; any screen it starts is pushed, and finished screens are popped. Finally one time
 * tick is broadcast, and the configure result and each image's drawable name are printed.
 */
package com.lanterio.pandaclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: Robolectric stands in for the phone, and this class does the launcher's and the
 * system's part for one widget, then prints what the widget shows. Not a test; run it with
 * {@code mvn -B test -Dtest=LauncherExample -Dtaps=btn_white_theme,btnOK}.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
  /**
   * The namespace of the android: attributes read from the meta-data XML.
   */
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);

    // The launcher reads the provider's meta-data, binds an id with the initial layout and
    // delivers APPWIDGET_UPDATE for it.
    ComponentName provider = new ComponentName(app, PandaClockProvider.class);
    XmlResourceParser info = app.getPackageManager()
        .getReceiverInfo(provider, PackageManager.GET_META_DATA)
        .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
    // The parser starts before the document, so this skips to the root element, whose attributes
    // hold initialLayout and configure.
    while (info.next() != XmlPullParser.START_TAG) {
    }
    // The shadow manager keeps the widget's views, so getViewFor later returns what the provider's
    // updates have drawn into them.
    int widgetId = shadowOf(appWidgetManager).createWidget(PandaClockProvider.class,
        info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
    // Broadcasts are delivered on the main looper, so idling runs the provider's update before
    // getNextStartedService is read for the service it asked for.
    shadowOf(Looper.getMainLooper()).idle();

    // The system starts the service that the provider asked for.
    Robolectric.buildService(PandaClockService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);

    // The configure activity's class comes from the meta-data's configure attribute, and the id
    // extra is the one just bound.
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClassName(app, info.getAttributeValue(ANDROID, "configure"))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    Activity configureScreen = start(configure);
    Deque<Activity> screens = new ArrayDeque<Activity>();
    screens.push(configureScreen);
    // With no property there are no taps; "btn_white_theme,btnOK" clicks the white-theme button,
    // then OK. An empty name, or a tap after every screen has finished, is skipped.
    for (String tap : System.getProperty("taps", "").split(",")) {
      if (tap.isEmpty() || screens.isEmpty()) {
        continue;
      }
      Activity screen = screens.peek();
      screen.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName()))
          .performClick();
      // A click that starts an activity only records the intent; start builds that activity so the
      // next tap can land on it.
      Intent next = shadowOf(screen).getNextStartedActivity();
      if (next != null) {
        screens.push(start(next));
      }
      // Pops every finished screen from the top. For example, OK on the configure screen finishes
      // it and empties the stack, so any later taps are skipped.
      while (!screens.isEmpty() && screens.peek().isFinishing()) {
        screens.pop();
      }
    }

    // The tick reaches the provider only through the service's run-time registration, letting it
    // redraw the widget after configuration.
    app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
    shadowOf(Looper.getMainLooper()).idle();

    // The shadow keeps the result set by the screen, so it can still be read after the screen has
    // finished.
    int result = shadowOf(configureScreen).getResultCode();
    System.out.println("configure result: " + (result == Activity.RESULT_OK ? "RESULT_OK"
        : result == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(result)));
    ViewGroup widget = (ViewGroup) shadowOf(appWidgetManager).getViewFor(widgetId);
    // Each direct child of the widget is read as an image through shown; a drawable id of 0 prints
    // "(none)".
    for (int i = 0; i < widget.getChildCount(); i++) {
      int imageId = widget.getChildAt(i).getId();
      int drawable = PandaClockProviderTest.shown(widget, imageId);
      System.out.println(app.getResources().getResourceEntryName(imageId) + ": "
          + (drawable == 0 ? "(none)" : app.getResources().getResourceEntryName(drawable)));
    }
  }

  /**
   * Creates the activity class the intent names, with that intent, and runs it through create,
   * start and resume so its views exist.
   */
  private static Activity start(Intent intent) throws ClassNotFoundException {
    return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
        .asSubclass(Activity.class), intent).setup().get();
  }
}
