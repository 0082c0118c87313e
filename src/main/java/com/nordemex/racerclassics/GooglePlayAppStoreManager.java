/*
 * Tracks in-app products and purchase outcomes for Google Play on top of BillingHelper. Callers
 * register products with AddProductId, then StartProductRequest and RestorePurchases post tasks to
 * the UI thread that run inventory queries, whose listeners report back into this object. Purchase
 * launches the billing flow for a product whose SkuDetails are set. Completed and restored
 * purchases and restore failures become QueuedTransaction entries, which callers read through the
 * Get* methods and remove one at a time with ReleaseTransactionResult.
 */
package com.nordemex.racerclassics;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.nordemex.csr_config.CSRConfig;
import com.nordemex.playbilling.BillingHelper;
import com.nordemex.playbilling.util.Inventory;

import java.util.ArrayList;

public class GooglePlayAppStoreManager
{
    private String mAppName = "";
    private Activity mActivity;
    private boolean mInAppBillingSupported = false;

    private static final String PBTAG = "ClassicsJava::GooglePlayAppStoreManager";
    private static final int RC_REQUEST = 10001;

    /**
     * Null after Dispose; IAPEnabled and StartProductRequest dereference it, so neither may run
     * after Dispose.
     */
    BillingHelper mHelper;
    /**
     * Set by StartProductRequest; while it is true, further product requests and RestorePurchases
     * calls are ignored.
     */
    boolean mProductRequestInProgress = false;

    /**
     * Ids queued by AddPurchaseToRestore; the restore listener checks each one against the
     * inventory and then clears the list.
     */
    ArrayList<String> mProductsToRestore = new ArrayList<>();
    ArrayList<ProductInfo> mProducts = new ArrayList<>();

    /**
     * Reported by GotProductData; ClearProducts resets it to false.
     */
    boolean mGotProductData = false;

    /**
     * Kept in first-in first-out order: the Get* accessors read index 0 and
     * ReleaseTransactionResult removes it.
     */
    private ArrayList<QueuedTransaction> mQueuedTransactions = new ArrayList<>();
    /**
     * Each listener holds this manager and reports into it; the two inventory listeners differ
     * only in which query they answer.
     */
    BillingHelper.QueryInventoryFinishedListener mGotInventoryListener = new InventoryQueryListener(this);
    BillingHelper.OnPurchaseFinishedListener mPurchaseFinishedListener = new PurchaseFinishedListener(this);
    BillingHelper.OnConsumeFinishedListener mConsumeFinishedListener = new GooglePlayConsumeListener(this);
    BillingHelper.QueryInventoryFinishedListener  mRestoredPurchaseListener = new GooglePlayRestoreListener(this);

    final void SetupCompletedPurchase(Purchase purchase)
    {
        // The leading field is 1 here, 2 in SetupRestoredPurchase and 0 for restore failures. For
        // example, SKU "gold" with payload "p" gives "1 :0 :gold:1 :0 payload: 'p'".
        String result = "1 :0 :" + Inventory.getPurchaseSku(purchase) + ":1 :0 payload: '" + purchase.getDeveloperPayload() + "'";
        Log.d(PBTAG, "SetupCompletedPurchase Result: " + result);
        // The signature and original JSON travel with the result, so the caller reads all three
        // for the same entry.
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();
        QueueTransactionResult(result, signature, signedData);
    }

    final void SetupRestoredPurchase(Purchase purchase)
    {
        String result = "2 :0 :" + Inventory.getPurchaseSku(purchase) + ":1 :0 payload: '" + purchase.getDeveloperPayload() + "'";
        Log.d(PBTAG, "SetupRestoredPurchase Result: " + result);
        String signature = purchase.getSignature();
        String signedData = purchase.getOriginalJson();
        QueueTransactionResult(result, signature, signedData);
    }

    /**
     * Appends at the tail, so entries are read and released in arrival order.
     */
    final void QueueTransactionResult(String result, String signature, String signedData)
    {
        QueuedTransaction transaction = new QueuedTransaction();
        transaction.transactionResult = result;
        transaction.signature = signature;
        transaction.signedData = signedData;
        mQueuedTransactions.add(transaction);
    }

