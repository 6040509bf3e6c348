/*
 * Stand-in for the Unity engine's player view, with only the members this app calls. The engine
 * itself is not part of this project: the player is a FrameLayout whose child 0 is the SurfaceView
 * Unity would render into. UnitySendMessage, pause and resume print one line each to standard
 * output and keep it in lines, where a caller reads what the app sent to Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public static final List<String> lines = new ArrayList<>();

    public UnityPlayer(Context context)
    {
        super(context);
        addView(new SurfaceView(context));
    }

    public static void UnitySendMessage(String objectName, String methodName, String message)
    {
        Print("UnitySendMessage " + objectName + " " + methodName + " " + message);
    }

    public void pause()
    {
        Print("UnityPlayer pause");
    }

    public void resume()
    {
        Print("UnityPlayer resume");
    }

    private static void Print(String line)
    {
        lines.add(line);
        System.out.println(line);
    }
}
