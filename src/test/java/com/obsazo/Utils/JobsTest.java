package com.obsazo.Utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;

import com.alnolin.education.codingexpress.R;
import com.alnolin.education.codingexpress.UnityPlayerNativeActivity;
import com.obsazo.Utils.Activities.PermissionCheckActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test per job, each through the app's own classes as Unity reaches them: the Unity activity
 * is started as the launcher starts it, and AndroidBridge is called as Unity calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    /**
     * Order matters: assertArrayEquals compares the launcher's requested array with this one
     * element by element.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private UnityPlayerNativeActivity unity;

    @Before
    public void StartUnity()
    {
        app = RuntimeEnvironment.getApplication();
        // lines is static, so without clearing it a test would also see the messages of earlier
        // tests.
        UnityPlayer.lines.clear();
        // Every test starts reading assets from the APK; the asset test switches to an OBB itself
        // with SetAndroidOBB.
        FileUtils.isOBB = false;
        shadowOf(app).grantPermissions(STORAGE);
        // setup() runs create, start and resume, so the activity is already resumed when a test
        // begins.
        unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    @Test
    public void LaunchStartsUnityWhenGrantedAndWhenDenied()
    {
        PermissionCheckActivity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns, so the check after the denied
        // request below can only see an intent started later.
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // With storage revoked, the launcher must ask instead of going straight on: it stays open
        // and requests exactly the two storage permissions.
        shadowOf(app).denyPermissions(STORAGE);
        launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        assertFalse(launcher.isFinishing());
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Both results are denials, one per requested permission in the same order, and Unity is
        // still expected to start.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void PermissionResultForwardedByUnityActivityReachesUnity()
    {
        // Only storage was granted in @Before, so both of these are still missing and a request is
        // expected.
        assertTrue(AndroidBridge.ShouldRequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO));
        AndroidBridge.RequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO, "Perm", "OnResult");
        ShadowActivity.PermissionsRequest request = shadowOf(unity).getLastRequestedPermission();
        // The single slash-separated argument must arrive as two permissions, in the order given.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The result goes through the Unity activity's own onRequestPermissionsResult, and no Idle
        // follows, so the message must be sent within that call.
        unity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("UnitySendMessage Perm OnResult true"), UnityPlayer.lines);
    }

    @Test
    public void ClipboardCopyThenReadSendsText()
    {
        AndroidBridge.SetCliboardText("label", "Copied");
        AndroidBridge.GetClipboard("Clip", "OnText");
        // Draining the main looper first lets the check see the text even when GetClipboard
        // delivers it from posted work.
        Idle();
        assertEquals(Arrays.asList("UnitySendMessage Clip OnText Copied"), UnityPlayer.lines);
    }

    @Test
    public void CameraRollFailsOnMissingFileAndInsertsExistingOne() throws Exception
    {
        File image = new File(app.getFilesDir(), "photo.png");
        // The file doesn't exist yet, so the first call must send false and insert nothing into
        // the media store.
        AndroidBridge.TransferToCameraRoll(image.getPath(), "Roll", "OnDone");
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // An empty file is enough for the second call to succeed, because its content isn't
        // checked.
        new FileOutputStream(image).close();
        AndroidBridge.TransferToCameraRoll(image.getPath(), "Roll", "OnDone");
        assertEquals(Arrays.asList("UnitySendMessage Roll OnDone false", "UnitySendMessage Roll OnDone true"), UnityPlayer.lines);
        // Index 0 is the only insert, since the missing-file call added none.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(image.getPath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // The description equals the app_name string checked in ResourcesAreFoundByName.
        assertEquals("Coding Express", insert.getContentValues().getAsString(MediaStore.Images.Media.DESCRIPTION));
    }

    @Test
    public void PopupButtonsReachUnityAndHidePopupCloses()
    {
        AndroidBridge.ShowPopup("Title", "Message", "No", "Yes", "Popup", "OnButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second popup is shown after the first was answered, and getLatestDialog returns this
        // newer one.
        AndroidBridge.ShowPopup("Title", "Message", "No", "Yes", "Popup", "OnButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Idle();
        // Positive sends 1 and negative sends 0, in click order.
        assertEquals(Arrays.asList("UnitySendMessage Popup OnButton 1", "UnitySendMessage Popup OnButton 0"), UnityPlayer.lines);

        AndroidBridge.ShowLoadingPopup("Loading");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AndroidBridge.HidePopup();
        // getLatestDialog still returns the loading dialog, which is now no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void DatePickerSendsZeroPaddedDateOnPositiveOnly()
    {
        // The first date triple (2024, 3, 7) is the one the positive button sends back below, and
        // the other two triples bracket it.
        AndroidBridge.ShowDatePicker("Done", "Cancel", 2024, 3, 7, 2020, 1, 1, 2030, 12, 31, "Date", "OnDate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel came first and must send nothing, so the single expected line comes from this
        // second picker's positive button.
        AndroidBridge.ShowDatePicker("Done", "Cancel", 2024, 3, 7, 2020, 1, 1, 2030, 12, 31, "Date", "OnDate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
        // Month 3 and day 7 come back as 03 and 07, so the month is taken as one-based and both
        // fields are padded to two digits.
        assertEquals(Arrays.asList("UnitySendMessage Date OnDate 2024-03-07"), UnityPlayer.lines);
    }

    @Test
    public void PauseUnityActsOnlyOnChange()
    {
        AndroidBridge.PauseUnity(true);
        AndroidBridge.PauseUnity(true);
        AndroidBridge.PauseUnity(false);
        AndroidBridge.PauseUnity(false);
        assertEquals(Arrays.asList("UnityPlayer pause", "UnityPlayer resume"), UnityPlayer.lines);
    }

    @Test
    public void BluetoothBroadcastReachesUnityUntilUnregistered()
    {
        AndroidBridge.RegisterBluetoothStateChangedCallback("Bluetooth", "OnState");
        // The STATE_OFF broadcast is expected to arrive as false, the text form of the Boolean
        // result.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Idle();
        AndroidBridge.UnregisterBluetoothStateChangedCallback();
        // After unregistering, this STATE_ON broadcast must produce nothing, which the single
        // expected line confirms.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Idle();
        assertEquals(Arrays.asList("UnitySendMessage Bluetooth OnState false"), UnityPlayer.lines);
    }

    @Test
    public void AssetsAreListedReadAndCopiedFromObbAndFromApk() throws Exception
    {
        // From the APK, the listing of data holds names relative to that folder.
        assertArrayEquals(new String[]{"a.txt"}, FileUtils.GetAssetFileList(unity, "data"));
        assertEquals("hello", new String(FileUtils.ReadAssetFileToBytes(unity, "data/a.txt"), "UTF-8"));

        File obb = new File(app.getFilesDir(), "main.obb");
        // ZipOutputStream deflates entries by default, so reading level1.txt goes through the
        // compressed path. Closing the stream writes the central directory that a ZIP reader looks
        // for.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
        {
            zip.putNextEntry(new ZipEntry("assets/levels/one/level1.txt"));
            zip.write("Level one".getBytes("UTF-8"));
            // other.txt lies outside assets/levels, so the levels listing must leave it out.
            zip.putNextEntry(new ZipEntry("other.txt"));
        }
        AndroidBridge.SetAndroidOBB(true, obb.getPath());
        // In OBB mode the listing keeps the whole path below assets/, folder included, unlike the
        // bare names the APK listing gives, and it reaches into the nested folder one.
        assertArrayEquals(new String[]{"levels/one/level1.txt"}, FileUtils.GetAssetFileList(unity, "levels"));
        assertEquals("Level one", new String(FileUtils.ReadAssetFileToBytes(unity, "levels/one/level1.txt"), "UTF-8"));
        File dst = new File(app.getFilesDir(), "unpacked");
        // The copy keeps the layout below levels, so assets/levels/one/level1.txt lands at
        // dst/one/level1.txt.
        assertTrue(FileUtils.CopyAssetFolder(unity, "levels", dst.getPath()));
        assertEquals("Level one", new String(FileUtils.ReadFileToBytes(new File(dst, "one/level1.txt")), "UTF-8"));
    }

    @Test
    public void OpenFileSendsViewIntentWithContentUri()
    {
        // The file is never created, but the view intent is expected anyway.
        File doc = new File(app.getFilesDir(), "notes.txt");
        AndroidBridge.OpenFile(doc.getPath(), "text/plain");
        Intent view = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Files under getFilesDir map to the files segment of the app's file provider authority.
        assertEquals("content://com.alnolin.education.codingexpress.fileprovider/files/notes.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
        // The viewer can read the content URI only when this grant flag is set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void ResourcesAreFoundByName()
    {
        assertEquals(R.drawable.app_icon, ViewUtils.GetResourceId(unity, "app_icon", ViewUtils.ResourceType.drawable));
        // An unknown name is expected to give 0 rather than throw.
        assertEquals(0, ViewUtils.GetResourceId(unity, "no_such_icon", ViewUtils.ResourceType.drawable));
        assertEquals("Coding Express", ViewUtils.GetString(unity, "app_name"));
    }

    @Test
    public void ScreenOrientationFollowsRotationAndNaturalOrientation()
    {
        // At rotation 0 the activity is expected to be portrait. A quarter turn keeps portrait,
        // while a half turn gives reverse portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ViewUtils.GetScreenOrientation(unity));
        shadowOf(unity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ViewUtils.GetScreenOrientation(unity));
        shadowOf(unity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ViewUtils.GetScreenOrientation(unity));
    }

    @Test
    public void RunOnUIThreadAndJoinWaitsForTheUiWork() throws Exception
    {
        final AtomicBoolean ran = new AtomicBoolean();
        final AtomicBoolean seen = new AtomicBoolean();
        Thread caller = new Thread(() ->
        {
            // The call is made from a background thread, since the main looper only runs when this
            // test thread idles it.
            ViewUtils.RunOnUIThreadAndJoin(unity, new Thread(() -> ran.set(true)));
            // seen records ran at the moment the call returns, so it is true only if the call
            // waited for the UI work.
            seen.set(ran.get());
        });
        caller.start();
        // The first join gives the caller time to post its work, and each later pass drains the
        // main looper and waits briefly. If the caller never returns, this loop never ends.
        caller.join(500);
        while (caller.isAlive())
        {
            Idle();
            caller.join(10);
        }
        assertTrue(seen.get());
    }

    private static void Idle()
    {
        // Runs every task now queued on the main looper, including any that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
