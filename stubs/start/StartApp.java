/*
 * Starts the app under Robolectric (the Android host here) and then plays the Unity engine's part:
 * it calls AndroidBridge's static methods with its own input, as Unity would, and prints what each
 * returns. Lines starting with "UnitySendMessage" are what the app sent back to Unity.
 * Run: mvn -q test -Dtest=StartApp
 */
import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alnolin.education.codingexpress.UnityPlayerNativeActivity;
import com.obsazo.Utils.Activities.PermissionCheckActivity;
import com.obsazo.Utils.AndroidBridge;
import com.obsazo.Utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher asks for the storage permissions; the user grants them.
        PermissionCheckActivity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode, asked, granted);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("PermissionCheckActivity asked for " + Arrays.toString(asked) + " and started " + started.getComponent().getClassName());
        UnityPlayerNativeActivity unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class, started).setup().get();

        AndroidBridge.SetCliboardText("label", "Copied from Unity");
        AndroidBridge.GetClipboard("Clipboard", "OnText");
        Idle();

        String camera = Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO;
        System.out.println("ShouldRequestPermission -> " + AndroidBridge.ShouldRequestPermission(camera));
        AndroidBridge.RequestPermission(camera, "Permissions", "OnResult");
        String[] cameraAsked = shadowOf(unity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(cameraAsked);
        unity.onRequestPermissionsResult(shadowOf(unity).getLastRequestedPermission().requestCode, cameraAsked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        AndroidBridge.ShowPopup("Title", "Message", "Cancel", "OK", "Popup", "OnButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
        AndroidBridge.ShowLoadingPopup("Loading");
        System.out.println("Loading popup showing -> " + ShadowDialog.getLatestDialog().isShowing());
        AndroidBridge.HidePopup();
        System.out.println("After HidePopup, showing -> " + ShadowDialog.getLatestDialog().isShowing());

        AndroidBridge.ShowDatePicker("Done", "Cancel", 2024, 3, 7, 2020, 1, 1, 2030, 12, 31, "Date", "OnDate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();

        AndroidBridge.PauseUnity(true);
        AndroidBridge.PauseUnity(false);
        System.out.println("IsPowerSaverOn -> " + AndroidBridge.IsPowerSaverOn());
        System.out.println("IsAutoRotationLock -> " + AndroidBridge.IsAutoRotationLock());
        System.out.println("IsBluetoothEnabled -> " + AndroidBridge.IsBluetoothEnabled());

        AndroidBridge.RegisterBluetoothStateChangedCallback("Bluetooth", "OnState");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Idle();
        AndroidBridge.UnregisterBluetoothStateChangedCallback();

        File obb = new File(app.getFilesDir(), "main.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
        {
            zip.putNextEntry(new ZipEntry("assets/levels/level1.txt"));
            zip.write("Level one".getBytes("UTF-8"));
            zip.closeEntry();
        }
        AndroidBridge.SetAndroidOBB(true, obb.getPath());
        System.out.println("GetAssetFileList(levels) -> " + Arrays.toString(FileUtils.GetAssetFileList(unity, "levels")));
        System.out.println("ReadAssetFileToBytes(levels/level1.txt) -> " + new String(FileUtils.ReadAssetFileToBytes(unity, "levels/level1.txt"), "UTF-8"));

        File doc = new File(app.getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(doc))
        {
            out.write("Notes".getBytes("UTF-8"));
        }
        AndroidBridge.OpenFile(doc.getPath(), "text/plain");
        Intent view = shadowOf(unity).getNextStartedActivity();
        System.out.println("OpenFile -> " + view.getAction() + " " + view.getData() + " " + view.getType());

        File image = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        AndroidBridge.TransferToCameraRoll(image.getPath(), "CameraRoll", "OnDone");
        Idle();
    }

    private static void Idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
