package com.nordemex.racerclassics;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.ZipFile;

/**
 * Mounts an expansion file either directly as a zip archive or through StorageManager, and reports
 * the mounted path.
 */
public class ObbExpansion {
    public ClassicsPlayerActivity activity;
    public File obbFile;
    public File secondaryFile;
    public ObbSource storageMount;
    public ObbSource zipMount;

    /**
     * Builds a path under Android/obb on shared external storage; name is appended as is, with no
     * separator added or checked.
     */
    public static String obbPath(String name) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + name;
    }

    /**
     * Returns obbFile's path only when storageMount has been set; zip mounts do not count, and in
     * every other case the result is null.
     */
    public final String getMountedPath() {
        if (this.storageMount != null) {
            File file = this.obbFile;
            Log.d("ClassicsJava::", "Returning " + file.getAbsolutePath());
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * An empty key is treated like no key. Returns null only when the file is missing; otherwise a
     * source is always returned, and its hasError flag must be checked.
     */
    public final ObbSource mount(File file, boolean patch, String key) {
        boolean isZipFile;
        if (key != null && key.length() == 0) {
            key = null;
        }
        if (!file.exists()) {
            Log.e("ClassicsJava::", "Not mounting:" + file.getAbsolutePath() + " doesn't exist");
            return null;
        }
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            // Only the first four bytes decide the format; a file shorter than that throws here
            // and is mounted through StorageManager instead.
            randomAccessFile.seek(0L);
            // readInt is big-endian, so the bytes 50 4B 03 04 read as 0x504B0304 and are swapped
            // back to 0x04034B50, the zip local header signature LOCSIG.
            int readInt = randomAccessFile.readInt();
            randomAccessFile.close();
            // The zip local file header signature is stored little-endian
            isZipFile = ((readInt & 0xff) << 24) + ((0xff00 & readInt) << 8) + ((0xff0000 & readInt) >>> 8)
                    + (readInt >>> 24 & 0xff) == ZipFile.LOCSIG;
        } catch (Exception e) {
            Log.d("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
            isZipFile = false;
        }
        if (isZipFile) {
            Log.d("ClassicsJava::", "Mounting " + file.getAbsolutePath() + " as zip file");
            // A failed open leaves zipFile null and sets hasError instead of throwing, so the caller
            // still gets an object.
            ZipObbSource zipObbSource = new ZipObbSource(file, patch);
            zipObbSource.zipFile = null;
            try {
                ZipFile zipFile = zipObbSource.zipFile = new ZipFile(file);
                zipObbSource.mounted = true;
                Log.d("ClassicsJava::", "Zip mounted, " + zipFile.size() + " entries");
            } catch (Exception e) {
                Log.d("ClassicsJava::", "Unexpected exception " + e.getMessage());
                e.printStackTrace();
                zipObbSource.hasError = true;
            }
            return zipObbSource;
        }
        Log.d("ClassicsJava::", "Mounting " + file.getAbsolutePath() + " via StorageManager");
        StorageObbSource storageObbSource = new StorageObbSource(file, patch);
        storageObbSource.pendingCount = 0;
        // The StorageManager lives in a static field, shared by every StorageObbSource.
        StorageObbSource.storageManager = (StorageManager) this.activity.getSystemService(Context.STORAGE_SERVICE);
        ObbStateListener listener = storageObbSource.listener = new ObbStateListener(storageObbSource);
        if (key != null) {
            Log.d("ClassicsJava:", "Mounting OBB: " + file.getAbsolutePath() + " with key");
        } else {
            Log.d("ClassicsJava:", "Mounting OBB: " + file.getAbsolutePath() + " with NO KEY!");
        }
        storageObbSource.pendingCount++;
        storageObbSource.hasError = false;
        // mountObb is asynchronous and its outcome arrives later at the listener, so the returned
        // source is not mounted yet.
        StorageObbSource.storageManager.mountObb(file.getAbsolutePath(), key, listener);
        return storageObbSource;
    }
}
