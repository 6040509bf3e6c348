/*
 * Provides static entry points for Unity scripts. Each takes plain strings and numbers, supplies
 * UnityPlayer.currentActivity, and hands the work to ClipboardUtils, MiscUtils, ViewUtils or
 * FileUtils. Asynchronous results return by wrapping the caller's game object and method names in
 * a UnityCallback. Device queries for power saving, rotation lock and Bluetooth are answered
 * directly. The only state held here is the Bluetooth receiver, so registering and unregistering
 * must be paired.
 */
package com.obsazo.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.obsazo.Utils.Callbacks.UnityCallback;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge
{
  /**
   * Set by RegisterBluetoothStateChangedCallback and cleared by
   * UnregisterBluetoothStateChangedCallback, which passes this same instance to the context and so
   * expects a prior registration.
   */
  private static BluetoothStateChangedBroadcastReceiver mBluetoothBroadcastReceiver;
  public AndroidBridge(){}

  public static void GetClipboard(String callbackObjectName, String callbackMethodName)
  {
    ClipboardUtils.ReadFromClipboard(UnityPlayer.currentActivity, new UnityCallback(callbackObjectName, callbackMethodName));
  }

  public static void SetCliboardText(String label, String text)
  {
    ClipboardUtils.CopyToClipboard(UnityPlayer.currentActivity, label, text);
  }

  public static void TransferToCameraRoll(String pathToImage, String callbackObjectName, String callbackMethodName)
  {
    MiscUtils.TransferToCameraRoll(UnityPlayer.currentActivity, pathToImage, new UnityCallback(callbackObjectName, callbackMethodName));
  }

  /**
   * Permissions arrive as one string joined by "/". For example,
   * "android.permission.CAMERA/android.permission.RECORD_AUDIO" splits into two names. The result
   * is true if any of them is not yet granted on API 23 or later.
   */
  public static boolean ShouldRequestPermission(String permissions)
  {
    return MiscUtils.ShouldRequestPermission(UnityPlayer.currentActivity, permissions.split("/"));
  }

  public static void RequestPermission(String permissions, String callbackObjectName, String callbackMethodName)
  {
    // Uses the same "/" format, and the answer reaches the named Unity method later, or at once if
    // nothing needs asking.
    MiscUtils.RequestPermission(UnityPlayer.currentActivity,permissions.split("/"), new UnityCallback(callbackObjectName, callbackMethodName));
  }

  public static void PauseUnity(boolean state)
  {
    ViewUtils.PauseUnity(state);
  }

  public static void HidePopup()
  {
    ViewUtils.HidePopup();
  }

  public static void ShowDatePicker(
          String doneButtonText,
          String cancelButtonText,
          int defaultYear,
          int defaultMonth,
          int defaultDay,
          int minYear,
          int minMonth,
          int minDay,
          int maxYear,
          int maxMonth,
          int maxDay,
          String callbackObjectName,
          String callbackMethodName)
  {
    ViewUtils.ShowDatePicker(UnityPlayer.currentActivity, doneButtonText, cancelButtonText, defaultYear, defaultMonth, defaultDay, minYear, minMonth, minDay, maxYear, maxMonth, maxDay, new UnityCallback(callbackObjectName, callbackMethodName));
  }

  public static void ShowLoadingPopup(String title)
  {
    ViewUtils.ShowLoadingPopup(UnityPlayer.currentActivity, title);
  }

  public static void ShowPopup(String title, String message, String firstButtonText, String secondButtonText, String callbackObjectName, String callbackMethodName)
  {
    ViewUtils.ShowPopup(UnityPlayer.currentActivity, title, message, firstButtonText, secondButtonText, new UnityCallback(callbackObjectName, callbackMethodName));
  }

  public static void SetAndroidOBB(boolean isOBB, String dataPath)
  {
    // Only writes FileUtils' static fields and reads nothing back.
    FileUtils.isOBB = isOBB;
    FileUtils.dataPath = dataPath;
  }

  public static void OpenFile(String file, String mimeType)
  {
    FileUtils.OpenFile(file, mimeType, UnityPlayer.currentActivity);
  }

  public static boolean IsPowerSaverOn()
  {
    PowerManager powerManager = (PowerManager)UnityPlayer.currentActivity.getSystemService(Context.POWER_SERVICE);
    // The SDK check runs first, so isPowerSaveMode, added in API 21, is never called on older
    // devices, which report false.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode();
  }

  public static boolean IsAutoRotationLock()
  {
    // Rotation counts as locked unless the setting is exactly 1. A missing setting defaults to 0
    // and so also counts as locked.
    return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
  }

  public static boolean IsBluetoothEnabled()
  {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // getDefaultAdapter returns null on devices without Bluetooth, which reads as disabled.
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }

  public static void RegisterBluetoothStateChangedCallback(String callbackObjectName, String callbackMethodName)
  {
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    mBluetoothBroadcastReceiver = new BluetoothStateChangedBroadcastReceiver(new UnityCallback(callbackObjectName, callbackMethodName));
    // The receiver is registered on the application context rather than the activity, and
    // unregistering uses the same context.
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    context.registerReceiver(mBluetoothBroadcastReceiver,filter);
  }

  public static void UnregisterBluetoothStateChangedCallback()
  {
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    context.unregisterReceiver(mBluetoothBroadcastReceiver);
    mBluetoothBroadcastReceiver = null;
  }
}
