/*
 * Drives the game's store manager through product requests, purchases, restores and consumes, and
 * reads each outcome back as the result string the game polls. Before each test the game is
 * started, billing must be enabled, and three product ids are registered. Tests that need a paying
 * user put a PaidStore into the static BillingClient.store. They then rebuild the helper with the
 * public half of a freshly generated RSA pair, so the signatures PaidStore makes will verify. The
 * @After method puts a plain Store back so the swap does not reach later tests.
 */
package com.nordemex.racerclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.nordemex.playbilling.BillingHelper;
import com.nordemex.playbilling.util.Security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** In-app purchases through GooglePlayAppStoreManager and BillingHelper. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String GOLD = "com.nordemex.csrclassics.gold_small";
    private static final String UNLOCK = "com.nordemex.csrclassics.unlock_all";

    private ClassicsPlayerActivity activity;
    private GooglePlayAppStoreManager store;
    /**
     * Generated anew before every test; PaidStore signs with the private half, and useTestKey
     * hands the public half to BillingHelper in the same Base64 form.
     */
    private KeyPair keys;

    /** A store where the user pays: purchases are signed with the test's private key. */
    private class PaidStore extends BillingClient.Store {
        /**
         * Returned for INAPP queries, so a signed purchase added here is what restores and later
         * product requests find as owned.
         */
        final List<Purchase> owned = new ArrayList<>();
        /**
         * When set, signed appends a space to the JSON before signing but keeps the unspaced JSON
         * in the Purchase, so signature and data no longer match.
         */
        boolean signWrongly;

        /**
         * Builds purchase JSON with token "token-<sku>", state 0, not acknowledged and payload
         * "p", then signs it with SHA1withRSA. The signature is Base64-encoded without line
         * breaks; the "p" is what results show as payload: 'p'.
         */
        Purchase signed(String sku) throws Exception {
            String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku
                    + "\",\"purchaseState\":0,\"acknowledged\":false,\"developerPayload\":\"p\"}";
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update((signWrongly ? json + " " : json).getBytes("UTF-8"));
            return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        }

        @Override
        public List<Purchase> purchases(String skuType) {
            // Subscriptions and any other type get a new empty list.
            return skuType.equals(BillingClient.SkuType.INAPP) ? owned : new ArrayList<>();
        }

        @Override
        public Purchase purchase(SkuDetails sku) {
            // purchase cannot declare the checked exceptions that signed throws, so a signing
            // failure becomes an AssertionError that fails the test.
            try {
                return signed(sku.getSku());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public int consume(String purchaseToken) {
            // Both consume and acknowledge report OK for any token.
            return BillingClient.BillingResponseCode.OK;
        }

        @Override
        public int acknowledge(String purchaseToken) {
            return BillingClient.BillingResponseCode.OK;
        }
    }

    @Before
    public void startGame() throws Exception {
        activity = Game.start();
        store = activity.mGooglePlayAppStoreManager;
        Game.waitFor(store::IAPEnabled);
        store.AddProductId(GOLD, true);
        store.AddProductId(UNLOCK, false);
        // The third id is expected to come back without details: productDetailsAreRequested finds
        // a null title at index 2.
        store.AddProductId("com.nordemex.csrclassics.not_sold", true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @After
    public void unpaidAgain() {
        BillingClient.store = new BillingClient.Store();
    }

    private void requestProducts() {
        // initCSFunctions(1) runs before the request; productDetailsAreRequested then finds the
        // response callback logged as Call(1).
        activity.initCSFunctions(1);
        store.StartProductRequest();
        Game.waitFor(store::GotProductData);
    }

    /** What the game reads back for the next result, which it then releases. */
    private String nextResult() {
        // Polls until a result is present, then reads it again for the return value before
        // releasing it.
        Game.waitFor(() -> store.GetTransactionResult() != null);
        String result = store.GetTransactionResult();
        store.ReleaseTransactionResult();
        return result;
    }

    private void useTestKey() {
        // Replaces the manager's helper with one that checks against the test key, then waits
        // until that new helper reports billing enabled.
        store.mHelper = new BillingHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        Game.waitFor(store.mHelper::IAPEnabled);
    }

    @Test
    public void productDetailsAreRequested() {
        requestProducts();
        assertEquals(3, store.GetProductCount());
        // The gold title keeps a trailing space as the store gives it. The price comes both
        // formatted ("$0.99") and bare ("0.99"), and index 3, past the three registered ids, also
        // gives a null title.
        assertEquals("Small Gold Pack ", store.GetProductTitle(0));
        assertEquals("A small pile of gold", store.GetProductDescription(0));
        assertEquals("$0.99", store.GetFullProductPrice(0));
        assertEquals("0.99", store.GetProductPrice(0));
        assertEquals("USD", store.GetProductCurrencyCode(0));
        assertEquals("Unlock All Cars", store.GetProductTitle(1));
        assertNull(store.GetProductTitle(2));
        assertNull(store.GetProductTitle(3));
        assertTrue(Game.logs("CSCaller").contains("Call(1) GooglePlayAppStoreManager:FireOnRecievedProductDataResponse"));
    }

    @Test
    public void unpaidPurchaseRestoreAndConsumeFail() throws Exception {
        requestProducts();
        store.Purchase(GOLD);
        assertEquals("0 :0 :CANCELLED :-1", nextResult());

        store.AddPurchaseToRestore(UNLOCK);
        store.RestorePurchases();
        assertEquals("0 :0 :RESTORE FAILED DONT OWN ANY PRODUCT :-1", nextResult());

        List<Purchase> notOwned = new ArrayList<>();
        // A purchase built by PaidStore but never bought from the default store: consuming it only
        // logs "Cannot consume SKU" and leaves no transaction result.
        notOwned.add(new PaidStore().signed(GOLD));
        store.mHelper.consumeAsync(notOwned, store.mConsumeFinishedListener);
        Game.waitFor(() -> Game.logs("BillingHelper").stream().anyMatch(m -> m.contains("Cannot consume SKU")));
        assertNull(store.GetTransactionResult());
    }

    @Test
    public void purchaseAnsweredOkWithoutPurchasesEndsCancelled() {
        requestProducts();
        store.Purchase(GOLD);
        // Simulates the billing library answering OK with a null purchase list; BillingResult is
        // built through its constructor by reflection, and the game still ends the purchase as
        // CANCELLED.
        store.mHelper.onPurchasesUpdated(ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK), ClassParameter.from(String.class, "")), null);
        assertEquals("0 :0 :CANCELLED :-1", nextResult());
    }

    @Test
    public void paidPurchasesAreDeliveredRestoredAndConsumed() throws Exception {
        PaidStore paid = new PaidStore();
        BillingClient.store = paid;
        useTestKey();
        requestProducts();

        store.Purchase(GOLD);
        // A purchase result starts with 1 and a restore result with 2; both carry the SKU and the
        // payload 'p' from signed.
        assertEquals("1 :0 :" + GOLD + ":1 :0 payload: 'p'", nextResult());
        store.Purchase(UNLOCK);
        // The receipt's signed data and signature are exposed once the purchase lands, and they
        // must verify against the test key.
        Game.waitFor(() -> store.GetRecieptSignature() != null);
        assertTrue(Security.verifyPurchase(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP),
                store.GetRecieptSignedData(), store.GetRecieptSignature()));
        assertEquals("1 :0 :" + UNLOCK + ":1 :0 payload: 'p'", nextResult());

        // Ownership is added only now, so the restore has exactly this UNLOCK purchase to find.
        paid.owned.add(paid.signed(UNLOCK));
        store.AddPurchaseToRestore(UNLOCK);
        store.RestorePurchases();
        assertEquals("2 :0 :" + UNLOCK + ":1 :0 payload: 'p'", nextResult());

        // An owned consumable found by the product request is consumed and delivered.
        paid.owned.add(paid.signed(GOLD));
        requestProducts();
        assertEquals("1 :0 :" + GOLD + ":1 :0 payload: 'p'", nextResult());
    }

    @Test
    public void purchaseWithABadSignatureIsRefused() throws Exception {
        PaidStore paid = new PaidStore();
        // Every signature fails against its JSON, so the purchase comes back CANCELLED, and the
        // restore finds nothing even though UNLOCK is in owned.
        paid.signWrongly = true;
        BillingClient.store = paid;
        useTestKey();
        requestProducts();
        store.Purchase(UNLOCK);
        assertEquals("0 :0 :CANCELLED :-1", nextResult());

        paid.owned.add(paid.signed(UNLOCK));
        store.AddPurchaseToRestore(UNLOCK);
        store.RestorePurchases();
        assertEquals("0 :0 :RESTORE FAILED DONT OWN ANY PRODUCT :-1", nextResult());
    }

    @Test
    public void signatureCheckAcceptsOnlyTheKeysSignature() throws Exception {
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Purchase good = new PaidStore().signed(GOLD);
        assertTrue(Security.verifyPurchase(key, good.getOriginalJson(), good.getSignature()));
        assertFalse(Security.verifyPurchase("", good.getOriginalJson(), good.getSignature()));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", good.getOriginalJson(), good.getSignature()));
        assertFalse(Security.verifyPurchase(key, good.getOriginalJson().replace("p\"", "q\""), good.getSignature()));
        assertFalse(Security.verifyPurchase(key, good.getOriginalJson(), ""));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        assertFalse(Security.verifyPurchase(otherKey, good.getOriginalJson(), good.getSignature()));
    }
}
