/*
 * Copies the unlock details of a premium card out of a NewsFeedItem and carries them between
 * screens as a Parcelable. Instances come only from from() or from the parcel CREATOR, because the
 * constructor is private. writeToParcel and createFromParcel must write and read the same fields
 * in the same order, or every later field is read misaligned.
 */
package com.obvomex.ObvoMex.api.model.response.obvomex;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvomex.ObvoMex.billing.CustomSku;

/** What an unlock flow needs of a card, made to travel in a Bundle. */
public class AccessControlBean implements Parcelable {
    private String title;
    private String topic;
    private String androidProductId;
    private int coins;
    private int level;
    private CustomSku productSku;

    private AccessControlBean() {
    }

    public static AccessControlBean from(NewsFeedItem item) {
        // A missing card gives a null bean instead of throwing, so callers must check the result.
        if (item == null) {
            return null;
        }
        AccessControlBean bean = new AccessControlBean();
        bean.title = item.getTitle();
        bean.topic = item.getTopic();
        bean.androidProductId = item.getProductId();
        bean.coins = item.getCoins();
        bean.level = item.getLevel();
        // The SKU is copied as it is; it stays null until setSku has been called on the item.
        bean.productSku = item.getSku();
        return bean;
    }

    public String getTitle() {
        return title;
    }

    public String getTopic() {
        return topic;
    }

    public String getAndroidProductId() {
        return androidProductId;
    }

    public int getCoins() {
        return coins;
    }

    public int getLevel() {
        return level;
    }

    public CustomSku getProductSku() {
        return productSku;
    }

    public void setProductSku(CustomSku productSku) {
        this.productSku = productSku;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(topic);
        out.writeString(androidProductId);
        out.writeInt(coins);
        out.writeInt(level);
        // A 0/1 flag goes first so the reader knows whether the three SKU strings follow; a bean
        // without a SKU writes only the flag.
        out.writeInt(productSku == null ? 0 : 1);
        if (productSku != null) {
            out.writeString(productSku.getSku());
            out.writeString(productSku.getPriceAmount());
            out.writeString(productSku.getPrice_currency_code());
        }
    }

    public static final Creator<AccessControlBean> CREATOR = new Creator<AccessControlBean>() {
        @Override
        public AccessControlBean createFromParcel(Parcel in) {
            AccessControlBean bean = new AccessControlBean();
            bean.title = in.readString();
            bean.topic = in.readString();
            bean.androidProductId = in.readString();
            bean.coins = in.readInt();
            bean.level = in.readInt();
            // Reads the SKU strings in the order they were written (id, price amount, currency
            // code), which is also the order of the CustomSku constructor's parameters.
            if (in.readInt() == 1) {
                bean.productSku = new CustomSku(in.readString(), in.readString(), in.readString());
            }
            return bean;
        }

        @Override
        public AccessControlBean[] newArray(int size) {
            return new AccessControlBean[size];
        }
    };
}
