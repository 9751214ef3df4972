/*
 * Colorizes origin with filter on the CommonPool background threads and saves the result in the
 * activity. It then hands the result to body after withContext returns, back in the calling
 * coroutine's context.
 */
package net.telsatec.deepsketch.activity

import android.graphics.Bitmap

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.withContext

import net.telsatec.deepsketch.util.ImageUtil

class ColorizeTask(private val activity: StyleActivity,
                   private val origin: Bitmap,
                   private val filter: Bitmap,
                   private val body: (Bitmap) -> (Unit)) {

    /**
     * Must be called from a coroutine.
     */
    suspend fun colorize() {
        activity.colorizedBmp = withContext(CommonPool) {
            ImageUtil.colorize(origin, filter)
        }
        body(activity.colorizedBmp!!)
    }
}
