/*
 * While a touch is held, tints a view's background with a fixed colour filter, and clears the
 * filter on release or cancel.
 */
package uk.co.dalvebex.wild.Messaging

import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View

internal object HighlightTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                view.background.setColorFilter(-0x1f0b8adf, PorterDuff.Mode.SRC_ATOP)
                view.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.background.clearColorFilter()
                view.invalidate()
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false
    }
}
