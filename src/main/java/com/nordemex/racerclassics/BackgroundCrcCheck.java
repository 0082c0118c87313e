/*
 * Computes the CRC-32 of a file on whatever thread runs it and reports the value to a Unity game
 * object as a decimal string. With throttling on it sleeps between chunks to spread the disk reads
 * over time. A missing file is reported instead, and a read error or interruption ends the process
 * with status 1.
 */
package com.nordemex.racerclassics;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class BackgroundCrcCheck implements Runnable {
    public final String path;
    public final boolean throttle;
    public final String gameObject;

    public BackgroundCrcCheck(final String path, final String gameObject, final boolean throttle) {
        this.path = path;
        this.throttle = throttle;
        this.gameObject = gameObject;
    }

    public final void run() {
        final File file = new File(this.path);
        try {
            final CheckedInputStream checksum = new CheckedInputStream(new FileInputStream(file), new CRC32());
            final byte[] buf = new byte[10240];
            try {
                while (true) {
                    // The bytes are discarded, because reading through CheckedInputStream is what
                    // feeds the CRC. With throttle on and full 10240-byte reads, a 1 MiB file
                    // takes 103 reads, so about 2.6 s of sleep; the final -1 read breaks before
                    // sleeping.
                    final int n = checksum.read(buf, 0, buf.length);
                    if (n < 0) break;
                    if (throttle) {
                        Thread.currentThread();
                        Thread.sleep(25L);
                    }
                }
                checksum.close();
                Log.d("ClassicsJava::", "CSRCrcCalculator.onFileCrcComputed " + checksum.getChecksum().getValue());
                UnityPlayer.UnitySendMessage("AndroidBackgroundCRCCheck", "OnCrcResult", String.valueOf(checksum.getChecksum().getValue()));
            } catch (final IOException ex) {
                ex.printStackTrace();
                System.exit(1);
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
                System.exit(1);
            }
        } catch (final FileNotFoundException ex) {
            Log.d("ClassicsJava::", "CSRCrcCalculator.onFileNotFound");
            // The gameObject field is sent only here, as the message argument, not as the
            // receiving object.
            UnityPlayer.UnitySendMessage("AndroidBackgroundCRCCheck", "OnFileNotFound", this.gameObject);
        }
    }
}
