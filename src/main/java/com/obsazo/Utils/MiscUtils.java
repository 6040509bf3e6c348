/*
 * Handles runtime permission requests and adding an image to the media gallery. RequestPermission
 * asks only for missing permissions and stores the callback in a static map under a key built from
 * the permission list and a counter. The host activity must forward onRequestPermissionsResult to
 * DidReceivePermissionResult, which rebuilds the key and runs the callback. Below API 23
 * permissions count as granted at once.
 */
package com.obsazo.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.obsazo.Utils.Callbacks.GenericCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MiscUtils
{
  /**
   * Keys are the joined permission names, a colon, and the map size at the moment of insertion.
   */
  private static HashMap<String, GenericCallback> requests = new HashMap<>();

  public static void TransferToCameraRoll(final Activity currentActivity, final String pathToImage, final GenericCallback callback)
  {
    // Runs after the permission step. It reports false if access was denied or the file is absent;
    // otherwise it reports true only if the MediaStore insert returns a URI.
    GenericCallback transferCallback = new GenericCallback()
    {
      @Override
      public void callBack(Boolean result)
      {
        if(!result)
        {
          callback.callBack(false);
          return;
        }
        File file = new File(pathToImage);
        if(file.exists() == false)
        {
          callback.callBack(false);
          return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.DESCRIPTION, ViewUtils.GetString(currentActivity,"app_name"));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The gallery row points at the existing file by path; no bytes are copied.
        values.put(MediaStore.MediaColumns.DATA, pathToImage);
        Uri uri = currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        callback.callBack(uri != null);
      }
    };
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      // No runtime permissions before API 23, so the transfer runs synchronously.
      transferCallback.callBack(true);
      return;
    }
    final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    MiscUtils.RequestPermission(currentActivity, permissions, transferCallback);
  }


  @SuppressLint("NewApi")
  public static boolean ShouldRequestPermission(Activity currentActivity, String[] permissions)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      for(int i = 0; i < permissions.length; i++)
      {
        if (currentActivity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
        {
          return true;
        }
      }
    }
    return false;
  }

  @SuppressLint("NewApi")
  public static void RequestPermission(Activity currentActivity, String[] permissions, GenericCallback callback)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      callback.callBack(true);
      return;
    }
    else
    {
      final List<String> permissionsList = new ArrayList<>();
      for(int i = 0; i < permissions.length; i++)
      {
        if (currentActivity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
        {
          permissionsList.add(permissions[i]);
        }
      }
      if (permissionsList.size() == 0)
      {
        // Everything is already granted, so the callback fires synchronously and nothing is
        // stored.
        callback.callBack(true);
        return;
      }

      String[] arrayPermissions = permissionsList.toArray(new String[permissionsList.size()]);
      // The request code is the stored index plus one; DidReceivePermissionResult subtracts it back.
      requests.put(ConversionUtils.ArrayToString(arrayPermissions) + ":" + requests.size(), callback);
      // For example, with an empty map the key ends in ":0", the put raises the size to 1, and the
      // system gets request code 1, which the handler turns back into 0.
      currentActivity.requestPermissions(arrayPermissions, requests.size());
    }
  }

  public static void DidReceivePermissionResult(int requestCode, String[] permissions , int[] grantResults)
  {
    // The key matches only if permissions come back in the order they were requested. An unmatched
    // key is ignored and no callback runs.
    String key = ConversionUtils.ArrayToString(permissions) + ":" + (requestCode - 1);
    if (requests.containsKey(key))
    {
      GenericCallback callback = requests.get(key);
      for (int i = 0; i < permissions.length; i++)
      {
        // The first denied entry reports false. True is reported only when every entry is granted.
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
        {
          callback.callBack(false);
          return;
        }
      }
      callback.callBack(true);
    }
  }
}
