/*
 * Abstract base for an expansion-file source. Subclasses implement file lookup, reading,
 * unmounting and the busy check, while the public fields hold the backing file, the patch flag,
 * the mount state and any error.
 */
package com.nordemex.racerclassics;

import java.io.File;

public abstract class ObbSource
{
    public abstract boolean fileExists(String filename);
    public abstract byte[] readFile(String filename);
    public abstract void unmount(boolean flag);
    public abstract boolean isBusy();

    public boolean hasError = false;
    public boolean mounted = false;
    public String  mountedPath = null;

    public final File file;
    /**
     * Chooses the "patch OBB" or "main OBB" label in the not-found log messages.
     */
    public final boolean patch;

    public ObbSource(File file, boolean patch)
    {
        this.file = file;
        this.patch = patch;
    }
}
