/*
 * Covers the unlock flows of premium topics, each under its own slug: coins, level, vip, inapp and
 * fixed-price. A tap on a locked thread records a DialogActivity start. The tests build that popup
 * from the intent, press its subscribe button and feed its result back to the list through
 * returnToList. The product purchases tried here end with the inapp_purchase_product_error dialog;
 * the only completed purchase is one recorded through StoreStandIn.
 */
package com.obvomex.ObvoMex

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.StoreStandIn
import com.obvomex.ObvoMex.ui.activity.DialogActivity
import com.obvomex.ObvoMex.ui.fragment.NewVipPopupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PremiumTopicTest : BoardTestBase() {

    /** Taps a thread of the topic (the first, by bob) and gives what the tap started, if anything. */
    private fun tapThread(slug: String, position: Int = 0): Intent? {
        val list = openTopic(slug)
        list.findViewById<RecyclerView>(R.id.rv_threads).clickRow(position)
        // Null when the tap started nothing, as for a guest or for a first tap that only fetches
        // data.
        return shadowOf(list).nextStartedActivity
    }

    /** Opens the popup the tap started and presses its button. */
    private fun pressPopupButton(popupIntent: Intent): DialogActivity {
        // Built from the recorded intent, because Robolectric does not launch started activities.
        val popup = Robolectric.buildActivity(DialogActivity::class.java, popupIntent).setup().get()
        settle()
        popup.findViewById<View>(R.id.btn_subscribe).performClick()
        settle()
        return popup
    }

    @Test
    fun aCoinUnlockOpensTheTopicWhenTheCoinsSuffice() {
        val popupIntent = tapThread("coins")!!
        val popup = pressPopupButton(popupIntent)
        assertEquals(DialogActivity.RESULT_UNLOCKED, shadowOf(popup).resultCode)
        // After the unlock the server holds a balance of 50 and has stored the unlock for the
        // user.
        assertEquals(50, server.coins("alice"))
        assertTrue(server.unlocked("alice", "coins"))
        // The popup's own result code is passed back with no data intent, as onActivityResult
        // would get it.
        returnToList(popupIntent, shadowOf(popup).resultCode, null)
        val list = listController.get()
        assertEquals(true, list.topicSettings?.unlocked)
        assertEquals(View.VISIBLE, list.findViewById<ImageView>(R.id.iv_topic_lock).visibility)
    }

    @Test
    fun aCoinUnlockWithTooFewCoinsSaysSo() {
        signIn("bob")
        // The second user taps position 1 instead of the default first thread.
        val popup = pressPopupButton(tapThread("coins", 1)!!)
        assertFalse(popup.isFinishing)
        // The message quotes the cost and the balance; the server still holds 10 afterwards, so
        // nothing was charged.
        assertEquals("You need 50 Gems; you have 10", dialogMessage())
        assertEquals(10, server.coins("bob"))
    }

    @Test
    fun aLevelUnlockOpensTheTopic() {
        val popup = pressPopupButton(tapThread("level")!!)
        assertEquals(DialogActivity.RESULT_UNLOCKED, shadowOf(popup).resultCode)
        assertTrue(server.unlocked("alice", "level"))
    }

    @Test
    fun theVipPopupsSubscriptionEndsUnpaid() {
        val popupIntent = tapThread("vip")!!
        val popup = pressPopupButton(popupIntent)
        // single() also asserts there is exactly one fragment, and it must be the
        // NewVipPopupFragment subclass.
        assertTrue(popup.supportFragmentManager.fragments.single() is NewVipPopupFragment)
        assertEquals(app.getString(R.string.inapp_purchase_product_error), dialogMessage())
        assertFalse(popup.isFinishing)
    }

    @Test
    fun anInAppCardFetchesItsSkuOnTheFirstTapAndItsPurchaseEndsUnpaid() {
        assertNull(tapThread("inapp"))
        val list = listController.get()
        settle()
        // The first tap only loaded the card's sku into topicSettings; the second tap opens the
        // popup.
        assertEquals("card_inapp", list.topicSettings?.card?.sku?.sku)
        list.findViewById<RecyclerView>(R.id.rv_threads).clickRow(0)
        pressPopupButton(shadowOf(list).nextStartedActivity)
        assertEquals(app.getString(R.string.inapp_purchase_product_error), dialogMessage())
        // A failed purchase adds no entry to purchasedItems.
        assertFalse(InAppItemsBean.getInstance().purchasedItems.containsKey("card_inapp"))
    }

    @Test
    fun aCompletedPurchaseIsBroadcastRecordedAndClosesTheScreen() {
        tapThread("inapp")
        settle()
        StoreStandIn.recordPurchase("card_inapp", BillingClient.ProductType.INAPP)
        settle()
        // Recording a purchase outside any popup is enough for the app to broadcast the product
        // id, record it and finish the list screen.
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == "user_product_purchase_success" }
        assertEquals("card_inapp", broadcast.getStringExtra("purchase_product_id"))
        assertTrue(InAppItemsBean.getInstance().purchasedItems.containsKey("card_inapp"))
        assertTrue(listController.get().isFinishing)
    }

    @Test
    fun theFixedPriceCardShowsItsStartDate() {
        assertNull(tapThread("fixed-price"))
        assertEquals("Your VIP Subscription will begin on 2027-01-01", dialogMessage())
    }

    @Test
    fun aGuestGetsTheSignInWarningAndNoFlow() {
        becomeGuest()
        assertNull(tapThread("coins"))
        assertEquals(app.getString(R.string.guest_warning), dialogMessage())
    }
}
