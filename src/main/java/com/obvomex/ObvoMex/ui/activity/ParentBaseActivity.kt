/*
 * Base activity with two dialog helpers: the guest check run before actions that need an account,
 * and the plain OK warning dialog that check shows.
 */
package com.obvomex.ObvoMex.ui.activity

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R

open class ParentBaseActivity : AppCompatActivity() {
    /** True for a signed-in user; a guest gets the sign-in warning and false. */
    fun checkGuestUserWithWarning(): Boolean {
        // A missing user counts as a guest too, because null != false is true.
        if (AppSession.getInstance().mainUser?.isGuest != false) {
            showWarningDialog(getString(R.string.guest_warning))
            return false
        }
        return true
    }

    fun showWarningDialog(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, null).show()
    }
}
