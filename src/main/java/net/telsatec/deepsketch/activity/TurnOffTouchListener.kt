/*
 * A single shared listener that returns true for every touch, which consumes the events.
 */
package net.telsatec.deepsketch.activity

import android.view.MotionEvent
import android.view.View

object TurnOffTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }

}
