/*
 * Error-level logging under the tag ObvoMex; AndroidLogger writes a null message as exception.
 */
package com.obvomex.ObvoMex.utils.logs

import android.util.Log

object AndroidLogger {
    fun logException(message: String?) {
        Log.e("ObvoMex", message ?: "exception")
    }
}

object L {
    fun e(throwable: Throwable) {
        Log.e("ObvoMex", throwable.message, throwable)
    }
}
