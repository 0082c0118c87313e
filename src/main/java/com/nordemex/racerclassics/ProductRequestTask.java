package com.nordemex.racerclassics;

import java.util.ArrayList;

/**
 * Posted to the UI thread by StartProductRequest; skus is the id list copied there.
 */
public final class ProductRequestTask implements Runnable
{
    public final ArrayList skus;
    public final GooglePlayAppStoreManager manager;

    public ProductRequestTask(GooglePlayAppStoreManager newGooglePlayAppStoreManager, ArrayList newArrayList)
    {
        manager = newGooglePlayAppStoreManager;
        skus = newArrayList;
    }

    @Override
    public final void run()
    {
        // Query the inventory. We're only asking for information for those products we support
        manager.mHelper.queryInventoryAsync(true, skus, manager.mGotInventoryListener);
    }
}
