/*
 * Stand-in for the Play expansion-file library's ZipResourceFile, which no registry serves, with
 * only the members this app calls. It reads the ZIP's central directory itself, so that it can
 * hand out a descriptor (file, data offset, length) for entries stored uncompressed.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

public class ZipResourceFile
{
    public static final class ZipEntryRO
    {
        public final File mFile;
        public final String mFileName;
        public final int mMethod;
        public final long mOffset;
        public final long mCompressedLength;

        ZipEntryRO(File file, String fileName, int method, long offset, long compressedLength)
        {
            mFile = file;
            mFileName = fileName;
            mMethod = method;
            mOffset = offset;
            mCompressedLength = compressedLength;
        }
    }

    private final List<ZipEntryRO> entries = new ArrayList<>();

    public ZipResourceFile(String zipFileName) throws IOException
    {
        File file = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            // The end-of-central-directory record is the last 22 bytes plus a comment of at most 64K.
            long end = -1;
            for (long pos = raf.length() - 22; pos >= Math.max(0, raf.length() - 22 - 65535) && end < 0; pos--)
            {
                raf.seek(pos);
                if (Integer.reverseBytes(raf.readInt()) == 0x06054b50)
                {
                    end = pos;
                }
            }
            if (end < 0)
            {
                throw new IOException("Not a ZIP file: " + zipFileName);
            }
            int count = U16(raf, end + 10);
            long pos = U32(raf, end + 16);
            for (int i = 0; i < count; i++)
            {
                if (U32(raf, pos) != 0x02014b50)
                {
                    throw new IOException("Bad central directory in " + zipFileName);
                }
                int method = U16(raf, pos + 10);
                long compressed = U32(raf, pos + 20);
                int nameLength = U16(raf, pos + 28);
                int next = 46 + nameLength + U16(raf, pos + 30) + U16(raf, pos + 32);
                long local = U32(raf, pos + 42);
                byte[] name = new byte[nameLength];
                raf.seek(pos + 46);
                raf.readFully(name);
                long data = local + 30 + U16(raf, local + 26) + U16(raf, local + 28);
                entries.add(new ZipEntryRO(file, new String(name, StandardCharsets.UTF_8), method, data, compressed));
                pos += next;
            }
        }
    }

    private static int U16(RandomAccessFile raf, long pos) throws IOException
    {
        raf.seek(pos);
        return Short.reverseBytes(raf.readShort()) & 0xffff;
    }

    private static long U32(RandomAccessFile raf, long pos) throws IOException
    {
        raf.seek(pos);
        return Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
    }

    public ZipEntryRO[] getAllEntries()
    {
        return entries.toArray(new ZipEntryRO[entries.size()]);
    }

    /**
     * Scans in central-directory order and returns the first entry with that exact name, so with
     * duplicate names the first one wins in this stub. The library keeps its entries in a hash map
     * by name, where a later entry replaces an earlier one.
     */
    private ZipEntryRO Find(String assetPath)
    {
        for (ZipEntryRO entry : entries)
        {
            if (entry.mFileName.equals(assetPath))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns null when no entry has that path.
     */
    public InputStream getInputStream(String assetPath) throws IOException
    {
        ZipEntryRO entry = Find(assetPath);
        if (entry == null)
        {
            return null;
        }
        byte[] bytes = new byte[(int) entry.mCompressedLength];
        try (RandomAccessFile raf = new RandomAccessFile(entry.mFile, "r"))
        {
            raf.seek(entry.mOffset);
            raf.readFully(bytes);
        }
        InputStream in = new ByteArrayInputStream(bytes);
        return entry.mMethod == ZipEntry.STORED ? in : new InflaterInputStream(in, new Inflater(true));
    }

    /**
     * Returns null when no entry has that path or the entry is compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
    {
        ZipEntryRO entry = Find(assetPath);
        if (entry == null || entry.mMethod != ZipEntry.STORED)
        {
            return null;
        }
        try
        {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mCompressedLength);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
