/*
 * Runs after a toggle finishes: draws the bitmap on the activity and hides the progress circle,
 * leaving the seek bar unchanged.
 */
package net.telsatec.deepsketch.activity

import android.graphics.Bitmap
import android.view.View
import android.widget.ProgressBar

import net.telsatec.deepsketch.R

class ToggleBitmapCallback(val activity: StyleActivity, val button: StyleActivity.ColorButton) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        activity.drawPicture(bmp)
        val pgBar = activity.findViewById<ProgressBar>(R.id.progress_circle)
        pgBar.visibility = View.GONE
    }
}
