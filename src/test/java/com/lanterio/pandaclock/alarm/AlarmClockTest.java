/*
 * Exercises the alarm feature end to end under Robolectric. It adds times through the picker
 * dialog, toggles and deletes rows, and checks what AlarmManager holds. It also checks the 12-hour
 * display and that a fired alarm opens the alert, which rings until dismissed. rows reads the
 * list's laid-out rows and scheduled reads the shadow AlarmManager, so each step is checked both
 * on screen and in the schedule.
 */
package com.lanterio.pandaclock.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanterio.pandaclock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final AlarmManager mAlarmManager =
      (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);

  /**
   * Idling runs posted work so the list has laid out its rows before rows reads them.
   */
  private AlarmClock open() {
    AlarmClock clock = Robolectric.buildActivity(AlarmClock.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return clock;
  }

  /**
   * Clicks the add button, sets the picker to the given 24-hour time and presses its positive
   * button, which calls the listener as a user would; idling then lets the refreshed list lay out.
   */
  private void add(AlarmClock clock, int hour, int minute) {
    clock.findViewById(R.id.add_alarm).performClick();
    TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
    dialog.updateTime(hour, minute);
    dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Local wall-clock "HH:mm" of a moment, the same form as the alarm keys.
   */
  private static String time(long millis) {
    return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
  }

  /** Each row as "hh:mm AM on" or "... off". */
  private List<String> rows(AlarmClock clock) {
    ListView list = clock.findViewById(R.id.alarms_list);
    List<String> rows = new ArrayList<String>();
    // Only child views are read, so only rows laid out on screen are listed.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      rows.add(((TextView) row.findViewById(R.id.timeDisplay)).getText() + " "
          + ((TextView) row.findViewById(R.id.am_pm)).getText() + " "
          + (((CheckBox) row.findViewById(R.id.clock_onoff)).isChecked() ? "on" : "off"));
    }
    return rows;
  }

  /** The scheduled alarms' times as "HH:mm", after checking each is within the coming day. */
  private List<String> scheduled() {
    List<String> times = new ArrayList<String>();
    long now = System.currentTimeMillis();
    for (ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms()) {
      // Each trigger must be after now and at most 24 hours ahead, as a next-occurrence schedule
      // requires.
      assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600 * 1000);
      times.add(time(alarm.triggerAtTime));
    }
    // Sorting makes the result independent of the order AlarmManager keeps its alarms in.
    times.sort(null);
    return times;
  }

  @Test
  public void addSwitchOffDeleteAndReopen() {
    AlarmClock clock = open();
    add(clock, 7, 30);
    add(clock, 21, 5);
    assertEquals(List.of("07:30 AM on", "09:05 PM on"), rows(clock));
    assertEquals(List.of("07:30", "21:05"), scheduled());

    ListView list = clock.findViewById(R.id.alarms_list);
    // Unchecking 07:30 cancels its alarm but keeps it stored, as off.
    list.getChildAt(0).findViewById(R.id.clock_onoff).performClick();
    assertEquals(List.of("21:05"), scheduled());

    // The long press opens the context menu as a dialog, and clicking its first item deletes 21:05
    // from both the list and the schedule.
    list.getChildAt(1).performLongClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("07:30 AM off"), rows(clock));
    assertEquals(List.of(), scheduled());

    // A fresh activity reads the same stored preferences, so the off alarm survives reopening.
    assertEquals(List.of("07:30 AM off"), rows(open()));
  }

  @Test
  public void aPastTimeComesRoundTomorrowAndNoonAndMidnightReadAsTwelve() {
    long now = System.currentTimeMillis();
    String current = time(now);
    // The current minute is at or before now; for example, at 10:42:30 "10:42" means today at
    // 10:42:00, so it is pushed to tomorrow, over 23 hours away.
    AlarmClock.setAlarm(mApp, current, true);
    assertTrue(shadowOf(mAlarmManager).getScheduledAlarms().get(0).triggerAtTime
        > now + 23 * 3600 * 1000);

    // Deleting it leaves only the two added alarms in the list.
    AlarmClock.deleteAlarm(mApp, current);
    AlarmClock clock = open();
    add(clock, 0, 15);
    add(clock, 12, 0);
    // Hour 0 reads as 12 AM and hour 12 as 12 PM; the list is in key order, so "00:15" comes
    // before "12:00".
    assertEquals(List.of("12:15 AM on", "12:00 PM on"), rows(clock));
  }

  @Test
  public void aDueAlarmRingsOnceUntilDismissed() {
    AlarmClock.setAlarm(mApp, "07:30", true);
    AlarmClock.setAlarm(mApp, "21:05", true);
    // The phone's alarm sound and alarm volume.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp,
        Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
    ((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE))
        .setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

    // Fires only the 07:30 alarm, which runs AlarmReceiver: it switches that alarm off and starts
    // AlarmAlert with FLAG_ACTIVITY_NEW_TASK, which a start from a receiver's context requires.
    for (ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms()) {
      if (time(alarm.triggerAtTime).equals("07:30")) {
        shadowOf(mAlarmManager).fireAlarm(alarm);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(mApp).getNextStartedActivity();
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // Building the alert from the started intent gives it the alarm extra, so its title reads
    // "07:30 AM".
    AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, started).setup().get();
    assertEquals("07:30 AM", ((TextView) alert.findViewById(R.id.alertTitle)).getText());
    assertTrue(alert.mRingtone.isPlaying());

    // Dismiss stops the ringtone and finishes; a reopened list shows 07:30 off, and only 21:05 is
    // still scheduled.
    alert.findViewById(R.id.dismiss).performClick();
    assertFalse(alert.mRingtone.isPlaying());
    assertTrue(alert.isFinishing());
    assertEquals(List.of("07:30 AM off", "09:05 PM on"), rows(open()));
    assertEquals(List.of("21:05"), scheduled());
  }
}
