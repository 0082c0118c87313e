package com.nordemex.playbilling;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.nordemex.playbilling.util.Inventory;
import com.nordemex.playbilling.util.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * The same instance receives purchase updates and connection callbacks from the billing client it
 * builds.
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener {
	final boolean ForceVerboseLogging = false;

	boolean mDebugLog = false;
	String mDebugTag = "BillingHelper";

	private Activity m_hostActivity;
	private BillingClient m_billingClient;

	private boolean m_billingServiceIsStartingUp = false;
	private boolean m_billingServiceSKUDetailsLoaded = false;
	private boolean m_billingServiceIAPInitialized = false;
	private boolean m_billingServiceSupportsConsumables = false;
	private boolean m_billingServiceSupportsSubscriptions = false;

	private boolean mInAppBillingSupported = false;
	private long BillingSystemTimeoutMS = 8000;

	/**
	 * The query order is fixed: INAPP, then SUBS only when subscriptions are supported, then the
	 * listener. With querySkuDetails the order is INAPP purchases, INAPP details, SUBS purchases,
	 * SUBS details, listener. The listener gets whatever the inventory holds even if some steps
	 * failed.
	 */
	private void AdvanceRequestPurchasesState(Inventory inv, String previousSkuTypeAsked, List<String> moreSkusToQuery, QueryInventoryFinishedListener listener, boolean querySkuDetails)
	{
		logVerbose("Advance Purchase Request from Type: " + previousSkuTypeAsked);

		String nextSkuTypeAsk = null;
		if (previousSkuTypeAsked == BillingClient.SkuType.INAPP && m_billingServiceSupportsSubscriptions)
		{
			nextSkuTypeAsk = BillingClient.SkuType.SUBS;
		}

		//advance the state machine
		if (nextSkuTypeAsk != null)
		{
			RequestQueryPurchases(inv, nextSkuTypeAsk, moreSkusToQuery, listener, querySkuDetails);
		}
		else
		{
			if (listener != null)
			{
				logVerbose("Inventory query call listiner!");
				listener.onQueryInventoryFinished(inv);
			}
			logVerbose("Inventory query complete and successful.");
		}
	}

	/**
	 * Blocks the calling thread for up to BillingSystemTimeoutMS (8000 ms) while the client
	 * connects. Because the method is synchronized, a second caller waits behind the first.
	 * Returns true only if the client is ready when the wait ends.
	 */
	private synchronized boolean CheckBillingClientState()
	{
		if (m_billingClient == null)
		{
			logWarn("CheckBillingClientState  Billing Client Not Ready... NULL");
			return false;
		}

		if(m_billingClient.isReady())
		{
			//no waiting
			logVerbose("CheckBillingClientState  Billing Client IsReady!");
			return true;
		}

		switch(m_billingClient.getConnectionState())
		{
			// A CLOSED client is not reconnected here. Only the DISCONNECTED case below restarts
			// the connection.
			case BillingClient.ConnectionState.CLOSED:
				logWarn("CheckBillingClientState  Billing Client Not Ready... CLOSED!");
				return false;
			case BillingClient.ConnectionState.DISCONNECTED:
				logVerbose("CheckBillingClientState  Billing Client Not Ready... DISCONNECTED!");
				//ask the client to reconnect
				m_billingClient.startConnection(this);
				break;
			case BillingClient.ConnectionState.CONNECTED:
				logVerbose("CheckBillingClientState  Billing Client Ready... CONNECTED!");
				//Ready!
				return true;
			case BillingClient.ConnectionState.CONNECTING:
				logVerbose("CheckBillingClientState  Billing Client Ready... CONNECTING!");
				//Connecting... Should wait...
				break;
		}

		//wait for the 'connection Timeout'
		long start = System.currentTimeMillis();;
		long waitTime = 0;
		// This polls without sleeping. It stops early on ready or CLOSED. For example, if the
		// client becomes ready after about 300 ms, the log below reports about 300.
		while(!m_billingClient.isReady()
				&& m_billingClient.getConnectionState() != BillingClient.ConnectionState.CLOSED
				&& waitTime < BillingSystemTimeoutMS)
		{
			waitTime = System.currentTimeMillis() - start;
		}

		logVerbose("CheckBillingClientState  Waited for:  " + waitTime);


		return m_billingClient.isReady();
	}

	// Query purchase details from Google Play for a specific Sku type.
	// Returns true if the caller should advance the state machine itself, false if the async response will do it.
	private boolean QuerySkuDetails(final Inventory inv, final String skuType, List<String> moreSkusToQuery, QueryInventoryFinishedListener listener)
	{
		logVerbose("QuerySkuDetails from Type: " + skuType);

		if (!CheckBillingClientState())
		{
			logWarn("QuerySkuDetails  Billing Client Not Ready; ignoring call: " + skuType);
			return true;
		}
		else
		{

			// Make a list of SKUs of the type we're interested in, plus the extra ones asked for.
			ArrayList<String> skuList = new ArrayList<String> ();
			// Owned SKUs of this type come first, then the extra ones, with duplicates dropped.
			// For example, owned [a] plus extras [a, b] gives [a, b]. The same extras are sent for
			// both INAPP and SUBS.
			skuList.addAll(inv.getAllOwnedSkus(skuType));
			if (moreSkusToQuery != null)
			{
				for (String catatog: moreSkusToQuery)
				{
					if (skuList.contains(catatog) == false)
					{
						skuList.add(catatog);
					}
				}
			}

			// Returning true lets the caller advance, because no callback will come.
			if (skuList.size() == 0)
			{
				//skip an empty request
				{
					logDebug("QuerySkuDetails Product Request List Empty; ignoring call: " + skuType);
					return true;
				}
			}

			logDebug("QuerySkuDetails Request Product List of Size: " + skuList.size() + " for SKU: " + skuType);

			SkuDetailsParams sParams = SkuDetailsParams.newBuilder()
					.setSkusList(skuList)
					.setType(skuType)
					.build();

			m_billingClient.querySkuDetailsAsync(sParams, new SkuDetailsResponseListener()
					{
						@Override
						public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
						{
							logVerbose("onSkuDetailsResponse: " + skuType);

							// This is never set false, so every response code, including failures,
							// continues the chain.
							boolean advanceStateMachine = true;

							int responseCode = BillingClient.BillingResponseCode.ERROR;
							String BillingResultResponse = "UNKNOWN ERROR";
							if (result != null)
							{
								responseCode = result.getResponseCode();
								BillingResultResponse = result.getDebugMessage();
							}

							switch(responseCode)
							{
								case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
									if (skuType == BillingClient.SkuType.INAPP)
									{
										logVerbose("onSkuDetailsResponse FEATURE_NOT_SUPPORTED: INAPP are not supported:" + BillingResultResponse);
										m_billingServiceSupportsConsumables = false;
									}
									else if (skuType == BillingClient.SkuType.SUBS)
									{
										logVerbose("onSkuDetailsResponse FEATURE_NOT_SUPPORTED: SUBS are not supported:" + BillingResultResponse);
										// SUBS is the last step, so clearing this only affects
										// later inventory queries.
										m_billingServiceSupportsSubscriptions = false;
									}
									break;
								case BillingClient.BillingResponseCode.OK:
									if (skuDetailsList == null)
									{
										logError("getSkuDetails returned invalid/empty details: " + BillingResultResponse);
									}
									else
									{
										logDebug("getSkuDetails OK!");
										for (SkuDetails details: skuDetailsList)
										{
											logDebug("Got SKU details ("+ details.getSku() + "): " + details);
											inv.addSkuDetails(details);
										}
									}
									break;
								case BillingClient.BillingResponseCode.USER_CANCELED:
									logVerbose("onSkuDetailsResponse USER_CANCELED: " + responseCode + " " + BillingResultResponse);
									break;
								default: //ERROR
									logError("onSkuDetailsResponse FAILURE: " + responseCode + " " + BillingResultResponse);
									break;
							}

							if (advanceStateMachine)
							{
								AdvanceRequestPurchasesState(inv, skuType, moreSkusToQuery, listener, true);
							}

						}
					});
			return false;
		}
	}

	// Queries the inventory. This will query all owned items from the server, as well as
	// information on additional skus, if specified. This method may block while waiting for
	// the billing client to become ready.
	//
	// @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
	//     as purchase information.
	// @param moreSkusToQuery a list of SKUs of product to query information on. Ignored if null or if querySkuDetails is false.
	private void RequestQueryPurchases(final Inventory inv, final String skuType, final List<String> moreSkusToQuery, final QueryInventoryFinishedListener listener, final boolean querySkuDetails)
	{
		// A null type ends the chain without calling the listener.
		if (skuType == null)
		{
			return;
		}

		logVerbose("Query Purchase Request for Type: " + skuType);

		if (!CheckBillingClientState())
		{
			logError("Can't Request Query Purchases... Billing System Not Ready");
			// If the client is not ready, this type is skipped with no data and the chain still
			// moves on, so the listener is still reached.
			AdvanceRequestPurchasesState(inv, skuType, moreSkusToQuery, listener, querySkuDetails);
		}
		else
		{
			m_billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener()
					{
						@Override
						public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList)
						{
							boolean advanceStateMachine = true;
							if (result != null)
							{
								int responseCode = result.getResponseCode();
								String BillingResultResponse = result.getDebugMessage();
								logVerbose("onQueryPurchasesResponse: " + responseCode + " " + BillingResultResponse);

								if (responseCode != BillingClient.BillingResponseCode.OK) //ERROR
								{
									//Did not get the Purchase list, failure and move on
									logError("ERROR onQueryPurchasesResponse: " + responseCode + " " + BillingResultResponse);
								}
								else
								{
									//read our valid purchases
									validatePurchaseList(purchaseList, inv, skuType);
									// When QuerySkuDetails issues an async request it returns
									// false, and its own callback advances the chain. Advancing
									// here too would run the next step twice.
									if (querySkuDetails){
										//Keep the state machine in process.  query more looking for SKU details
										advanceStateMachine = QuerySkuDetails(inv, skuType, moreSkusToQuery, listener);
									}
								}
							}

							/** Continue the iteration unless the SKU details query will do it. */
							if (advanceStateMachine)
							{
								AdvanceRequestPurchasesState(inv, skuType, moreSkusToQuery, listener, querySkuDetails);
							}
						}
					});
		}
	}

	private OnPurchaseFinishedListener mPurchaseListener = null;

	// Public key used to verify purchase signatures
	private String mSignatureBase64 = null;

	//NOTE: publicKey for security verification
	public BillingHelper(Activity hostActivity, String base64PublicKey)
	{
		// The key is kept even when empty. Every later purchase check uses it.
		m_hostActivity = hostActivity;

		if (TextUtils.isEmpty(base64PublicKey))
		{
			logError("ERROR:  BillingHelper initialized with an empty Public Key... cannot verify purchases!");
		}

		mSignatureBase64 = base64PublicKey;

		m_billingServiceIsStartingUp = false;
		m_billingServiceSKUDetailsLoaded = false;
		m_billingServiceIAPInitialized = false;
		mInAppBillingSupported = false;
		m_billingServiceSupportsConsumables = false;
		m_billingServiceSupportsSubscriptions = false;

		logVerbose("BillingClient Build & startConnection");

		m_billingClient = BillingClient.newBuilder(m_hostActivity)
				.enablePendingPurchases()
				.setListener(this).build();
		// The connection starts right away. Its result arrives through onBillingSetupFinished, and
		// only after that does checkSetupDone allow operations.
		m_billingClient.startConnection(this);

		m_billingServiceIsStartingUp = true;
	}

	//logging functions
	public void logDebug(String msg)
	{
		if (mDebugLog || ForceVerboseLogging)
		{
			Log.d(mDebugTag, "Google Play Billing message: " + msg);
		}
	}
	public void logError(String msg)
	{
		//ALWAYS NEEDS TO WRITE
		Log.e(mDebugTag, "Google Play Billing error: " + msg);
	}
	public void logVerbose(String msg)
	{
		// Verbose messages are always written, whatever the debug flag says. Only logDebug is
		// gated.
		Log.v(mDebugTag, "Google Play Billing message: " + msg);
	}
	public void logWarn(String msg)
	{
		//ALWAYS NEEDS TO WRITE
		Log.w(mDebugTag, "Google Play Billing warning: " + msg);
	}

	private void checkNotDisposed() {
		if (m_billingClient == null) {
			throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
		}
	}

	public boolean IAPEnabled()
	{
		return  mInAppBillingSupported;
	}

	/** Returns whether subscriptions are supported. */
	public boolean subscriptionsSupported() {
		return  m_billingServiceSupportsSubscriptions;
	}


	private ArrayList<String> validatePurchaseList(List<Purchase> purchaseList, Inventory inv, String itemType)
	{
		// Returns a list of the SKUs (product keys) that correspond to the
		// purchases.

		logVerbose("validatePurchaseList for Purchase Count: " + purchaseList.size());

		ArrayList<String> skus = new ArrayList<String>();

		// Read from the items.
		for (int i = 0; i < purchaseList.size(); ++i) {

			Purchase purchaseItem = purchaseList.get(i);
			String sku = Inventory.getPurchaseSku(purchaseItem);

			// The returned list also contains SKUs whose signature check failed. Only verified
			// purchases reach the inventory.
			skus.add(sku);

			String purchaseData = purchaseItem.getOriginalJson();
			String signature = purchaseItem.getSignature();

			// Verify signature
			if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature))
			{
				// A verified signature is enough to claim that the SKU is owned:
				logDebug("Sku is owned: " + sku);

				// Let's read JSON data if we have an Inventory.
				if (inv != null)
				{
					// Read JSON data first to create the purchase
					Purchase iap = null;

					//NOTE: this can throw JSON Exception... we should not allow the crash
					try
					{
						// The purchase is rebuilt from its JSON and signature. On a JSONException
						// it is left out of the inventory rather than aborting the whole list.
						iap = new Purchase(purchaseData, signature);
					}
					catch(JSONException jex)
					{
						logError("JSONException creating new Purchase for Inventory");
					}

					// Add the purchase if it is valid:
					if(iap != null)
					{
						if (TextUtils.isEmpty(iap.getPurchaseToken()))
						{
							logWarn("BUG: empty/null token!");
							logDebug("Purchase data: " + purchaseData);
						}

						// Record ownership and token
						logDebug("Adding verified purchase to inventory... " + sku);
						// A purchase with an empty token is still added; the warning above is only
						// logged.
						inv.addPurchase(iap, itemType);
					}
				}
			}
			else
			{
				logWarn("Purchase signature verification **FAILED**. Not adding item.");
				logDebug("   Purchase data: " + purchaseData);
				logDebug("   Signature: " + signature);
			}
		}

		return skus;
	}

	public interface OnPurchaseFinishedListener {
		/**
		 * Called to notify that an in-app purchase finished. If the purchase succeeded, then
		 * a a valid "purchase" object will be available. Otherwise the purchase object will be null
		 *
		 * @param purchase null if the purchase failed, otherwise a valid purchase will exist
		 * @param verified true if the purchase signature was verified
		 */
		public void onPurchaseFinished(Purchase purchase, boolean verified);
	}
	/**
	 * Initiate the UI flow for an in-app purchase. The result will be delivered through
	 * {@link #onPurchasesUpdated} to the given listener.
	 *
	 * @param sku The SKU details of the item to purchase.
	 * @param listener The listener to notify when the purchase process finishes
	 */
	public void launchPurchaseFlow(SkuDetails sku, final OnPurchaseFinishedListener listener)
	{
		// Only one purchase listener is kept. A new flow replaces any earlier one that has not
		// finished.
		checkNotDisposed();
		checkSetupDone("purchaseFlow");

		if (!CheckBillingClientState())
		{
			logError("Can't purchase SKU (" + sku.getSku() + "). Billing System Not Ready");
			// On this path the listener is called at once and is never stored, so
			// onPurchasesUpdated will not notify it.
			if (listener != null) {
				listener.onPurchaseFinished(null, false);
			}
			return;
		}

		logDebug("Request purchase: " + sku.getSku());
		mPurchaseListener = listener;

		BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
				.setSkuDetails(sku)
				.build();

		m_billingClient.launchBillingFlow(m_hostActivity, purchaseParams);
	}

	public void checkSetupDone(String operation) {
		//we do not require the initialized SKU TYPE DETAILS for us to make IAP Purchases
		if (!m_billingServiceIAPInitialized) {
			logError("Illegal state for operation (" + operation + "): Billing Helper is not set up.");
			throw new IllegalStateException("Billing Helper is not set up. Can't perform operation: " +
			operation);
		}
		logVerbose("Beginning operation: (" + operation + ")");
	}

	// Called by the billing client when a purchase flow has finished
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList)
	{
		// The stored listener is notified at most once and then cleared. Updates that arrive with
		// no flow pending reach no one.
		if (billingResult == null)
		{
			if (mPurchaseListener != null) {
				mPurchaseListener.onPurchaseFinished(null, false);
				mPurchaseListener = null;
			}
			logError("onPurchasesUpdated: Unexpected null data in return");
			return;
		}

		boolean verified = false;
		Purchase purchaseItem = null;

		int responseCode = billingResult.getResponseCode();
		String BillingResultResponse = billingResult.getDebugMessage();

		logVerbose("onPurchasesUpdated: " + responseCode + " " + BillingResultResponse);

		switch(responseCode)
		{
			case BillingClient.BillingResponseCode.OK:
			{
				if (purchaseList == null || purchaseList.isEmpty()) {
					logError("onPurchasesUpdated: OK without any purchase");
					break;
				}
				// Only the first purchase is handled
				Purchase firstPurchase = purchaseList.get(0);

				String sku = Inventory.getPurchaseSku(firstPurchase);
				String purchaseSKUJson = firstPurchase.getOriginalJson();
				String signature = firstPurchase.getSignature();

				if (purchaseSKUJson == null || signature == null) {
					logError("BUG: either purchaseData or dataSignature is null.");
					break;
				}

				// Read JSON data first to create the purchase
				//NOTE: this can throw JSON Exception... we should not allow the crash
				try {
					purchaseItem = new Purchase(purchaseSKUJson, signature);
				}
				catch(JSONException jex)
				{
					logError("JSONException creating new Purchase for Inventory");
				}

				// Verify signature
				if(purchaseItem != null)
				{
					if(Security.verifyPurchase(mSignatureBase64, purchaseSKUJson, signature))
					{
						logDebug("Purchase signature successfully verified: " + sku);
						verified = true;
					}
					else
					{
						logWarn("Purchase signature verification **FAILED** for sku: " + sku);
						logDebug("   Purchase data: " + purchaseSKUJson);
						logDebug("   Signature: " + signature);
					}
				}
				break;
			}
			case  BillingClient.BillingResponseCode.USER_CANCELED:
				logDebug("Purchase request canceled. Response: " + BillingResultResponse);
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				logVerbose("onPurchasesUpdated: The user already owns this item.  Restoring");
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				logError("onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.tl;dr: DID YOU SIGN YOUR APP!?!?!?");
				// falls through to the generic error log
			default:
				logError("Purchase request Error / Unexpected Response: " + responseCode + "  Message: " + BillingResultResponse);
				break;

		}
		// Send purchase: Notify anyone interested that purchase is finished
		if(mPurchaseListener != null)
		{
			// On OK with a purchase the listener gets it even when verification failed, with
			// verified false. Otherwise it gets null.
			mPurchaseListener.onPurchaseFinished(purchaseItem, verified);
			mPurchaseListener = null;
		}
	}

	// Listener that's called when we finish querying  the items and subscriptions we own
	public interface QueryInventoryFinishedListener {
		/**
		 * Called to notify that an inventory query operation completed.
		 *
		 * @param inv The inventory.
		 */
		public void onQueryInventoryFinished(Inventory inv);
	}

	/**
	 * Asynchronous wrapper around inventory query. This will perform an inventory
	 * query as described in {@link #RequestQueryPurchases}, but will do so asynchronously
	 * and call back with the result.
	 *
	 * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
	 *     as purchase information.
	 * @param moreSkusToQuery a list of SKUs of product information to query. Ignored if null or if querySkuDetails is false.
	 * @param listener The listener to notify when the refresh operation completes.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkusToQuery, final QueryInventoryFinishedListener listener)
	{
		// A fresh Inventory is shared by every step of this query and handed to the listener at
		// the end.
		checkNotDisposed();
		checkSetupDone("queryInventory");

		//Preset Inventory object for all requests to check...
		final Inventory inv = new Inventory();

		RequestQueryPurchases(inv, BillingClient.SkuType.INAPP, moreSkusToQuery, listener, querySkuDetails);
	}

	/**
	 * We're being destroyed. Clean up references to avoid potential leaks.
	 */
	public void Dispose()
	{
		// After this, every public operation that calls checkNotDisposed throws
		// IllegalStateException. Support flags are left as they were.
		if(m_billingClient != null)
		{
			m_billingClient.endConnection();
		}

		m_billingClient = null;

		//dispose, reset suite
		m_billingServiceSKUDetailsLoaded = false;
		m_billingServiceIAPInitialized = false;
		mInAppBillingSupported = false;

	}

	/**
	 * Enables or disable debug logging through LogCat.
	 */
	public void enableDebugLogging(boolean enable)
	{
		checkNotDisposed();
		mDebugLog = enable;
	}

	/**
	 * Called by billing service when its started or when its locally terminated for some reason
	 * @param billingResult
	 */
	@Override
	public void onBillingSetupFinished(BillingResult billingResult)
	{
		logVerbose("onBillingSetupFinished");

		int responseCode = BillingClient.BillingResponseCode.ERROR;
		String BillingResultResponse = "UNKNOWN ERROR";
		if (billingResult != null)
		{
			responseCode = billingResult.getResponseCode();
			BillingResultResponse = billingResult.getDebugMessage();
		}

		{
			// Support flags are reset only until the first successful setup. Later reconnections,
			// such as the one started from CheckBillingClientState, keep the flags found the first
			// time.
			if (!m_billingServiceSKUDetailsLoaded)
			{
				m_billingServiceSupportsConsumables = false;
				m_billingServiceSupportsSubscriptions = false;
			}
		}

		switch(responseCode)
		{
			case BillingClient.BillingResponseCode.OK:
				logDebug("Billing service connected.");
				mInAppBillingSupported = true;

				if (!m_billingServiceSKUDetailsLoaded)
				{
					m_billingServiceSKUDetailsLoaded = true;

					synchronized (m_billingClient)
					{
						//Note: We can't perform IAPS without Consumables
						m_billingServiceSupportsConsumables = true;

						// Is subscriptions supported?
						m_billingServiceSupportsSubscriptions = (m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK);
					}

					logVerbose("Setup successful.");

					logDebug("Supports consumables: " + m_billingServiceSupportsConsumables);
					logDebug("Supports subscriptions: " + m_billingServiceSupportsSubscriptions);
				}
				 break;

			case BillingClient.BillingResponseCode.USER_CANCELED:
				logVerbose("onBillingSetupFinished: " +  responseCode + " " + BillingResultResponse);
				mInAppBillingSupported = false;

				break;

			default:
				logError("onBillingSetupFinished: " +  responseCode + " " + BillingResultResponse);
				mInAppBillingSupported = false;

				break;
		}

		//Connection made.... done starting up
		m_billingServiceIAPInitialized = true;
		m_billingServiceIsStartingUp = false;
	}

	/**
	 * Called if disconnected from the Billing service
	 */
	@Override
	public void onBillingServiceDisconnected()
	{
		// While starting up or already reconnecting, a disconnect leaves mInAppBillingSupported
		// unchanged. Otherwise billing is marked unavailable until the next OK setup.
		if (!m_billingServiceIsStartingUp && m_billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING)
		{
			logVerbose("onBillingServiceDisconnected: She's dead Jim...");

			//No longer supported...
			mInAppBillingSupported = false;
		}
		else
		{
			logVerbose("onBillingServiceDisconnected: ALREADY CONNECTING... let it goooo!");
		}
	}

	public interface OnConsumeFinishedListener {
		/**
		 * Called to notify that a consumption has finished.
		 *
		 * @param purchaseList The purchases that were (or were to be) consumed.
		 * @param billingResultMap The results of the consumption operations, by purchase token.
		 */
		public void onConsumeFinished(List<Purchase> purchaseList, HashMap<String,BillingResult> billingResultMap);
	}

	/**
	 * Purchases with an empty token are skipped and get no entry in the results. A purchase
	 * already in this call's set, by Purchase equality, is recorded with a null result and is not
	 * consumed twice. If the client is not ready, the method returns without calling the listener.
	 */
	public void consumeAsync(final List<Purchase> purchaseList, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");

		if (!CheckBillingClientState())
		{
			logError("Can't consume Items... Billing System Not Ready");
			return;
		}

		HashSet<Purchase>  consumePurchaseSet = new HashSet<Purchase>();
		final HashSet<String> pendingConsumeTokenSet = new HashSet<String>();

		//Stores running results by purchase token for the listener
		final HashMap<String, BillingResult> results = new HashMap<String, BillingResult>();

		for (Purchase purchase : purchaseList){
			String sku = Inventory.getPurchaseSku(purchase);
			final String token = purchase.getPurchaseToken();
			logVerbose("Attempting consumption of SKU (" + sku + ").");

			if (TextUtils.isEmpty(token)) {
				logWarn("Can't consume SKU (" + sku + "). No valid token.");
				continue;
			}

			if (consumePurchaseSet.contains(purchase))
			{
				logVerbose("Don't consume SKU (" + sku + "). It is already being consumed now!");
				results.put(token, null);
				continue;
			}

			consumePurchaseSet.add(purchase);
			pendingConsumeTokenSet.add(token);
		}

		// When nothing is left to consume, the listener is called at once on this thread.
		if (consumePurchaseSet.size() == 0)
		{
			if (listener != null)
			{
				logVerbose( "Consume Purchases call listener");
				listener.onConsumeFinished(purchaseList, results);
			}
			return;
		}

		for (Purchase purchase : consumePurchaseSet)
		{

			final String sku = Inventory.getPurchaseSku(purchase);
			final String token = purchase.getPurchaseToken();
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(token)
					.build();


			m_billingClient.consumeAsync(consumeParams,
					new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult result, String token)
						{
							logVerbose("onConsumeResponse");

							// This token comes from the response, not the loop variable. Entries
							// are keyed by what the client reports.
							results.put(token, result);

							if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
							{
								logDebug("Successfully consumed SKU (" + sku + ").");
							}
							else
							{
								logError("Cannot consume SKU (" + sku + ")." + result.getDebugMessage());
							}

							boolean completedLastConsumption = false;
							// Responses may arrive one by one. The listener runs once, when the
							// last pending token is removed.
							synchronized (pendingConsumeTokenSet)
							{
								pendingConsumeTokenSet.remove(token);
								if (pendingConsumeTokenSet.size() == 0)
								{
									completedLastConsumption = true;
								}
							}

							if (completedLastConsumption)
							{
								if (listener != null)
								{
									logVerbose( "Consume Purchases call listener");
									listener.onConsumeFinished(purchaseList, results);
								}
							}
						}
					});

		}
	}

	/**
	 * Acknowledges each purchase in the list.
	 */
	public void acknowledgePurchases(List<Purchase> purchaseList)
	{
		// Each purchase gets its own async request. Outcomes are only logged, and the caller is
		// never told when they finish.
		checkNotDisposed();
		checkSetupDone("acknowledgePurchases");

		if (!CheckBillingClientState())
		{
			logError("Can't Acknowledge Purchases... Billing System Not Ready");
			return;
		}

		for(int i=0; i < purchaseList.size(); ++i)
		{
			Purchase purchaseItem = purchaseList.get(i);

			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchaseItem.getPurchaseToken())
					.build();
			m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult)
				{
					if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						logVerbose("Purchase Acknowledge successful.");
					}
					else
					{
						logError("Purchase Acknowledge ERROR: " + billingResult.getDebugMessage());
					}
				}
			});
		}
	}
}
