/*
 * Runs a TensorFlow model stored in the app assets over a bitmap to make a sketch-style image, and
 * supplies the label and thumbnails used to pick the filter. apply builds both model paths on its
 * first call and looks in a disk cache keyed by an MD5 of the image path, filter name and version.
 * On a miss it runs doInference on a background pool and hands the result to the callback on the
 * UI thread. doInference picks the square or rect model by aspect ratio, turns portrait input to
 * landscape, scales it, flattens the pixels to floats and runs the model. It then undoes the
 * rotation and scaling on the output. Thumbnails are decoded once and kept on the instance.
 */
package net.telsatec.deepsketch.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import kotlinx.coroutines.experimental.android.UI

import net.telsatec.deepsketch.util.CacheHelper
import net.telsatec.deepsketch.util.HashUtils
import net.telsatec.deepsketch.util.ImageUtil

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.tensorflow.contrib.android.TensorFlowInferenceInterface

class Filter(val name: String, val version: String, private val display: String, val color: String) : AnkoLogger {

    companion object {
        const val INPUT_NODE = "deepsketch/input"
        const val OUTPUT_NODE = "deepsketch/output"
        const val USECACHE = true

        enum class FilterSize {
            RECT, SQURE
        }
    }

    /**
     * Only apply sets these, so if apply has not run, getModelPath throws inside doInference's try
     * block and doInference returns null.
     */
    private var squarePath: String? = null
    private var rectPath: String? = null
    var progress: Int = 255
    private var thumb: Bitmap? = null
    private var selectedThumb: Bitmap? = null
    var colored: Boolean = false

    /**
     * body runs at once on the calling thread on a cache hit, or later on the UI thread after
     * inference. On failure it receives the unfiltered input.
     */
    fun apply(context: Context, path: String, input: Bitmap, body: (Bitmap) -> Unit) {
        if (squarePath == null) {
            squarePath = "file:///android_asset/$name-v$version-square.pb"
        }
        if (rectPath == null) {
            rectPath = "file:///android_asset/$name-v$version-rect.pb"
        }
        // The version is part of the key, so a new model version never reuses results cached for
        // an older one.
        val cacheKey = HashUtils.md5("$path-$name-$version")
        val cacheImage: Bitmap? = if (USECACHE) CacheHelper.getBitmap(context, cacheKey) else null
        if (USECACHE && cacheImage != null) {
            body(cacheImage)
        } else {
            launch(UI) {
                // withContext suspends the UI coroutine, so the model runs on CommonPool and the
                // code below resumes on the UI thread.
                val image = withContext(CommonPool) {
                    info("before inference")
                    doInference(context, input, color == "color")
                }
                // A failed inference (null) is not cached, so the next apply tries the model
                // again.
                image?.let { CacheHelper.putBitmap(context, cacheKey, it) }

                body(image ?: input)
            }
        }
    }

    fun drawText(tv: TextView) {
        tv.text = display
    }

    fun drawThumbnail(context: Context, iv: ImageView, selected: Boolean) {
        // The selected state shows the thumbnail blended with the check overlay. The unselected
        // state shows the plain thumbnail.
        iv.setImageBitmap(when (selected) {
            true -> getSelectedThumb(context)
            false -> getThumb(context)
        })
    }

    private fun getThumb(context: Context): Bitmap {
        if (thumb == null) {
            val fileName = "$name-v$version-thumb.jpg"
            val stream = context.assets.open(fileName)
            // The stream is closed by use. A missing asset makes open throw, and thumb stays null.
            thumb = stream.use { BitmapFactory.decodeStream(it) }
        }
        return thumb!!
    }

    private fun getSelectedThumb(context: Context): Bitmap {
        if (selectedThumb == null) {
            val checkStream = context.assets.open("check-200.png")
            // The overlay is built on the plain thumbnail, so this loads it too if needed.
            selectedThumb = ImageUtil.mixBitmap(getThumb(context), checkStream.use { BitmapFactory.decodeStream(it) }, 157)
        }
        return selectedThumb!!
    }

    /**
     * Returns a bitmap the same size as input, or null on any exception. Example: 1080x1920
     * portrait has ratio 0.5625, so it uses the rect model. It is rotated to 1920x1080, scaled to
     * 960x540 and filtered, then rotated back to 540x960 and scaled to 1080x1920.
     */
    internal fun doInference(context: Context, input: Bitmap, isColor: Boolean): Bitmap? {
        val channelNum = if (isColor) 3L else 1L
        val filterSize = chooseFilterSize(input.width, input.height)
        val (targetWidth, targetHeight) = when (filterSize) {
            FilterSize.SQURE -> Pair(960, 960)
            // 540 * 16 / 9 = 960, so rect input is 960 wide by 540 high, a 16:9 landscape frame.
            FilterSize.RECT -> Pair(540 * 16 / 9, 540)
        }
        val (inputImage, isRotated) = prepareInputImage(input, targetWidth, targetHeight)
        // The buffer length is width * height * channels, for example 960 * 540 * 3 = 1,555,200
        // floats in color mode.
        val inputValue = bitmap2floatValues(inputImage, isColor)
        var inferenceInterface: TensorFlowInferenceInterface? = null
        try {
            inferenceInterface = TensorFlowInferenceInterface(context.assets, getModelPath(filterSize))
            // The shape is batch, height, width, channels. It must match the element count of
            // inputValue.
            inferenceInterface.feed(INPUT_NODE, inputValue,
                    1,
                    targetHeight.toLong(),
                    targetWidth.toLong(),
                    channelNum)
            inferenceInterface.run(arrayOf(OUTPUT_NODE), false)
            // The result is written back into the input buffer, which only fits if the output
            // tensor has the same element count as the input. If inference throws, null is
            // returned, so apply shows the input unfiltered and caches nothing.
            inferenceInterface.fetch(OUTPUT_NODE, inputValue)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Runs on success and on failure, so the native session is always released.
            inferenceInterface?.close()
        }
        // The output is read with the same pixel layout used to pack the input.
        val outputBitmap = floatValues2bitmap(inputValue, targetWidth, targetHeight, isColor)
        return completeOutputImage(outputBitmap, input.width, input.height, isRotated)
    }

