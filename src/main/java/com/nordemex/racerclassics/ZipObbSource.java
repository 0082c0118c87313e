/*
 * Reads expansion-file contents straight from a zip archive held in zipFile, with no platform
 * mount. Leading slashes are stripped before lookup, so "/a/b.bin" and "a/b.bin" find the same
 * entry. Mount state is only a flag: unmount clears it, and isBusy is always false because nothing
 * is asynchronous.
 */
package com.nordemex.racerclassics;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipObbSource extends ObbSource
{
    /**
     * Must be opened and assigned before use; this class neither opens nor closes it.
     */
    public ZipFile zipFile;

    public ZipObbSource(File file, boolean patch)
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

        try
        {
            // Remove any leading slashes
            while (filename.charAt(0) == '/')
            {
                // Zip entry names carry no leading slash, so "/data/a.bin" becomes "data/a.bin".
                // An empty name, or one made only of slashes, makes charAt throw, and the catch
                // turns that into false.
                filename = filename.substring(1);
            }

            return zipFile.getEntry(filename) != null;
        }
        catch (final Exception ex)
        {}
        return false;
    }

    @Override
    public final byte[] readFile(String filename)
    {
        // Unlike fileExists, reading does not check mounted. An empty name, a null zipFile or a
        // read error is logged and yields null.
        try
        {
            // Remove any leading slashes
            while (filename.charAt(0) == '/')
            {
                filename = filename.substring(1);
            }

            ZipEntry entry = zipFile.getEntry(filename);
            if (entry == null)
            {
                Log.d("ClassicsJava::", "LoadFile: File " + filename + " not found in " + (patch ? "patch OBB" : "main OBB"));
                return null;
            }

            // The try-with-resources block closes the entry stream on every path, while the
            // ZipFile itself stays open.
            try (InputStream input = zipFile.getInputStream(entry))
            {
                ByteArrayOutputStream  out  = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int count = 0;

                while ((count = input.read(buffer, 0, buffer.length)) != -1)
                {
                    out.write(buffer, 0, count);
                }
                out.flush();

                byte[] result = out.toByteArray();
                return result;
            }

        }
        catch (final Exception ex)
        {
            Log.d("ClassicsJava::", "Unexpected exception " + ex.getMessage());
            ex.printStackTrace();
            return  null;
        }
    }

    @Override
    public final void unmount(boolean force)
    {
        // Only clears the flag; zipFile stays open, and fileExists answers false from then on.
        mounted = false;
    }

    @Override
    public final boolean isBusy()
    {
        return false;
    }
}
