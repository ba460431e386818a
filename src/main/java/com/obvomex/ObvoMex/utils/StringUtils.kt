/*
 * Null, empty and whitespace-only strings all count as blank.
 */
package com.obvomex.ObvoMex.utils

object StringUtils {
    fun isBlank(value: String?): Boolean = value.isNullOrBlank()
}
