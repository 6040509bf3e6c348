/*
 * Acts as a launch gate. On API 23 and above it checks the two external storage permissions and
 * asks for them through MiscUtils if either is missing, then opens the app's
 * UnityPlayerNativeActivity and finishes itself. Below API 23 it launches at once. The user's
 * answer returns through onRequestPermissionsResult into MiscUtils, which runs the stored
 * callback.
 */
package com.obsazo.Utils.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.obsazo.Utils.MiscUtils;

public class PermissionCheckActivity extends Activity
{
  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      boolean shouldStartUnity = true;
      String[] permissions = new String[]
              {
                      Manifest.permission.READ_EXTERNAL_STORAGE,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
              };

      for (int i = 0; i < permissions.length; i++)
      {
        if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
        {
          shouldStartUnity = false;
          // The full array is passed, but MiscUtils requests only the entries not yet granted.
          MiscUtils.RequestPermission(this, permissions, new GenericCallback() {
            @Override
            public void callBack(Boolean result)
            {
              // The granted flag is ignored, so the game starts whether storage access is allowed
              // or denied.
              LaunchUnity();
            }
          });
          // Stops after the first missing permission so only one request is made.
          break;
        }
      }
      if (shouldStartUnity)
      {
        LaunchUnity();
      }
    }
    else
    {
      LaunchUnity();
    }
  }

  private void LaunchUnity()
  {
    try {
      // The class name is built from the application's package name. If no such class exists, the
      // error is printed and nothing starts.
      Intent newIntent = new Intent(getApplicationContext(),
              Class.forName(getApplicationContext().getPackageName() + ".UnityPlayerNativeActivity"));
      newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      getApplicationContext().startActivity(newIntent);
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    // Reached after a ClassNotFoundException as well, so this gate activity closes even when the
    // launch failed.
    finish();
  }

  @SuppressLint("NewApi")
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions , int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
  }
}
