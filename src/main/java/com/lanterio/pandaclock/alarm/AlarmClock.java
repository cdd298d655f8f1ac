/*
 * Keeps a list of alarm times, each stored as a boolean in a preferences file under its "HH:mm"
 * key, and mirrors every alarm that is on as an exact wakeup in AlarmManager. The list on screen
 * is a copy of the stored map. Each change first writes through setAlarm or deleteAlarm, then
 * calls refresh to reread the preferences and redraw. A change is adding a time with the picker,
 * ticking a row's checkbox or deleting a row from its context menu. AlarmReceiver calls the static
 * setAlarm and AlarmAlert calls display, so the same "HH:mm" string names an alarm everywhere: as
 * preference key, as intent extra and, as a number, as PendingIntent request code.
 */
package com.lanterio.pandaclock.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanterio.pandaclock.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the alarms and keeps them. Each alarm is a key "HH:mm" (24-hour clock) in the "alarms"
 * preferences, its value true while it is on; an alarm that is on is set with AlarmManager.
 */
public class AlarmClock extends Activity {

  /** The extra that carries an alarm's "HH:mm" key to AlarmReceiver and AlarmAlert. */
  public static final String ALARM = "alarm";

  private static final String PREF_NAME = "alarms";
  private static final String TAG = "PandaClockNo1";

