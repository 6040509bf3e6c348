/*
 * Reads, lists and copies packaged assets either through the APK's AssetManager or, when isOBB is
 * set, from the "assets/" folder inside the expansion ZIP at dataPath. It also has helpers for raw
 * stream copying, reading whole files into byte arrays, measuring media duration and opening a
 * file in another app. The two static fields are shared state that the asset methods check on each
 * call, so they must be set before any of those methods runs, and each OBB call opens the ZIP
 * afresh. Asset paths are relative to "assets/", e.g. "sounds/click.ogg". Most failures are
 * printed and turned into null, empty or false results instead of being thrown.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
    /**
     * Selects the expansion-ZIP branch in the asset methods; false uses the APK's AssetManager.
     */
    public static boolean isOBB;
    /**
     * File path of the expansion ZIP; it is read only when isOBB is true.
     */
    public static String dataPath;

    /**
     * Returns an empty array when listing fails. The two branches return different shapes.
     * AssetManager.list gives only the names of direct children. The OBB branch gives every entry
     * inside the folder at any depth, as its path with the leading "assets/" removed.
     */
    public static String[] GetAssetFileList(Activity activity, String path)
    {
        if (isOBB)
        {
            List<String> fileNames = new ArrayList<String>();
            try
            {
                ZipResourceFile expansionFile = new ZipResourceFile(dataPath);
                ZipResourceFile.ZipEntryRO[] fileArray = expansionFile.getAllEntries();
                String prefix = "assets/" + path + (path.isEmpty() || path.endsWith("/") ? "" : "/");

                //Get Filenames from fileArray
                for (int i = 0; i < fileArray.length; i++)
                {
                    //Add filename if it lies inside the requested assets folder
                    if (fileArray[i].mFileName.startsWith(prefix))
                    {
                        fileNames.add(fileArray[i].mFileName.substring("assets/".length()));
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return fileNames.toArray(new String[fileNames.size()]);
        }
        else
        {
            String[] fileNames = new String[0];
                try
                {
                    fileNames = activity.getAssets().list(path);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            return fileNames;
        }
    }

    /**
     * Returns null if the asset can't be opened. AssetManager.openFd only works on assets stored
     * uncompressed in the APK.
     */
    public static AssetFileDescriptor GetAssetFileDescriptor(Activity activity, String path)
    {
        AssetFileDescriptor assetFd = null;

        try
        {
            if (isOBB)
            {
                ZipResourceFile expansionFile = new ZipResourceFile(dataPath);
                assetFd = expansionFile.getAssetFileDescriptor("assets/" + path);
            }
            else
            {
                assetFd = activity.getAssets().openFd(path);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return assetFd;
    }

    /**
     * Returns an access stream to read the contents of an asset file, whether it's stored locally or in an OBB ZIP file.
     *
     * @param activity The activity that called this method.
     * @param path Path to the asset file.
     * @return An input stream with an access link to the asset
     */
    public static InputStream GetInputStreamFromAssets(Activity activity, String path)
    {
        // Stays null, and null is returned, when opening throws IOException, so callers receive no
        // exception.
        InputStream assetInputStream = null;

        try
        {
            if (isOBB)
            {
                ZipResourceFile expansionFile = new ZipResourceFile(dataPath);
                assetInputStream = expansionFile.getInputStream("assets/" + path);
            }
            else
            {
                assetInputStream = activity.getAssets().open(path);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return assetInputStream;
    }

    /**
     * Copies an asset folder to dst, creating directories as needed: from the APK it walks each
     * subfolder in turn, while the OBB list already holds every entry under path, so each entry
     * goes straight to its place under dst. It returns true only if every copy succeeded; a failed
     * entry clears the result, but the loop still continues with the rest.
     */
    public static boolean CopyAssetFolder(Activity activity, String path, String dst)
    {
        boolean res = true;
        try
        {
            String[] content = GetAssetFileList(activity, path);

            File dstFile = new File(dst);
            dstFile.mkdirs();

            for(String entry : content)
            {
                //If entry contains "." at least one time its a file else its a folder
                if (isOBB)
                {
                    // Example: path "robots" and entry "robots/sub/blue.txt" copy that asset to
                    // dst+"/sub/blue.txt".
                    File entryFile = new File(dst, entry.substring(path.length()));
                    if (entry.contains("."))
                    {
                        entryFile.getParentFile().mkdirs();
                        res &= CopyAsset(activity, entry, entryFile.getPath());
                    }
                    else
                    {
                        entryFile.mkdirs();
                    }
                }
                else if (entry.contains("."))
                {
                    // &= keeps res false once any entry fails. Example: path "data" and entry
                    // "a.txt" copy asset "data/a.txt" to dst+"/a.txt".
                    res &= CopyAsset(activity, path+"/"+entry, dst+"/"+entry);
                }
                else
                {
                    res &= CopyAssetFolder(activity, path + "/" + entry, dst + "/" + entry);
                }
            }
        }
        catch (Exception e)
        {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Copies one asset to the file dst, creating it or overwriting it. It returns false on any
     * exception, including a NullPointerException when the asset could not be opened and the
     * stream is null.
     */
    public static boolean CopyAsset(Activity activity, String path, String dst)
    {
        boolean res = false;
        try (InputStream in = GetInputStreamFromAssets(activity, path))
        {
            File dstFile = new File(dst);
            dstFile.createNewFile();
            try (OutputStream out = new FileOutputStream(dst))
            {
                CopyFile(in, out);
                out.flush();
            }
            res = true;
        }
        catch (Exception e)
        {
            res = false;
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Opens both files as streams, passes them to the stream overload and closes them.
     */
    public static void CopyFile(String src, String dst) throws IOException
    {
        try (InputStream in = new FileInputStream(new File(src)); OutputStream out = new FileOutputStream(new File(dst)))
        {
            CopyFile(in, out);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It neither flushes nor closes either
     * stream, so the caller owns both.
     */
    public static void CopyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Allocates an array of the file's length (cast to int) and fills it with a single read call.
     * On FileNotFoundException or IOException the array is returned as allocated; a missing file
     * has length 0, so it gives an empty array.
     */
    public static byte[] ReadFileToBytes(File file)
    {
        byte[] bytes = new byte[(int)file.length()];
        try
        {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));

            buf.read(bytes, 0, bytes.length);
            buf.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bytes;
    }

    public static byte[] ReadAssetFileToBytes(Activity activity, String path)
    {
        try (InputStream is = GetInputStreamFromAssets(activity, path))
        {
            return GetBytesFromInputStream(is);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drains the stream into memory in chunks of 65535 bytes until end of stream, and returns null
     * if reading throws. The stream is not closed here.
     */
    public static byte[] GetBytesFromInputStream(InputStream is)
    {
        try
        {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024*64-1;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = is.read(buffer)) != -1)
            {
                byteBuffer.write(buffer, 0, len);
            }
            byteBuffer.flush();
            return byteBuffer.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the duration in milliseconds as reported by MediaPlayer.getDuration, or 0 if loading
     * or preparing fails. loadFrom must be exactly an AssetFileDescriptor, a String path or URI,
     * or a File. The class test uses ==, so subclasses and other types set no data source; prepare
     * then throws and 0 is returned.
     */
    public static long GetDurationOfMediaFile(Context context, Object loadFrom)
    {
        int duration = 0;
        MediaPlayer player = new MediaPlayer();
        try
        {
            if (loadFrom.getClass() == AssetFileDescriptor.class)
            {
                AssetFileDescriptor assetFileDescriptor = (AssetFileDescriptor) loadFrom;
                player.setDataSource(
                        assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                // The descriptor is closed once it has been handed to the player, so a caller must
                // not use it afterwards.
                assetFileDescriptor.close();
            }
            else if (loadFrom.getClass() == String.class)
            {
                player.setDataSource((String) loadFrom);
            }
            else if (loadFrom.getClass() == File.class)
            {
                player.setDataSource(((File) loadFrom).getAbsolutePath());
            }
            // prepare is synchronous, so this call blocks while the media is loaded.
            player.prepare();
            duration = player.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs in every case, so the player's native resources are freed even when loading
            // failed.
            player.release();
        }
        return duration;
    }

    public static void OpenFile(String path, String mimeType, Activity activity)
    {
        File file = new File(path);

        Uri uri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
        }
        else
        {
            uri = Uri.fromFile(file);
        }

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        // Lets the receiving app open the content URI. startActivity throws
        // ActivityNotFoundException if no app handles the MIME type.
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.setDataAndType(uri, mimeType);
        activity.startActivity(openIntent);
    }
}
