package com.nordemex.playbilling.util;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds purchases, product details and purchase types, each keyed by SKU. addPurchase and
 * erasePurchase change the purchase and type maps together.
 */
public class Inventory {

	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	Map<String, String> mTypeMap = new HashMap<String, String>();

	/**
	 * Throws IndexOutOfBoundsException unless the purchase carries exactly one SKU. That single
	 * SKU is the key every map here uses for the purchase.
	 */
	public static String getPurchaseSku(Purchase purchase) {
		ArrayList<String> skus = purchase.getSkus();
		if (skus.size() != 1)
		{
			throw new IndexOutOfBoundsException("Purchases should always have only 1 SKU!");
		}
		return skus.get(0);
	}

	public void addPurchase(Purchase purchase, String typeSku) {
		String sku = getPurchaseSku(purchase);
		mPurchaseMap.put(sku, purchase);
		mTypeMap.put(sku, typeSku);
	}
	
	public void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}
	
	/**
	 * Only the purchase and its type are dropped, and any product details stay. An SKU that is not
	 * held is ignored.
	 */
	public void erasePurchase(String sku) {
		if (mPurchaseMap.containsKey(sku)) {
			mPurchaseMap.remove(sku);
		}
		if (mTypeMap.containsKey(sku)) {
			mTypeMap.remove(sku);
		}
	}
	
	/** Returns an owned sku in this inventory that contains the given name, or null if there is none.
	 *
	 * @param partialSku
	 * @return the matching sku in the inventory
	 */
	public String findMatchingSku(String partialSku) {
		
	    // Returns the first match in HashMap iteration order, which is unspecified, so with
	    // several matches any one may come back. An empty partialSku matches any owned SKU.
	    Iterator<String> it = mPurchaseMap.keySet().iterator();
	    while (it.hasNext()) {
	        String sku = it.next();
			if (sku.contains(partialSku))
				return sku;
	    }
    	return null;
	}

	/**
	 * @return all the owned skus
	 */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public List<String> getAllOwnedSkus(String typeSku) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			String psku = getPurchaseSku(p);
			if (getSkuType(psku).equals(typeSku))
				result.add(psku);
		}
		return result;
	}

	/**
	 * @return all the purchases
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public int getNumPurchases(){
		return mPurchaseMap.size();
	}
	public int getNumSkus(){
		return mSkuMap.size();
	}
	public Purchase getPurchase(String sku) {
		return hasPurchase(sku) ? mPurchaseMap.get(sku) : null;
	}
	
	/**
	 * The index follows HashMap iteration order, so it only means something while the map is
	 * unchanged. A negative index, or one at or past the size, returns null.
	 */
	public Purchase getPurchaseAtIndex(int i) {
		if(i < mPurchaseMap.size())
		{
		    int count = 0;
		    Iterator<String> it = mPurchaseMap.keySet().iterator();
		    while (it.hasNext()) {
		        String sku = it.next();
				if(count == i){
					return mPurchaseMap.get(sku);
				}
				count ++;
		    }
		}
		return null;
	}
	/**
	 * Same indexing rule as getPurchaseAtIndex, applied to the details map.
	 */
	public SkuDetails getSkuAtIndex(int i) {
		if(i  < mSkuMap.size())
		{
		    int count = 0;
		    Iterator<String> it = mSkuMap.keySet().iterator();
		    while (it.hasNext()) {
		        String sku = it.next();
				if(count == i){
					return mSkuMap.get(sku);
				}
				count ++;
			}
		}
		return null;
	}	
	public SkuDetails getSkuDetails(String sku) {
		return hasDetails(sku) ? mSkuMap.get(sku) : null;
	}

	public String getSkuType(String sku) {
		return hasType(sku) ? mTypeMap.get(sku) : null;
	}

	/**
	 * Returns whether there is details about the given product.
	 * @param sku The in-app product id.
	 * @return true if details for the product are stored.
	 */
	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	/**
	 * Returns whether a purchase of the given product exists in the inventory.
	 *
	 * @param sku The in-app product id.
	 * @return true if the product has been purchased.
	 */
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public boolean hasType(String sku) {
		return mTypeMap.containsKey(sku);
	}
}
