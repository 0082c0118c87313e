/*
 * Wraps the Amazon in-app purchasing API. The constructor registers an AmazonPurchaseObserver,
 * which is handed this instance. The manager collects SKUs for product data requests and starts
 * user-ID, purchase and restore requests. Responses arrive asynchronously through that observer.
 * Callers drain purchaseResults in arrival order by checking HasPurchaseResult before each
 * GetPurchaseResult.
 */
package com.nordemex.csrclassics;

import android.content.Context;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AmazonAppStoreManager {

    public static final String TAG = "ClassicsJava::";
    
    public static class AmazonPurchaseResult {
    	public String userId = "";
    	public String sku = "";
    	public String purchaseToken = "";
    	public String transactionId = "";
    	public boolean isSuccessful = false;    	
    	public boolean validRequestId = false;
        public int isSandboxMode = -1;
    	public boolean isRestored = false;
    }

    private AmazonPurchaseObserver purchaseObserver;

    ArrayList purchaseResults = new ArrayList();
    HashSet requestIds = new HashSet();

    String productToRestore;

    ArrayList products = new ArrayList();

    CSFunction onRecievedUserIdSuccess;
    CSFunction onRecievedUserIdFailed;
    CSFunction onRecievedProductDataResponse;

    // IAP
    private HashSet productCodes = new HashSet();
    int isSandboxMode = -1;

    public AmazonAppStoreManager(Context activityContext) {
        purchaseObserver = new AmazonPurchaseObserver(this, activityContext);
        // Registering at construction puts the observer in place before any request method below
        // can be called.
        PurchasingManager.registerObserver(purchaseObserver);
    }

    // IAP
    public void AddProduct(String sku) {
        productCodes.add(sku);
    }

    public void ClearProducts() {
        productCodes.clear();
    }

    public void StartProductRequest() {
        PurchasingManager.initiateItemDataRequest(productCodes);
    }

    public ArrayList GetProducts() {
        return products;
    }

    // User ID
    public void RequestUserId() {
        PurchasingManager.initiateGetUserIdRequest();
    }

    public void SetUserIdReceivedCallbacks(int successCallback, int failureCallback) {
        onRecievedUserIdSuccess = new CSFunction(successCallback);
        onRecievedUserIdFailed = new CSFunction(failureCallback);
    }

    // Purchases
    public void MakePurchase(String sku) {
        // The request id returned by the API is kept in requestIds, a set, so each outstanding id
        // is held once.
        requestIds.add(PurchasingManager.initiatePurchaseRequest(sku));
    }

    public void RestorePurchase(String sku) {
        // Only one SKU is remembered for restoring, so a second call overwrites the first.
        // Offset.BEGINNING asks for purchase updates from the start of the history.
        productToRestore = sku;
        requestIds.add(PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING));
    }

    public AmazonPurchaseResult GetPurchaseResult() {
        // Removes and returns the oldest result. On an empty list this throws
        // IndexOutOfBoundsException, so call HasPurchaseResult first.
        return (AmazonPurchaseResult) purchaseResults.remove(0);
    }

    public boolean HasPurchaseResult() {
        return purchaseResults.size() > 0;
    }

    // Product Response
    public void SetOnReceivedProductDataCallback(int function) {
        onRecievedProductDataResponse = new CSFunction(function);
    }

	static String cleanupAmazonString(String string)
	{
		// Null becomes an empty string and newlines are removed, so "ab\ncd" yields "abcd".
		if (string == null)
			return "";
		return string.replace("\n", "");
	}

    // Private Helpers
    final Receipt GetReceiptForSku(Set ReceiptSet, String restoreSku) {
        // A linear search returns the first receipt whose SKU equals restoreSku. It returns null
        // when none matches or the set is empty.
        Iterator setIterator = ReceiptSet.iterator();
        while (setIterator.hasNext()) {
            Receipt r = (Receipt) setIterator.next();
            if (r.getSku().equals(restoreSku))
                return r;
        }
        return null;
    }
}
