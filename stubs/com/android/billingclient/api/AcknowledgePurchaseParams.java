package com.android.billingclient.api;

/** Part of the billing stand-in: the token of the purchase to acknowledge. */
public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike the Play library, build does not reject an unset purchase token.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
