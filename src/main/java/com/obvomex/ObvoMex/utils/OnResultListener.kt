/*
 * Callback for an async result that may be null; in T lets a Response listener serve its subtypes.
 */
package com.obvomex.ObvoMex.utils

interface OnResultListener<in T> {
    fun onResult(result: T?)
}
