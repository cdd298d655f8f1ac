package com.lanterio.pandaclock;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * ACTION_TIME_TICK reaches only receivers registered at run time, so this service keeps a
 * PandaClockProvider registered for it while it lives.
 */
public class PandaClockService extends Service {

  private static final String TAG = "PandaClockNo1";

  private PandaClockProvider mTickReceiver = new PandaClockProvider();

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "PandaClockService-onCreate()");
    registerReceiver(mTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "PandaClockService-onDestroy()");
    unregisterReceiver(mTickReceiver);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
