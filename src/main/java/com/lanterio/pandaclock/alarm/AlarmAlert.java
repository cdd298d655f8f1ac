package com.lanterio.pandaclock.alarm;

import android.app.Activity;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanterio.pandaclock.R;

/** Shows the alarm that went off and plays the default alarm sound until it is dismissed. */
public class AlarmAlert extends Activity {

  private static final String TAG = "PandaClockNo1";

  Ringtone mRingtone;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarm_alert);

    String[] display = AlarmClock.display(getIntent().getStringExtra(AlarmClock.ALARM));
    ((TextView) findViewById(R.id.alertTitle)).setText(display[0] + " " + display[1]);

    mRingtone = RingtoneManager.getRingtone(this,
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    // The alarm stream, so that a silenced ringer does not silence the alarm.
    mRingtone.setStreamType(AudioManager.STREAM_ALARM);
    mRingtone.play();

    findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "AlarmAlert-dismiss");
        mRingtone.stop();
        finish();
      }
    });
  }
}
