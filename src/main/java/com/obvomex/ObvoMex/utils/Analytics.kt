/*
 * Stand-ins for the analytics services (which cannot be had here): each call only logs its event.
 */
package com.obvomex.ObvoMex.utils

import android.util.Log
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.PinnedThreads

class GoogleAnalyticsProvider {
    fun sendGAEvent(category: String, action: String, label: String?) {
        // A null label is written as the text null by the string template.
        Log.i(TAG, "GA event $category / $action / $label")
    }

    companion object {
        const val PURCHASE_INTENT_LINKS_CATEGORY = "Purchase Intent Links"
        const val PURCHASE_INTENT_LINKS_ACTION_CARD = "Card"
    }
}

class AnalyticsProvider {
    /**
     * Takes the shapes AppUtils.getChargedDetail and getItemDetail build; both reach the log
     * through toString.
     */
    fun recordChargedEvent(chargeDetails: HashMap<String, Any?>, items: ArrayList<HashMap<String, Any?>>) {
        Log.i(TAG, "Charged $chargeDetails for $items")
    }
}

object TammAnalyticsManager {
    fun callOtherThreadImpression(threads: List<OtherThreads>) {
        // Only the count is logged, so an empty list logs zero.
        Log.i(TAG, "Impression of ${threads.size} threads")
    }

    fun callPinnedThreadImpression(threads: List<PinnedThreads>) {
        Log.i(TAG, "Impression of ${threads.size} pinned threads")
    }
}

/**
 * File-private and shared by all three classes, so their lines filter together under one tag.
 */
private const val TAG = "Analytics"
