/*
 * Turns platform OBB state callbacks into updates of its StorageObbSource owner. A successful or
 * already-existing mount records the mounted path, unmounting clears it, and error codes set
 * hasError. Every callback also lowers the owner's pendingCount, which is what lets isBusy settle
 * back to false.
 */
package com.nordemex.racerclassics;

import android.os.storage.OnObbStateChangeListener;
import android.util.Log;

public final class ObbStateListener extends OnObbStateChangeListener
{
    public final StorageObbSource owner;

    public ObbStateListener(StorageObbSource newStorageObbSource)
    {
        owner = newStorageObbSource;
    }

    @Override
    public final void onObbStateChange(String path, int value)
    {
        String message = "";
        switch (value)
        {
            case OnObbStateChangeListener.MOUNTED:
                message = "Mounted";
                // storageManager is a static field on StorageObbSource and must be assigned before
                // any callback arrives.
                owner.mountedPath = StorageObbSource.storageManager.getMountedObbPath(path);
                owner.mounted = true;
                break;
            case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED:
                message = "Error - already mounted";
                // An existing mount counts as success: the error flag is cleared and the
                // already-mounted path is reused.
                owner.hasError = false;
                owner.mounted = true;
                owner.mountedPath = StorageObbSource.storageManager.getMountedObbPath(path);
                break;
            case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT:
                message = "Error - could not mount";
                // Error codes set hasError but leave mounted and mountedPath as they were.
                owner.hasError = true;
                break;
            case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT:
                message = "Error - could not unmount";
                owner.hasError = true;
                break;
            case OnObbStateChangeListener.ERROR_INTERNAL:
                message = "Error - internal";
                owner.hasError = true;
                break;
            case OnObbStateChangeListener.ERROR_NOT_MOUNTED:
                message = "Error - not mounted";
                owner.hasError = true;
                break;
            case OnObbStateChangeListener.ERROR_PERMISSION_DENIED:
                message = "Error - permission denied";
                owner.hasError = true;
                break;
            case OnObbStateChangeListener.UNMOUNTED:
                message = "Unmounted";
                owner.mountedPath = null;
                owner.mounted = false;
                break;
        }
        // Runs for every value, including ones no case matches, so each callback cancels one
        // increment made before a request, such as the one in StorageObbSource.unmount.
        owner.pendingCount--;
        Log.d("ClassicsJava:", "onObbStateChange: " + path + " - " + message);
    }
}
