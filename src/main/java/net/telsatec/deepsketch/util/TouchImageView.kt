/*
 * Pinch-zoom ImageView: a ScaleGestureDetector scales the picture around the fingers' focus, from
 * 1 up to MAX_ZOOM times its fitted size, and one finger pans it while zoomed. At zoom 1
 * FIT_CENTER places the picture; above 1 the view switches to MATRIX and edits a copy of the
 * current image matrix, so each scale or pan builds on the last. Every change passes through
 * moveBy, which keeps the picture covering the view, or centred on an axis where it is smaller.
 */
package net.telsatec.deepsketch.util

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * An ImageView that the user zooms with two fingers and moves while zoomed. It shows the whole
 * picture at zoom 1; a read-only one ignores zoom gestures.
 */
class TouchImageView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    companion object {
        const val MAX_ZOOM = 5f
    }

    /**
     * Current scale relative to the fitted picture, kept between 1 and MAX_ZOOM.
     */
    private var zoom = 1f
    private var readOnly = false
    /**
     * Where the panning finger was at the previous event, so each move pans by the difference.
     */
    private val last = PointF()
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    val isZoomed: Boolean
        get() = zoom > 1f

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    /** Zooms by [scale] around the centre; 1 shows the whole picture again. */
    fun setZoom(scale: Float) {
        zoom = 1f
        scaleType = ScaleType.FIT_CENTER
        zoomBy(scale, width / 2f, height / 2f)
    }

    private fun zoomBy(factor: Float, x: Float, y: Float) {
        // Clamps the product to 1..MAX_ZOOM: at zoom 4 a factor of 2 gives 5, so the matrix below
        // is scaled by 5 / 4 = 1.25.
        val next = Math.max(1f, Math.min(zoom * factor, MAX_ZOOM))
        if (next == zoom || drawable == null) {
            return
        }
        // Back at 1 the fitted layout is restored instead of the matrix being scaled.
        if (next == 1f) {
            setZoom(1f)
            return
        }
        val matrix = Matrix(imageMatrix)
        scaleType = ScaleType.MATRIX
        matrix.postScale(next / zoom, next / zoom, x, y)
        zoom = next
        moveBy(matrix, 0f, 0f)
    }

    /** Moves the zoomed picture, keeping it over the whole view, or centred where it is smaller. */
    private fun moveBy(matrix: Matrix, dx: Float, dy: Float) {
        matrix.postTranslate(dx, dy)
        val shown = RectF(drawable.bounds)
        matrix.mapRect(shown)
        matrix.postTranslate(shift(shown.left, shown.right, width.toFloat()), shift(shown.top, shown.bottom, height.toFloat()))
        imageMatrix = matrix
    }

    /**
     * Offset for one axis. In a 1000 px view a picture spanning 0..800 moves by (1000 - 0 - 800) /
     * 2 = 100 to sit at 100..900, and one spanning 50..2050 moves by -50 so no gap shows at the
     * start.
     */
    private fun shift(start: Float, end: Float, size: Float) = when {
        end - start < size -> (size - start - end) / 2
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (readOnly) {
            return super.onTouchEvent(event)
        }
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> last.set(event.x, event.y)
            MotionEvent.ACTION_POINTER_UP -> {
                // Whichever of pointers 0 and 1 was not lifted becomes the panning reference, so
                // the next one-finger move does not jump.
                val staying = if (event.actionIndex == 0) 1 else 0
                last.set(event.getX(staying), event.getY(staying))
            }
            MotionEvent.ACTION_MOVE -> if (isZoomed && event.pointerCount == 1) {
                moveBy(Matrix(imageMatrix), event.x - last.x, event.y - last.y)
                last.set(event.x, event.y)
            }
        }
        // Always consumes the event so the rest of the gesture keeps arriving.
        return true
    }
}
