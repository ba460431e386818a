/*
 * Shows toasts, short by default.
 */
package com.obvomex.ObvoMex.ecourse.util

import android.content.Context
import android.widget.Toast

fun showToast(context: Context, msg: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, msg, duration).show()
}

object Utilities {
    /**
     * Qualified, because an unqualified showToast here would resolve to this member and call
     * itself.
     */
    fun showToast(context: Context, msg: String) = com.obvomex.ObvoMex.ecourse.util.showToast(context, msg)
}
