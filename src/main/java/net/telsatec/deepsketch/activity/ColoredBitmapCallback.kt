/*
 * Runs after colorizing finishes: draws the bitmap, hides the progress circle and puts the seek
 * bar back at the progress value given to the constructor.
 */
package net.telsatec.deepsketch.activity

import android.graphics.Bitmap
import android.support.v7.widget.AppCompatSeekBar
import android.view.View
import android.widget.ProgressBar

import net.telsatec.deepsketch.R

class ColoredBitmapCallback(val activity: StyleActivity, val button: StyleActivity.ColorButton, val progress: Int) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        activity.drawPicture(bmp)
        val pgBar = activity.findViewById<ProgressBar>(R.id.progress_circle)
        pgBar.visibility = View.GONE
        val colorSeekBar = activity.findViewById<AppCompatSeekBar>(R.id.seekBar)
        colorSeekBar.progress = progress
    }
}
