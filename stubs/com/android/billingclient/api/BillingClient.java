package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing client (the Play store is not part of this project). It
 * connects at once and answers on the main thread: product details come from catalogue.json
 * beside this class, and purchases from {@link #store}, which by default answers unpaid: it
 * holds no purchases and a purchase flow ends without one.
 */
public class BillingClient {
    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** The store's side of the user's purchases. */
    public static class Store {
        /** The purchases the user holds of this type. */
        public List<Purchase> purchases(String skuType) {
            return new ArrayList<>();
        }

        /** The purchase a billing flow for this product ends in, or null when none is made. */
        public Purchase purchase(SkuDetails sku) {
            return null;
        }

        public int consume(String purchaseToken) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }

        public int acknowledge(String purchaseToken) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
    }

    public static Store store = new Store();

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The Play library's build throws IllegalArgumentException without a listener or without
         * enablePendingPurchases; this one accepts both, and a null listener fails only once
         * launchBillingFlow posts its result.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Response code " + code);
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    /**
     * The connection always succeeds on the next main-loop turn, whereas the real client binds to
     * the Play service, can fail, and can later call onBillingServiceDisconnected, which this stub
     * never calls.
     */
    public void startConnection(final BillingClientStateListener listener) {
        state = ConnectionState.CONNECTING;
        main.post(() -> {
            if (state == ConnectionState.CONNECTING) {
                state = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    /**
     * Every feature answers OK here; the Play library reports FEATURE_NOT_SUPPORTED for features
     * the device lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /**
     * No call from here on checks isReady: the Play library answers SERVICE_DISCONNECTED when not
     * connected, while this stub answers anyway.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        int code = BillingResponseCode.OK;
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONArray catalogue = new JSONObject(scanner.next()).getJSONArray("products");
            for (int i = 0; i < catalogue.length(); i++) {
                SkuDetails details = new SkuDetails(catalogue.getJSONObject(i).toString());
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        } catch (Exception e) {
            Log.e("BillingClient", "Cannot read the catalogue: " + e);
            code = BillingResponseCode.ERROR;
        }
        final int response = code;
        main.post(() -> listener.onSkuDetailsResponse(result(response), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = store.purchases(skuType);
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = store.purchase(params.getSkuDetails());
        main.post(() -> {
            if (purchase == null) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        final int code = store.consume(params.getPurchaseToken());
        main.post(() -> listener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        final int code = store.acknowledge(params.getPurchaseToken());
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }
}
