/*
 * Turns touch gestures on a view into horizontal swipe callbacks that subclasses override. onTouch
 * passes events to a GestureDetector, whose listener reports each scroll step as a left or right
 * swipe carrying that step's distance. Lifting the finger calls onSwipeEnd.
 */
package net.telsatec.deepsketch.util

import android.content.Context
import android.support.v4.view.MotionEventCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * SwipeTouchListener reads only the distance threshold.
 */
const val SWIPE_DISTANCE_THRESHOLD = 1
const val SWIPE_VELOCITY_THRESHOLD = 1

open class SwipeTouchListener(context: Context) : View.OnTouchListener {

    private val gestureDetector: GestureDetector = GestureDetector(context, GestureListener())

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }
        val eventAction = MotionEventCompat.getActionMasked(event)
        // ACTION_UP is not passed to the detector; it ends the swipe here and is consumed.
        if (eventAction == MotionEvent.ACTION_UP) {
            onSwipeEnd()
            return true
        }
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent?): Boolean {
            // Returning true makes onTouch return true for ACTION_DOWN, so the view keeps
            // receiving the move events that drive onScroll.
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            onSwipeEnd()

            return false
        }

        /**
         * distanceX is the change since the previous scroll callback, not since the touch began,
         * so one drag produces many calls. For example, distanceX -3 with distanceY 1 calls
         * onSwipeRight(-3) and passes the negative value through.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            var result = false
            // Only mostly-horizontal moves over the threshold count; positive distanceX means the finger
            // moved left, since it is previous minus current position.
            if ((Math.abs(distanceX) > Math.abs(distanceY)) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD) {
                if (distanceX > 0) {
                    onSwipeLeft(distanceX)
                } else {
                    onSwipeRight(distanceX)
                }

                result = true
            }

            return result
        }
    }

    open fun onSwipeEnd() {}

    open fun onSwipeLeft(distanceX: Float) {}

    open fun onSwipeRight(distanceX: Float) {}
}
