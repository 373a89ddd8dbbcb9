/*
 * Cancels the dialog on a button click, using one shared stateless instance.
 */
package uk.co.dalvebex.wild.Messaging.userstate

import android.content.DialogInterface

internal class CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    companion object {
        val instance = CancelDialogListener()
    }
}