  /**
   * The list the adapter shows, holding the keys of mStates in time order; refresh refills this
   * same instance in place because the adapter was built on it.
   */
  private final List<String> mAlarms = new ArrayList<String>();
  /**
   * Maps each alarm to its on flag, and getView reads it by key, so it must always be reloaded
   * together with mAlarms. A TreeMap sorts the zero-padded "HH:mm" keys, which is also time order,
   * e.g. "07:30" before "21:05".
   */
  private TreeMap<String, Boolean> mStates = new TreeMap<String, Boolean>();
  private ArrayAdapter<String> mAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarm_clock);

    // Each row is filled by hand because it has three views; a recycled convertView is reused, and
    // the checkbox listener is set again each time so it always acts on the row's current alarm.
    mAdapter = new ArrayAdapter<String>(this, R.layout.alarm_time, mAlarms) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
            : getLayoutInflater().inflate(R.layout.alarm_time, parent, false);
        final String alarm = getItem(position);
        String[] display = display(alarm);
        ((TextView) row.findViewById(R.id.timeDisplay)).setText(display[0]);
        ((TextView) row.findViewById(R.id.am_pm)).setText(display[1]);
        CheckBox onOff = row.findViewById(R.id.clock_onoff);
        // The alarm was copied from the keys of mStates in refresh, so this lookup has a value to
        // unbox.
        onOff.setChecked(mStates.get(alarm));
        onOff.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The new state is stored and the AlarmManager alarm set or cancelled before refresh
            // redraws the list from storage.
            setAlarm(AlarmClock.this, alarm, ((CheckBox) v).isChecked());
            refresh();
          }
        });
        return row;
      }
    };
    ListView alarmsList = findViewById(R.id.alarms_list);
    alarmsList.setAdapter(mAdapter);
    // A long press on a row opens the menu that onCreateContextMenu inflates.
    registerForContextMenu(alarmsList);

    findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar now = Calendar.getInstance();
        // The picker opens at the current time with a 12-hour display (the last argument is
        // false). The chosen time is stored as zero-padded 24-hour "HH:mm", e.g. 9:05 PM becomes
        // "21:05", so it sorts and parses like the other keys. Picking a time that is already
        // stored overwrites it and switches it on.
        new TimePickerDialog(AlarmClock.this, new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setAlarm(AlarmClock.this,
                String.format(Locale.US, "%02d:%02d", hourOfDay, minute), true);
            refresh();
          }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // An alarm that went off meanwhile has been switched off by AlarmReceiver.
    refresh();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    getMenuInflater().inflate(R.menu.context_menu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() != R.id.delete_alarm) {
      return super.onContextItemSelected(item);
    }
    // The position indexes mAlarms, which matches the rows shown because refresh runs after every
    // change.
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    deleteAlarm(this, mAlarms.get(info.position));
    refresh();
    return true;
  }

  /**
   * Reloads the stored map, then refills mAlarms in key order and notifies the adapter, so the
   * list reflects storage rather than earlier in-memory state.
   */
  private void refresh() {
    mStates = getAlarms(this);
    mAlarms.clear();
    mAlarms.addAll(mStates.keySet());
    mAdapter.notifyDataSetChanged();
  }

  /** The stored alarms in order of time, each with whether it is on. */
  static TreeMap<String, Boolean> getAlarms(Context context) {
    // Copies every preference entry; the cast relies on each value having been written with
    // putBoolean, as setAlarm does. An empty file gives an empty map.
    TreeMap<String, Boolean> alarms = new TreeMap<String, Boolean>();
    for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREF_NAME,
        Context.MODE_PRIVATE).getAll().entrySet()) {
      alarms.put(entry.getKey(), (Boolean) entry.getValue());
    }
    return alarms;
  }

  /** Stores the alarm as on or off, and sets or cancels it with AlarmManager. */
  static void setAlarm(Context context, String alarm, boolean on) {
    Log.i(TAG, "setAlarm = [" + alarm + "][" + on + "]");
    SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
        Context.MODE_PRIVATE).edit();
    editor.putBoolean(alarm, on);
    // commit writes synchronously, so a getAlarms called straight after, as in refresh, sees the
    // change.
    editor.commit();

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (!on) {
      // alarmIntent rebuilds the same PendingIntent that was used to set the alarm, which is what
      // cancel matches against.
      alarmManager.cancel(alarmIntent(context, alarm));
      return;
    }
    // Puts the key's hour and minute on today's date with seconds zeroed. For example, "07:30"
    // read at 09:00 gives today at 07:30:00.000, which is not after now, so it moves to tomorrow
    // at 07:30. A time equal to now also counts as past.
    String[] hourMinute = alarm.split(":");
    Calendar next = Calendar.getInstance();
    next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
    next.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    // A time already past today comes round tomorrow.
    if (!next.after(Calendar.getInstance())) {
      next.add(Calendar.DAY_OF_MONTH, 1);
    }
    // RTC_WAKEUP with setExact fires at that wall-clock time even while the device sleeps. It
    // fires once, and AlarmReceiver then switches the alarm off.
    alarmManager.setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
        alarmIntent(context, alarm));
  }

  /**
   * Removes the key entirely so the alarm leaves the list, then cancels any pending AlarmManager
   * alarm for it.
   */
  static void deleteAlarm(Context context, String alarm) {
    Log.i(TAG, "deleteAlarm = [" + alarm + "]");
    SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
        Context.MODE_PRIVATE).edit();
    editor.remove(alarm);
    editor.commit();
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
        .cancel(alarmIntent(context, alarm));
  }

  /** The time as the widget tells it: "hh:mm" on the 12-hour clock, then "AM" or "PM". */
  static String[] display(String alarm) {
    // For example, "00:15" has hour 0, and 0 % 12 is 0, so it shows "12:15" and "AM". "12:00"
    // shows "12:00" and "PM". "21:05" gives 21 % 12 = 9, so "09:05" and "PM". Minutes pass through
    // unchanged.
    String[] hourMinute = alarm.split(":");
    int hour = Integer.parseInt(hourMinute[0]);
    String hour12 = String.format(Locale.US, "%02d", hour % 12 == 0 ? 12 : hour % 12);
    return new String[] { hour12 + ":" + hourMinute[1], hour < 12 ? "AM" : "PM" };
  }

  /**
   * With FLAG_UPDATE_CURRENT, setting the same time again reuses the existing PendingIntent, so
   * AlarmManager replaces the earlier schedule rather than adding a second one.
   */
  private static PendingIntent alarmIntent(Context context, String alarm) {
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra(ALARM, alarm);
    // The time as a number ("07:30" is 730) keeps one PendingIntent per alarm.
    return PendingIntent.getBroadcast(context, Integer.parseInt(alarm.replace(":", "")),
        intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
