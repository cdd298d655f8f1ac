package com.lanterio.pandaclock.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives an alarm from AlarmManager: it rings once, so it is switched off, and the alert opens. */
public class AlarmReceiver extends BroadcastReceiver {

  private static final String TAG = "PandaClockNo1";

  @Override
  public void onReceive(Context context, Intent intent) {
    String alarm = intent.getStringExtra(AlarmClock.ALARM);
    Log.i(TAG, "AlarmReceiver-onReceive(" + alarm + ")");
    AlarmClock.setAlarm(context, alarm, false);

    Intent alert = new Intent(context, AlarmAlert.class);
    alert.putExtra(AlarmClock.ALARM, alarm);
    alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(alert);
  }
}
