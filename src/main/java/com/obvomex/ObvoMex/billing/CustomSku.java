/*
 * An immutable value pairing a product id with its price text; AccessControlBean writes its three
 * fields to a parcel and rebuilds it from them.
 */
package com.obvomex.ObvoMex.billing;

/** A product id with its price amount and currency code (both as the store gives them, as text). */
public class CustomSku {
    private final String sku;
    private final String price;
    private final String price_currency_code;

    public CustomSku(String sku, String priceAmount, String priceCurrencyCode) {
        this.sku = sku;
        this.price = priceAmount;
        this.price_currency_code = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceAmount() {
        return price;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    @Override
    public String toString() {
        // Returns only the id, so string joins and logs show no price.
        return sku;
    }
}
