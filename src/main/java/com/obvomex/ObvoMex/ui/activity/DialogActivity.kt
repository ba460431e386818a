/*
 * Hosts one fragment chosen by class name and acts as its billing listener. The Builder writes the
 * fragment name, the dim and close flags and any extras into the intent; onCreate reads them back,
 * and the fragment receives the whole extras bundle as its arguments, those flags included. A
 * purchase started through purchase() answers through this listener, and onPurchase ends the
 * screen with RESULT_UNLOCKED.
 */
package com.obvomex.ObvoMex.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.billing.BillingStateListener
import com.obvomex.ObvoMex.billing.CustomSku
import com.obvomex.ObvoMex.ui.fragment.BecomeVIPFragment
import com.obvomex.ObvoMex.ui.fragment.NewVipPopupFragment
import com.obvomex.ObvoMex.utils.AppUtils

/**
 * A dialog-style screen hosting one fragment with the extras it was given. An unlock or a purchase
 * made in it answers RESULT_UNLOCKED to the screen that opened it.
 */
class DialogActivity : BaseActivity(), BillingStateListener {
    /**
     * The instance's hash code keys its listener in Billing; addListener, purchase and
     * removeListener must all use this same value.
     */
    private val billingManagerRequestToken = hashCode()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)
        // Dimming is off unless the caller asked for it, because the flag defaults to false.
        if (!intent.getBooleanExtra(EXTRA_DIM, false)) window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val closeButton = findViewById<View>(R.id.iv_close)
        closeButton.visibility = if (intent.getBooleanExtra(EXTRA_CLOSE, false)) View.VISIBLE else View.GONE
        closeButton.setOnClickListener { finish() }
        billing.addListener(billingManagerRequestToken, this)
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding another here would stack a second one.
        if (savedInstanceState == null) {
            // Throws when no fragment class was set, so Builder.fragmentClass or vipPopUpType must
            // be called before show.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, intent.getStringExtra(EXTRA_FRAGMENT)!!)
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(R.id.dialog_container, fragment).commit()
        }
    }

    /** Buys a store product; the store answers through this screen's listener calls. */
    fun purchase(productId: String, purchaseType: String) =
        billing.getProductDetails(billingManagerRequestToken, productId, purchaseType)

    fun unlocked() {
        setResult(RESULT_UNLOCKED)
        finish()
    }

    override fun onDestroy() {
        // Removed here so billing answers that arrive after destruction find no listener.
        billing.removeListener(billingManagerRequestToken)
        super.onDestroy()
    }

    override fun onPurchase(purchase: Purchase?) = unlocked()

    /**
     * The error code is not shown; every purchase failure gets the same message.
     */
    override fun onPurchaseError(error: Int) = showWarningDialog(getString(R.string.inapp_purchase_product_error))

    override fun onReady() {}

    override fun onPurchaseConsumeError(error: Int) {}

    override fun onPurchaseConsumed(purchase: Purchase?) {}

    override fun onGetPurchases(purchasedItems: HashMap<String, CustomSku>?) {}

    override fun onSkuDetails(skuDetailsList: List<SkuDetails>?) {}

    override fun onProductDetails(productDetails: List<ProductDetails>?) {}

    class Builder(private val context: Context) {
        private val intent = Intent(context, DialogActivity::class.java)

        /** The VIP popup: the new one while new subscriptions are on. */
        fun vipPopUpType(isVip: Boolean): Builder {
            // Stored under BecomeVIPFragment's key whichever fragment is picked.
            intent.putExtra(BecomeVIPFragment.EXTRA_IS_VIP, isVip)
            return fragmentClass(if (AppUtils.isNewSubscriptionEnable()) NewVipPopupFragment::class.java else BecomeVIPFragment::class.java)
        }

        fun fragmentClass(fragmentClass: Class<out Fragment>) = apply { intent.putExtra(EXTRA_FRAGMENT, fragmentClass.name) }

        fun dimBackground(dim: Boolean) = apply { intent.putExtra(EXTRA_DIM, dim) }

        fun withExtras(extras: Bundle) = apply { intent.putExtras(extras) }

        fun enableCloseButton(enable: Boolean) = apply { intent.putExtra(EXTRA_CLOSE, enable) }

        fun show() {
            // Only an Activity can receive RESULT_UNLOCKED, under request code 50; from any other
            // context the screen opens with no way to return a result.
            if (context is Activity) context.startActivityForResult(intent, REQUEST_CODE) else context.startActivity(intent)
        }
    }

    companion object {
        const val RESULT_UNLOCKED = 5
        private const val REQUEST_CODE = 50
        private const val EXTRA_FRAGMENT = "dialog_fragment"
        private const val EXTRA_DIM = "dialog_dim"
        private const val EXTRA_CLOSE = "dialog_close"
    }
}