    /*
     * Images whose short side is at most 9/16 of the long side use the rect model,
     * all others use the square model.
     */
    private fun chooseFilterSize(width: Int, height: Int): FilterSize {
        val imgRatio = Math.min(width, height).toFloat() / Math.max(width, height)
        // Example: 3000x4000 gives 0.75, which is above 0.5625, so the square model is used. An
        // exact 16:9 image counts as rect.
        return if (imgRatio <= 0.5625f) FilterSize.RECT else FilterSize.SQURE
    }

    /*
     * Portrait input is rotated to landscape first, then scaled to the model's
     * target size when it doesn't match already.
     */
    private fun prepareInputImage(input: Bitmap, targetWidth: Int, targetHeight: Int): Pair<Bitmap, Boolean> {
        var isRotated = false
        var image = input
        // Rotation puts the long side horizontal to match the landscape rect target. A square
        // image is not rotated.
        if (image.height > image.width) {
            image = ImageUtil.rotateBitmap(input, 90)
            isRotated = true
        }
        if (image.width != targetWidth || image.height != targetHeight) {
            // filter = false scales without bilinear smoothing.
            image = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, false)
        }
        return Pair(image, isRotated)
    }

    private fun completeOutputImage(filtered: Bitmap, width: Int, height: Int, isRotated: Boolean): Bitmap {
        // -90 undoes the +90 turn from prepareInputImage, so the output keeps the input's
        // orientation.
        val rotatedFiltered = if (isRotated) ImageUtil.rotateBitmap(filtered, -90) else filtered
        // Always scales back to the caller's original size, even when the size did not change.
        val resizedFiltered = Bitmap.createScaledBitmap(rotatedFiltered, width, height, false)
        return resizedFiltered
    }

    private fun getModelPath(filterSize: FilterSize): String {
        return when (filterSize) {
            FilterSize.RECT -> rectPath!!
            FilterSize.SQURE -> squarePath!!
        }
    }

    /**
     * Colour packs R, G, B per pixel in turn, drops alpha and keeps values from 0 to 255. Grey
     * uses luma weights, so pure red becomes 76.245.
     */
    private fun bitmap2floatValues(input: Bitmap, color: Boolean): FloatArray {
        val intValues = IntArray(input.width * input.height)
        input.getPixels(intValues, 0, input.width, 0, 0, input.width, input.height)
        val floatValues: FloatArray = if (color) {
            FloatArray(input.width * input.height * 3)
        } else {
            FloatArray(input.width * input.height)
        }
        if (color) {
            for ((i, it) in intValues.withIndex()) {
                val base = i * 3
                floatValues[base] = (it shr 16 and 0xFF).toFloat()
                floatValues[base + 1] = (it shr 8 and 0xFF).toFloat()
                floatValues[base + 2] = (it and 0xFF).toFloat()
            }
        } else {
            for ((i, it) in intValues.withIndex()) {
                floatValues[i] = (0.299f * Color.red(it) + 0.587f * Color.green(it) + 0.114f * Color.blue(it))
            }
        }
        return floatValues
    }

    private fun floatValues2bitmap(floatValues: FloatArray, width: Int, height: Int, isColor: Boolean): Bitmap {
        val intValues = IntArray(width * height)
        if (isColor) {
            for ((i, value) in intValues.withIndex()) {
                val base = i * 3
                // -0x1000000 sets alpha to 0xFF, making every pixel opaque. The floats are
                // truncated toward zero by toInt.
                intValues[i] = -0x1000000 or
                        (floatValues[base].toInt() shl 16) or
                        (floatValues[base + 1].toInt() shl 8) or
                        (floatValues[base + 2].toInt())
            }
        } else {
            for ((i, value) in intValues.withIndex()) {
                // The single grey value is copied into R, G and B.
                intValues[i] = -0x1000000 or
                        (floatValues[i].toInt() shl 16) or
                        (floatValues[i].toInt() shl 8) or
                        (floatValues[i].toInt())
            }
        }
        val filtered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        filtered.setPixels(intValues, 0, width, 0, 0, width, height)

        return filtered
    }
}
