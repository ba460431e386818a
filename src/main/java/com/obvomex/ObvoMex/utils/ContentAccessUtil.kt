/*
 * Routes the three unlock flows to one popup: openCard packs the access-control bean, which may be
 * null, and a mode string into extras and shows BecomeVIPFragment inside DialogActivity, dimmed
 * and closable. addToUnlockContent instead writes into the shared InAppItemsBean purchasedItems
 * map, keyed by product id.
 */
package com.obvomex.ObvoMex.utils

import android.content.Context
import android.os.Bundle
import com.obvomex.ObvoMex.InAppItemsBean
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean
import com.obvomex.ObvoMex.billing.CustomSku
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.fragment.BecomeVIPFragment

/** The unlock flows of a premium card; each opens the card's popup for result. */
object ContentAccessUtil {
    fun unlockCoinCard(context: Context, bean: AccessControlBean?) = openCard(context, bean, BecomeVIPFragment.MODE_COINS)

    fun unlockUserLevelCard(context: Context, bean: AccessControlBean?) = openCard(context, bean, BecomeVIPFragment.MODE_LEVEL)

    fun openVipPopUpForInAppPurchase(context: Context, bean: AccessControlBean?) =
        openCard(context, bean, BecomeVIPFragment.MODE_IN_APP)

    /** Records a bought product, so the card that sells it counts as purchased. */
    fun addToUnlockContent(productId: String, bean: AccessControlBean?) {
        // A second purchase of the same id replaces the entry; without a bean the stored CustomSku
        // carries only the id.
        InAppItemsBean.getInstance().purchasedItems[productId] = bean?.productSku ?: CustomSku(productId, "", "")
    }

    private fun openCard(context: Context, bean: AccessControlBean?, mode: String) {
        val extras = Bundle()
        extras.putParcelable("access_control_bean", bean)
        extras.putString(BecomeVIPFragment.EXTRA_MODE, mode)
        DialogActivity.Builder(context).fragmentClass(BecomeVIPFragment::class.java)
            .dimBackground(true).withExtras(extras).enableCloseButton(true).show()
    }
}
