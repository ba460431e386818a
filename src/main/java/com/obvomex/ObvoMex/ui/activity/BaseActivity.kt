/*
 * Gives every screen a Billing created on first use, one progress dialog at a time, and error and
 * yes/no dialogs built on ParentBaseActivity's warning dialog.
 */
package com.obvomex.ObvoMex.ui.activity

import android.app.ProgressDialog
import androidx.appcompat.app.AlertDialog
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.Response
import com.obvomex.ObvoMex.billing.Billing
import com.obvomex.ObvoMex.ui.fragment.dialog.IDialogListener

open class BaseActivity : ParentBaseActivity() {
    /** The screen's connection to the store, made on first use. */
    val billing: Billing by lazy { Billing(this) }
    private var progressDialog: ProgressDialog? = null

    fun showProgressDialog(messageId: Int) {
        // Closing the old dialog first keeps only one showing and keeps its reference from being
        // lost.
        dismissProgressDialog()
        progressDialog = ProgressDialog.show(this, null, getString(messageId), true)
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * A null response, or one without a message, shows the generic something_went_wrong text.
     */
    fun showResponseError(response: Response?) {
        showWarningDialog(response?.message ?: getString(R.string.something_went_wrong))
    }

    /** A yes/no question: the positive button answers the item "ok", the negative one "cancel". */
    fun showDialog(message: String, negative: String, positive: String, listener: IDialogListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(negative) { _, _ -> listener.onDialogAction(negative, "cancel") }
            .setPositiveButton(positive) { _, _ -> listener.onDialogAction(positive, "ok") }
            .show()
    }

    override fun onDestroy() {
        // Dismissing the dialog before destruction keeps it from outliving its window.
        dismissProgressDialog()
        super.onDestroy()
    }
}
