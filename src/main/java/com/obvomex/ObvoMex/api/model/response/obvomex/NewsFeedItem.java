/*
 * The card model of a premium topic, filled by Gson, reached through TopicSettings.card and copied
 * by AccessControlBean.from.
 */
package com.obvomex.ObvoMex.api.model.response.obvomex;

import com.obvomex.ObvoMex.billing.CustomSku;

/** The card of a premium topic: how it is unlocked and, for a store product, its SKU. */
public class NewsFeedItem {
    private String topic;
    private String title;
    private int unlockType;
    private String productId;
    private int coins;
    private int level;
    private boolean restrictedByAgeOrGender;
    private boolean purchased;
    /**
     * Marked transient, so Gson neither reads nor writes it; it stays null until setSku attaches
     * the store's product details.
     */
    private transient CustomSku sku;

    public String getTopic() {
        return topic;
    }

    public String getTitle() {
        return title;
    }

    public int getUnlockType() {
        return unlockType;
    }

    public String getProductId() {
        return productId;
    }

    public int getCoins() {
        return coins;
    }

    public int getLevel() {
        return level;
    }

    public boolean isRestrictedByAgeOrGender() {
        return restrictedByAgeOrGender;
    }

    public boolean getPurchased() {
        return purchased;
    }

    /**
     * Can be set after parsing, unlike the other fields, which Gson fills only from the answer.
     */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public CustomSku getSku() {
        return sku;
    }

    public void setSku(CustomSku sku) {
        this.sku = sku;
    }
}
