/*
 * Native-activity twin of UnityPlayerActivity with the same forwarding of view, pause, resume and
 * permission results. PermissionCheckActivity starts this class by looking up the app's package
 * name plus ".UnityPlayerNativeActivity", so renaming or moving it breaks that launch.
 */
package com.alnolin.education.codingexpress;

import android.os.Bundle;

import com.obsazo.Utils.MiscUtils;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;

public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerNativeActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ViewUtils.SetViews(mUnityPlayer);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    VideoPlayerInterface.OnPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    VideoPlayerInterface.OnResume();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions , int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Pending MiscUtils permission callbacks depend on this forward to fire.
    MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
  }
}
