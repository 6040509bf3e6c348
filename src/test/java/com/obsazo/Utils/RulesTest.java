/*
 * Each test builds what it needs itself, since this class has no @Before: an activity to receive
 * the permission request, and an asset mode set by hand.
 */
package com.obsazo.Utils;

import android.Manifest;
import android.content.pm.PackageManager;

import com.alnolin.education.codingexpress.UnityPlayerNativeActivity;
import com.obsazo.Utils.Callbacks.GenericCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on: how permission results are matched, how a folder copy reports a
 * failed entry, and what a media duration gives for a source it can't load.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Test
    public void PermissionResultIgnoresUnknownCodeAndFailsOnOneDenial()
    {
        UnityPlayerNativeActivity unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        final List<Boolean> results = new ArrayList<>();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Only the Boolean form is overridden. Any other result form would fall to
        // GenericCallback's empty bodies and leave results unchanged.
        MiscUtils.RequestPermission(unity, asked, new GenericCallback()
        {
            @Override
            public void callBack(Boolean result)
            {
                results.add(result);
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(unity).getLastRequestedPermission();
        int[] oneDenied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // A request code one off from the real one must be ignored, with no callback at all, not
        // even false.
        MiscUtils.DidReceivePermissionResult(request.requestCode + 1, asked, oneDenied);
        assertTrue(results.isEmpty());
        // With the matching code, one denial among two results gives a single false.
        MiscUtils.DidReceivePermissionResult(request.requestCode, asked, oneDenied);
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void CopyAssetFolderCopiesEachEntryAndReportsAFailedOne() throws Exception
    {
        UnityPlayerNativeActivity unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Forces APK asset mode, because nothing else in this class sets it.
        FileUtils.isOBB = false;
        File dst = new File(unity.getFilesDir(), "copy");
        // Copying data into copy must give copy/a.txt with the asset's contents.
        assertTrue(FileUtils.CopyAssetFolder(unity, "data", dst.getPath()));
        assertEquals("hello", new String(FileUtils.ReadFileToBytes(new File(dst, "a.txt")), "UTF-8"));

        // A destination under a plain file can't be created, so the one entry fails.
        assertFalse(FileUtils.CopyAssetFolder(unity, "data", new File(dst, "a.txt").getPath() + "/sub"));
    }

    @Test
    public void DurationOfUnknownSourceTypeIsZero()
    {
        // An Integer source that the method can't load is expected to give 0 rather than throw.
        assertEquals(0, FileUtils.GetDurationOfMediaFile(RuntimeEnvironment.getApplication(), Integer.valueOf(5)));
    }
}
