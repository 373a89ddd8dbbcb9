/*
 * A click listener that does nothing, used to make a view swallow taps.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.maps

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
