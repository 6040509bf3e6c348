/*
 * Turns the system's Bluetooth state broadcasts into true or false results on the UnityCallback
 * given at construction, which passes them to Unity as text.
 */
package com.obsazo.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsazo.Utils.Callbacks.UnityCallback;

/**
 * Reports Bluetooth turning on (true) and off (false); the states in between are not reported.
 */
public class BluetoothStateChangedBroadcastReceiver extends BroadcastReceiver
{
  private final UnityCallback callback;

  public BluetoothStateChangedBroadcastReceiver(UnityCallback callback)
  {
    this.callback = callback;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
    {
      // A missing extra reads as ERROR, which matches neither branch, so that broadcast sends
      // nothing, just as the turning-on and turning-off states send nothing.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      if (state == BluetoothAdapter.STATE_ON)
      {
        callback.callBack(true);
      }
      else if (state == BluetoothAdapter.STATE_OFF)
      {
        callback.callBack(false);
      }
    }
  }
}
