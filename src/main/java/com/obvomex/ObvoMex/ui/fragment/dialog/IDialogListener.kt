/*
 * A dialog callback carrying two strings: the chosen action and an item.
 */
package com.obvomex.ObvoMex.ui.fragment.dialog

interface IDialogListener {
    fun onDialogAction(action: String, item: String)
}
