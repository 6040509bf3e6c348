/*
 * Bridges a Unity player to native Android UI. SetViews stores the UnityPlayer, its first child
 * surface and an overlay RelativeLayout added on top of the activity's content. The show, hide,
 * pause and visibility methods all work on that static state, so SetViews must run first. The
 * class also looks up resources by name, works out the current screen orientation from rotation
 * and size, and shows date pickers and popups. A single static alertView holds whichever popup is
 * open, and ShowPopup and ShowLoadingPopup each close the previous one through HidePopup before
 * creating their own.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class ViewUtils
{
    /**
     * The player's first child, cast to SurfaceView; ShowUnity toggles its visibility.
     */
    private static SurfaceView unityView = null;
    /**
     * Full-screen overlay that holds the views added by ShowView and removed by HideView.
     */
    private static RelativeLayout viewHandler = null;

    private static UnityPlayer unityPlayer = null;

    /**
     * The one popup currently open, or null; ShowPopup, ShowLoadingPopup and HidePopup all share
     * it.
     */
    private static Dialog alertView = null;
    /**
     * Records the last state set by PauseUnity, so repeated requests for the same state do
     * nothing.
     */
    private static boolean unityPaused = false;

    /**
     * Must run before any method here that uses the player, the surface or the overlay.
     */
    public static void SetViews(UnityPlayer player)
    {
        unityPlayer = player;
        // Assumes the player's child at index 0 is its SurfaceView; any other view type makes this
        // cast throw ClassCastException.
        unityView = (SurfaceView) unityPlayer.getChildAt(0);
        // false leaves the surface in its default place behind the window, so the overlay's views
        // draw on top of the Unity rendering.
        unityView.setZOrderMediaOverlay(false);

        viewHandler = new RelativeLayout(unityPlayer.getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

        // addContentView stacks the overlay above the existing content, filling it in both
        // directions. This uses UnityPlayer.currentActivity rather than an activity argument.
        UnityPlayer.currentActivity.addContentView(viewHandler, layoutParams);
    }

    /**
     * Returns the frame with id android.R.id.content inside the window's decor view, which holds
     * views added through setContentView and addContentView.
     */
    public static FrameLayout GetCurrentMainLayout(Activity activity)
    {
        View root = activity.getWindow().getDecorView();
        return root.findViewById(android.R.id.content);
    }

    /**
     * Adds the view to the overlay on the UI thread with default layout parameters. addView throws
     * IllegalStateException there if the view already has a parent.
     */
    public static void ShowView(Activity activity, final View view)
    {
        activity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
                viewHandler.addView(view);
            }
        }));
    }

    public static void ShowView(Activity activity, final View view, final ViewGroup.LayoutParams layoutParams)
    {
        activity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
                // Skips a view that already has a parent, so calling this twice with the same view
                // adds it only once.
                if (view.getParent() == null)
                {
                    viewHandler.addView(view, layoutParams);
                }
            }
        }));
    }

    public static void HideView(Activity activity, final View view)
    {
        activity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
                // removeView ignores a view that is not a child of the overlay.
                viewHandler.removeView(view);
            }
        }));
    }

    /**
     * The constants are spelled exactly as Android resource type names, because GetResourceId
     * passes toString() to getIdentifier.
     */
    public enum ResourceType
    {
        layout,
        drawable,
        string,
        anim,
        raw,
        id
    }

    /**
     * Looks a resource up by name in the app's own package and returns 0 when none exists. For
     * example, ("main_menu", layout) resolves R.layout.main_menu.
     */
    public static int GetResourceId(Activity activity, String resName, ResourceType resType)
    {
        return activity.getResources().getIdentifier(resName, resType.toString(), activity.getPackageName());
    }

    public static String GetString(Activity activity, String resName)
    {
        // A missing name gives id 0, for which getString throws Resources.NotFoundException.
        return activity.getApplicationContext().getString(GetResourceId(activity, resName, ResourceType.string));
    }

    public static View ViewFromLayout(Activity activity, String layoutName)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        int id = GetResourceId(activity, layoutName, ResourceType.layout);
        // With a null root, the layout_ attributes on the layout's root element are not applied,
        // and the view is returned unattached.
        return inflater.inflate(id, null);
    }

    /**
     * The returned id depends only on viewName and the package, the same result as GetResourceId
     * with ResourceType.id; the inflated layout is used only to reach the Resources.
     */
    public static int GetChildViewIdFromLayout(Activity activity, String layoutName, String viewName)
    {
        View layout = ViewFromLayout(activity, layoutName);
        return layout.getResources().getIdentifier(viewName, ResourceType.id.toString(), activity.getPackageName());
    }

    public static boolean IsUnityPaused()
    {
        return unityPaused;
    }

    public static void PauseUnity(boolean pause)
    {
        // True exactly when pause differs from unityPaused. Example: while unpaused,
        // PauseUnity(true) gives false == false, so it pauses. A second PauseUnity(true) gives
        // false == true, so nothing happens.
        if(!pause == unityPaused)
        {
            if(pause)
            {
                unityPlayer.pause();
            }
            else
            {
                unityPlayer.resume();
            }

            unityPaused = pause;
        }
    }

    public static void ShowUnity(boolean show)
    {
        // INVISIBLE hides the surface but keeps its layout space, unlike GONE.
        unityView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns an ActivityInfo.SCREEN_ORIENTATION_* constant for the current display, taking the
     * device's natural orientation into account.
     */
    public static int GetScreenOrientation(Activity activity)
    {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else
        {
            // Example: a tablet whose natural orientation is landscape reports a tall screen at
            // ROTATION_90, fails the test above, and maps to PORTRAIT here.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Months are 1-based on input and in the result, while Calendar and DatePicker are 0-based,
     * hence the -1 and +1 below. The callback gets the chosen date as yyyy-MM-dd only when the
     * positive button is pressed; the negative button just closes the dialog.
     */
    public static void ShowDatePicker(Activity activity, String positiveText, String negativeText, int initYear, int initMonth, int initDay, int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay, final GenericCallback callback)
    {
        // No date-set listener is given, because both buttons are replaced below with
        // clickListener, which reads the picker's values at click time.
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, null, initYear, initMonth - 1, initDay);

        final DatePicker picker = datePickerDialog.getDatePicker();

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    if (callback != null)
                    {
                        int month = picker.getMonth() + 1;
                        int day = picker.getDayOfMonth();

                        // Zero-pads a month or day below 10: 7 March 2024 becomes "2024-03-07".
                        String selectedDate = picker.getYear() + "-" + (month > 9 ? month : "0" + month) + "-" + (day > 9 ? day : "0" + day);
                        callback.callBack(selectedDate);
                    }
                }
            }
        };

        Calendar calendar = Calendar.getInstance();
        // Calendar.set changes only year, month and day, so each limit keeps the current time of
        // day.
        calendar.set(minYear, minMonth - 1, minDay);
        picker.setMinDate(calendar.getTimeInMillis());

        calendar.set(maxYear, maxMonth - 1, maxDay);
        picker.setMaxDate(calendar.getTimeInMillis());

        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, clickListener);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, clickListener);

        datePickerDialog.show();
    }

    /**
     * Cancels and forgets the open popup; does nothing when none is open.
     */
    public static void HidePopup()
    {
        if (alertView != null)
        {
            alertView.cancel();
            alertView = null;
        }
    }

    /**
     * The callback gets 1 for the positive button and 0 for the negative one. The negative button
     * is always added, and an empty positiveText leaves the positive button out.
     */
    public static void ShowPopup(Activity activity, String title, String message, String negativeText,
                                 String positiveText, final GenericCallback callback)
    {
        HidePopup();

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (callback != null)
                        {
                            callback.callBack(1);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        if (callback != null)
                        {
                            callback.callBack(0);
                        }
                        break;
                }
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message).setNegativeButton(negativeText, clickListener);
        if(!positiveText.equals(""))
        {
            builder.setPositiveButton(positiveText, clickListener);
        }

        // Stored so that HidePopup or the next popup call can close it.
        alertView = builder.create();
        alertView.show();
    }

    /**
     * Shows an indeterminate spinner. Because setCancelable is false, the back key cannot dismiss
     * it; only HidePopup or another popup call removes it.
     */
    public static void ShowLoadingPopup(Activity activity, String title)
    {
        HidePopup();

        alertView = new ProgressDialog(activity);
        alertView.setTitle(title);
        alertView.setCancelable(false);
        ((ProgressDialog) alertView).setProgressStyle(ProgressDialog.STYLE_SPINNER);

        alertView.show();
    }

    /**
     * Passes the Thread's run() to runOnUiThread, which runs it at once when called on the UI
     * thread and queues it otherwise, then waits until it has run. The Thread is never started, so
     * join alone would return at once. An interruption during the wait is only printed.
     */
    public static void RunOnUIThreadAndJoin(Activity activity, final Thread runnable)
    {
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
                done.countDown();
            }
        });
        try
        {
            done.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
