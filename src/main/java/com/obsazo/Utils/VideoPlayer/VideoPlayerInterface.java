/*
 * Keeps a static list of the VideoViews it paused. OnPause walks the current activity's main
 * layout depth first, pausing and recording each playing VideoView. OnResume restarts exactly
 * those views and empties the list.
 */
package com.obsazo.Utils.VideoPlayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Pauses the videos playing on the current activity's content when it pauses, and resumes those
 * same videos when it resumes.
 */
public class VideoPlayerInterface
{
  private static final List<VideoView> pausedVideos = new ArrayList<>();

  public static void OnPause()
  {
    if (UnityPlayer.currentActivity != null)
    {
      PauseVideos(ViewUtils.GetCurrentMainLayout(UnityPlayer.currentActivity));
    }
  }

  public static void OnResume()
  {
    for (VideoView video : pausedVideos)
    {
      video.start();
    }
    // Clearing after the loop means a second OnResume starts nothing. Videos that were already
    // stopped at OnPause were never recorded, so they stay stopped.
    pausedVideos.clear();
  }

  private static void PauseVideos(View view)
  {
    if (view instanceof VideoView && ((VideoView) view).isPlaying())
    {
      ((VideoView) view).pause();
      pausedVideos.add((VideoView) view);
    }
    else if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        PauseVideos(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
