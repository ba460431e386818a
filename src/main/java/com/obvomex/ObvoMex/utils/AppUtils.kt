/*
 * Screen helpers, plus reads of the client settings held in the AppSession singleton. Those reads
 * go through obvoMexClient, which may be null, and then fall back to the app's own primary colour
 * or to false instead of throwing.
 */
package com.obvomex.ObvoMex.utils

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.android.billingclient.api.ProductDetails
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.billing.CustomSku

object AppUtils {
    /** Makes the layout's toolbar (R.id.toolbar) the screen's action bar. */
    fun addToolBar(activity: AppCompatActivity): Toolbar? {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        // Null when the layout has no R.id.toolbar, and then the screen gets no action bar from
        // here.
        return toolbar
    }

    /** Header views sit on the header theme colour, so they are drawn in white. */
    fun changeHeaderImageViewTintColor(context: Context, imageView: ImageView?) {
        imageView?.setColorFilter(ContextCompat.getColor(context, R.color.white))
    }

    fun changeHeaderTextColorFromApi(context: Context, textView: TextView?) {
        textView?.setTextColor(ContextCompat.getColor(context, R.color.white))
    }

    /**
     * A null amount, currency or order id stays in the map as a null value.
     */
    fun getChargedDetail(amount: String?, currency: String?, paymentMode: String, orderId: String?) =
        hashMapOf<String, Any?>("Amount" to amount, "Currency" to currency, "Payment mode" to paymentMode, "Charged ID" to orderId)

    fun getItemDetail(category: String, name: String?, quantity: Int, price: String?) =
        arrayListOf(hashMapOf<String, Any?>("Category" to category, "Name" to name, "Quantity" to quantity, "Price" to price))

    /**
     * A null list gives an empty result and null entries are dropped, so three details with one
     * null yield two CustomSku holding only the product id.
     */
    fun getCustomSkuFromProductDetails(productDetails: List<ProductDetails?>?): List<CustomSku> =
        productDetails.orEmpty().filterNotNull().map { CustomSku(it.productId, "", "") }

    /** The primary colour from the client settings, or the app's own. */
    fun getObvomexPrimaryColorCms(context: Context): Int {
        val color = AppSession.getInstance().obvoMexClient?.primary_color
        // Blank covers null, empty and whitespace; a non-blank value that Color.parseColor cannot
        // read throws IllegalArgumentException.
        return if (StringUtils.isBlank(color)) ContextCompat.getColor(context, R.color.primary_color) else Color.parseColor(color)
    }

    fun isAccessToUserProfileToVip() = AppSession.getInstance().obvoMexClient?.isAccess_user_profile_to_vip == true

    fun isNewSubscriptionEnable() = AppSession.getInstance().obvoMexClient?.isNew_subscription_enable == true
}
