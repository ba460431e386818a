/*
 * Fills the popup shown by DialogActivity from its arguments and sends the button to an unlock or
 * a purchase on that host. The AccessControlBean argument supplies the card's title, price and
 * topic, and the session client supplies the coin name and the VIP product id. EXTRA_MODE picks
 * the layout, and any other or missing mode gives the subscription offer. Purchases go to
 * host.purchase with the billing library's product type. Coin and level unlocks call
 * UnlockTopicApi and report to host.unlocked or to its error display.
 */
package com.obvomex.ObvoMex.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean
import com.obvomex.ObvoMex.data.RestContext
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.utils.OnResultListener

/**
 * The popup of DialogActivity. By default it offers the VIP subscription (naming the card when one
 * is in its extras); EXTRA_MODE turns it into a coin, level or in-app purchase unlock of the card.
 */
open class BecomeVIPFragment : Fragment(R.layout.fragment_vip_popup) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host must be DialogActivity, since the cast throws for any other activity.
        val host = requireActivity() as DialogActivity
        val args = requireArguments()
        val bean: AccessControlBean? = args.getParcelable("access_control_bean")
        val client = AppSession.getInstance().obvoMexClient
        val title = view.findViewById<TextView>(R.id.tv_vip_title)
        val message = view.findViewById<TextView>(R.id.tv_vip_message)
        val button = view.findViewById<Button>(R.id.btn_subscribe)
        // The default message; the subscription mode keeps it and the other modes replace it.
        message.text = bean?.title
        when (args.getString(EXTRA_MODE)) {
            MODE_COINS, MODE_LEVEL -> {
                title.setText(R.string.unlock)
                // The mode is read again to pick between the two unlock texts; coins mode formats
                // the title, the coin count and the client's coin name.
                message.text = if (args.getString(EXTRA_MODE) == MODE_COINS)
                    getString(R.string.unlock_for_coins, bean?.title, bean?.coins, client?.coins_name)
                else getString(R.string.unlock_for_level, bean?.title, bean?.level)
                button.setText(R.string.unlock)
                button.setOnClickListener { unlock(host, bean?.topic) }
            }
            MODE_IN_APP -> {
                title.text = bean?.title
                message.text = bean?.productSku?.sku
                button.setText(R.string.buy)
                // A missing product id is passed as an empty string.
                button.setOnClickListener { host.purchase(bean?.androidProductId ?: "", BillingClient.ProductType.INAPP) }
            }
            else -> {
                // A subscriber sees no button, and the message stays the card title.
                button.visibility = if (args.getBoolean(EXTRA_IS_VIP)) View.GONE else View.VISIBLE
                button.setOnClickListener {
                    host.purchase(client?.subscription_controls?.vip_product_id ?: "", BillingClient.ProductType.SUBS)
                }
            }
        }
    }

    private fun unlock(host: DialogActivity, topicSlug: String?) {
        // The progress dialog stays up until the response and is dismissed on both outcomes.
        host.showProgressDialog(R.string.dialog_progress_title)
        RestContext.UnlockTopicApi(topicSlug, object : OnResultListener<Response> {
            override fun onResult(result: Response?) {
                host.dismissProgressDialog()
                // A null result counts as a failure and goes to the error display.
                if (result?.isSuccess == true) host.unlocked() else host.showResponseError(result)
            }
        })
    }

    companion object {
        /**
         * The argument key and mode values a caller puts in this fragment's arguments.
         */
        const val EXTRA_MODE = "unlock_mode"
        const val EXTRA_IS_VIP = "is_vip"
        const val MODE_COINS = "coins"
        const val MODE_LEVEL = "level"
        const val MODE_IN_APP = "in_app"
    }
}