    /**
     * Returns null for an id never passed to AddProductId, and also while that entry's skuDetails
     * is still unset.
     */
    private SkuDetails GetProductSkuDetails(String product_id)
    {
        for (int i = 0; i < mProducts.size(); ++i)
        {
            ProductInfo product_info = mProducts.get(i);
            if (product_info.productId.equals(product_id))
            {
                return product_info.skuDetails;
            }
        }
        Log.e(PBTAG, "Product with id: " + product_id + " does not exist!");
        return null;
    }

    /**
     * Unknown ids count as not consumable; with duplicate ids the first registered entry wins.
     */
    final boolean IsProductConsumable(String product_id)
    {
        for (int i = 0; i < mProducts.size(); ++i)
        {
            ProductInfo product_info = mProducts.get(i);
            if (product_info.productId.equals(product_id))
            {
                return product_info.consumable;
            }
        }
        Log.e(PBTAG, "Product with id: " + product_id + " does not exist!");
        return false;
    }

    // Constructor
    public GooglePlayAppStoreManager(Activity activity, String app_name)
    {
        mAppName = app_name;
        mActivity = activity;

        // The config is loaded first so that getValue can find the key; the value stored under it
        // is passed to BillingHelper as its key string.
        CSRConfig.loadKeyValuePairs(activity);
        String base64EncodedPublicKey = CSRConfig.getValue('P','K','E','Y');

        Log.d (PBTAG, "Creating Google Play Billing helper.");
        mHelper = new BillingHelper(activity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
    }

    /**
     * Sets only the id and the consumable flag; the price, title and SkuDetails fields stay null
     * or 0 until assigned. Duplicate ids are not rejected.
     */
    public void AddProductId(String productID, boolean consumable)
    {
        ProductInfo product_info = new ProductInfo();
        product_info.productId = productID;
        product_info.consumable = consumable;
        mProducts.add(product_info);
    }

    public void AddPurchaseToRestore(String product_id)
    {
        Log.d (PBTAG, "appStoreManagerAddPurchaseToRestore() id: " + product_id);
        mProductsToRestore.add(product_id);
    }

    /**
     * Drops product data only; queued transactions and pending restore ids are kept.
     */
    public void ClearProducts()
    {
        mGotProductData = false;
        mProducts.clear();
    }

    /**
     * Exceptions from the helper are logged and swallowed; mHelper is nulled either way, so a
     * second Dispose does nothing.
     */
    public void Dispose()
    {
        Log.d (PBTAG, "Destroying helper.");
        if (mHelper != null)
        {
            try
            {
                mHelper.Dispose();
            }
            catch (Exception ex)
            {
                Log.d (PBTAG, "Exception: " + ex.getMessage());
                ex.printStackTrace();
            }
            mHelper = null;
        }
    }

    public String GetFullProductPrice(int i)
    {
        // Each index-based getter logs and returns null for an index at or past GetProductCount.
        if (i < mProducts.size())
        {
            return mProducts.get(i).price;
        }
        Log.e(PBTAG, "Product with index: " + Integer.toString(i) + " does not exist!");
        return null;
    }

    public int GetProductCount()
    {
        return mProducts.size();
    }

    public String GetProductCurrencyCode(int i)
    {
        if (i < mProducts.size())
        {
            return mProducts.get(i).currencyCode;
        }
        Log.e(PBTAG, "Product with index: " + Integer.toString(i) + " does not exist!");
        return null;
    }

    public String GetProductDescription(int i)
    {
        if (i < mProducts.size())
        {
            return mProducts.get(i).description;
        }
        Log.e(PBTAG, "Product with index: " + Integer.toString(i) + " does not exist!");
        return null;
    }

    public String GetProductIdentifier(int i)
    {
        if (i < mProducts.size())
        {
            return mProducts.get(i).productId;
        }
        Log.e(PBTAG, "Product with index: " + Integer.toString(i) + " does not exist!");
        return null;
    }

    public String GetProductPrice(int i)
    {
        if (i < mProducts.size())
        {
            try
            {
                // priceMicros is in millionths of the currency unit, so 1990000 becomes 1.99f and
                // formats as "1.99".
                long micros = mProducts.get(i).priceMicros;

                float cents = (float)micros / 1000000.0f;

                float cents_rounded = cents;

                // String.format uses the default locale, so the decimal separator may be a comma,
                // as in "1,99".
                String str_price = String.format("%.2f", cents_rounded);

                return str_price;
            }
            catch (Exception ex)
            {
                Log.d (PBTAG, "Exception: " + ex.getMessage());
            }
            return null;
        }
        Log.e(PBTAG, "Product with index: " + Integer.toString(i) + " does not exist!");
        return null;
    }

    public String GetProductTitle(int i)
    {
        if (i < mProducts.size())
        {
            return mProducts.get(i).title;
        }
        Log.e(PBTAG, "Product with index: " + Integer.toString(i) + " does not exist!");
        return null;
    }

    /**
     * Null on an empty queue; otherwise the head entry's signature, which is empty for queued
     * restore failures.
     */
    public String GetRecieptSignature()
    {
        if (mQueuedTransactions.size() == 0)
        {
            return null;
        }
        return mQueuedTransactions.get(0).signature;
    }

    public String GetRecieptSignedData()
    {
        if (mQueuedTransactions.size() == 0)
        {
            return null;
        }
        return mQueuedTransactions.get(0).signedData;
    }

    /**
     * A non-null value means an entry is waiting; the three getters describe that same head entry
     * until ReleaseTransactionResult is called.
     */
    public String GetTransactionResult()
    {
        if (mQueuedTransactions.size() == 0)
        {
            return null;
        }
        return mQueuedTransactions.get(0).transactionResult;
    }

    public boolean GotProductData()
    {
        boolean result = mGotProductData;
        return result;
    }

    public boolean IAPEnabled()
    {
        boolean result = mHelper.IAPEnabled();
        return result;
    }

    /**
     * Does nothing when no SkuDetails are found; the outcome arrives later through
     * mPurchaseFinishedListener.
     */
    public void Purchase(final String product_id)
    {
        Log.d (PBTAG, "appStoreManagerPurchase() id: " + product_id);
        {
            SkuDetails skuDetails = GetProductSkuDetails(product_id);
            if (skuDetails != null)
            {
                mHelper.launchPurchaseFlow(skuDetails, mPurchaseFinishedListener);
            }
        }
    }

    /**
     * Call only after GetTransactionResult returned non-null, because remove(0) on an empty list
     * throws IndexOutOfBoundsException.
     */
    public void ReleaseTransactionResult()
    {
        mQueuedTransactions.remove(0);
    }

    /**
     * The query runs on the UI thread through RestorePurchasesTask, and its answer goes to
     * mRestoredPurchaseListener.
     */
    public void RestorePurchases()
    {
        if (!mProductRequestInProgress)
        {
            Log.d (PBTAG, "appStoreManagerRestorePurchases()");
            Runnable r = new RestorePurchasesTask(this);
            mActivity.runOnUiThread(r);
        }
    }

    public void StartProductRequest()
    {
        if (!IAPEnabled())
        {
            return;
        }

        if (mProductRequestInProgress)
        {
            return;
        }

        // Every registered id is sent, in registration order, so the query covers exactly the
        // products in mProducts.
        ArrayList<String> additionalSkuList = new ArrayList<>();
        // we'll be adding an array of products ids here
        for (int i = 0; i < mProducts.size(); ++i)
        {
            additionalSkuList.add(mProducts.get(i).productId);
        }

        Log.d(PBTAG, "StartProductRequest...");
        // The flag is set before the task is posted, so a second call made before the task runs is
        // rejected.
        mProductRequestInProgress = true;

        Runnable r = new ProductRequestTask(this, additionalSkuList);
        mActivity.runOnUiThread(r);
    }
}
