/*
 * Reads expansion-file contents through the platform OBB mount, where files become plain paths
 * under mountedPath. Mount state is written by an ObbStateListener callback. pendingCount counts
 * requests sent but not yet answered, so isBusy stays true in between.
 */
package com.nordemex.racerclassics;

import android.os.storage.StorageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public final class StorageObbSource extends ObbSource
{
    /**
     * Shared by all instances and by ObbStateListener; it must be set before unmount runs or any
     * state callback arrives.
     */
    public static StorageManager storageManager = null;

    public int pendingCount;
    /**
     * Passed to unmountObb, so it must be assigned before unmount is called.
     */
    public ObbStateListener listener;

    public StorageObbSource(File file, boolean patch)
    {
        super(file, patch);
    }

    @Override
    public final boolean fileExists(String filename)
    {
        if (!mounted)
        {
            return false;
        }
        // The name is appended as-is, so it needs a leading separator: mountedPath "/m" with
        // "/a.bin" gives "/m/a.bin", while "a.bin" would give "/ma.bin".
        File path = new File(mountedPath + filename);
        return path.exists();
    }

    @Override
    public final byte[] readFile(String filename)
    {
        if (!mounted)
        {
            return null;
        }

        try
        {
            File path = new File(mountedPath + filename);
            if (!path.exists())
            {
                Log.d("ClassicsJava:", "LoadFile: File " + filename + " not found in " + (patch ? "patch OBB" : "main OBB"));
                return null;
            }

            // The whole file goes into memory, read 1 KB at a time until read returns -1.
            FileInputStream input       = new FileInputStream(path);
            ByteArrayOutputStream  out  = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = 0;

            while ((count = input.read(buffer, 0, buffer.length)) != -1)
            {
                out.write(buffer, 0, count);
            }

            out.flush();
            byte[] result = out.toByteArray();

            input.close();

            return result;
        }
        catch(Exception ex)
        {
            // Any I/O failure is logged and reported as null, the same as a missing file.
            Log.d("ClassicsJava:", "Unexpected exception " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public final void unmount(boolean force)
    {
        // Incremented before the request, so isBusy is already true when unmountObb returns; the
        // listener decrements it on reply.
        pendingCount++;
        storageManager.unmountObb(file.getAbsolutePath(),force,listener);
    }

    @Override
    public final boolean isBusy()
    {
        return pendingCount != 0;
    }
}
