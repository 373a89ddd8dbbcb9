/*
 * Opens the system location settings screen when the dialog button is pressed, using the context
 * given at construction.
 */
package uk.co.dalvebex.wild.Messaging.userstate

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.core.content.ContextCompat

internal class OpenLocationSettingsListener(private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ContextCompat.startActivity(context, Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), null)
    }
}
