/*
 * One-method callback that a screen implements; ThreadAdapter calls it just before starting the
 * share chooser.
 */
package com.obvomex.ObvoMex.ui.adapter

/** Told when a row opens the share chooser, so the screen can skip its reload on return. */
interface ShareChooserOpen {
    fun isShareChooserOpen(isOpen: Boolean)
}
