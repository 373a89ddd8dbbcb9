/*
 * Lets an activity be dismissed with a rightward fling. Every touch passes through a
 * GestureDetector before normal dispatch, and a qualifying fling closes the activity with a
 * slide-down animation.
 */
package uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.maps

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs
import uk.co.dalvebex.wild.R

abstract class SwipeDismissActivity : androidx.appcompat.app.AppCompatActivity() {
    private var gestureDetector: GestureDetector? = null
    public override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When the detector consumes an event, child views never see it; before onCreate the
        // detector is null, so events go straight to normal dispatch.
        return (gestureDetector != null && gestureDetector!!.onTouchEvent(ev)) || super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gestureDetector = GestureDetector(FlingListener())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    private inner class FlingListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean { //e1 is onDown event, e2 is final finger lift.
            //noinspection SimplifiableIfStatement
            if (abs(e1.y - e2.y) > 250) return false
            // A fling counts only if vertical drift is at most 250 px, rightward travel is over
            // 120 px and horizontal speed is over 200. For example, x going from 100 to 260 at 500
            // px/s with 40 px of drift dismisses.
            if (e2.x - e1.x > 120 && abs(velocityX) > 200) { ///todo: standard lengths for swipe length, velocity
                //dismiss
                overridePendingTransition(0, R.anim.slide_out_bottom)
                finish()
                return true
            }
            return false
        }
    }
}
