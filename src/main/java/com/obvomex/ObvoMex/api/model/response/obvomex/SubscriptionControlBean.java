/*
 * Subscription settings that Gson fills, nested in ObvoMexClient and named after the answer's
 * keys.
 */
package com.obvomex.ObvoMex.api.model.response.obvomex;

/** The client's VIP subscription settings. */
public class SubscriptionControlBean {
    private boolean fixed_price_enabled;
    /**
     * Kept as the raw text the server sends; nothing here parses it.
     */
    private String fixed_price_start_date;
    private String vip_product_id;

    public boolean isFixed_price_enabled() {
        return fixed_price_enabled;
    }

    public String getFixed_price_start_date() {
        return fixed_price_start_date;
    }

    public String getVip_product_id() {
        return vip_product_id;
    }
}
