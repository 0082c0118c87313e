/*
 * Plain record of one store product: the id and consumable flag given at registration, plus
 * listing text, prices and SkuDetails.
 */
package com.nordemex.racerclassics;

import com.android.billingclient.api.SkuDetails;

public final class ProductInfo
{
    public String productId;
    public boolean consumable;
    public String currencyCode;
    public String description;
    public String title;
    public String price;
    public SkuDetails skuDetails;
    /**
     * Millionths of the currency unit; GetProductPrice divides by 1,000,000.
     */
    public long priceMicros;
}
