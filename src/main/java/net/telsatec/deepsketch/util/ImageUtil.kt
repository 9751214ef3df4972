/*
 * Loads, transforms and saves bitmaps. rotateBitmap(path) decodes a file at reduced size through
 * decodeFile and calculateInSampleSize, then applies the EXIF orientation. The other helpers
 * rotate, blend, recolour or downscale bitmaps already in memory. Saves go either to the external
 * cache or to a Pictures subfolder on shared storage, with names from getTimestampString, and only
 * the media save asks the system to index the file. On errors the rotations return the bitmap they
 * were given, so callers may get back the same object.
 */
package net.telsatec.deepsketch.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.AnkoLogger

object ImageUtil : AnkoLogger {
    /**
     * Used by both save methods; CacheHelper compresses at 100 instead.
     */
    const val JPEG_COMPRESS_QUALITY = 95

    fun rotateBitmap(path: String): Bitmap? {
        // Both bounds are 960, so the decoded image stays at least about 960 pixels on each side,
        // unless the file itself is smaller.
        return rotateBitmap(path, decodeFile(path, 240 * 4, 240 * 4))
    }

    private fun decodeFile(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // This pass only fills outWidth and outHeight: no pixel memory is allocated, and
        // decodeFile returns null.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Finds the largest power of two that keeps both halves at or above the request. For
            // 4000x3000 with 960x960, the halves are 2000x1500; 1 passes, but at 2 the height 750
            // fails, so the result is 2 and the decode is 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }


    private fun rotateBitmap(path: String, src: Bitmap?): Bitmap? {
        // decodeFile returns null when the file is missing or cannot be decoded.
        if (src == null) {
            return null
        }

        return try {
            // A missing tag reads as NORMAL. A tag that is present but undefined reaches the else
            // branch below and returns src unchanged.
            val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> src
                else -> {
                    val matrix = Matrix().apply {
                        when (orientation) {
                            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                                setScale(-1f, 1f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                setRotate(180f)
                            }
                            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                                // Rotating 180 and then mirroring horizontally is a vertical flip.
                                // The transpose and transverse cases likewise pair a quarter turn
                                // with the same mirror.
                                setRotate(180f)
                                postScale(-1f, 1f)
                            }
                            ExifInterface.ORIENTATION_TRANSPOSE -> {
                                setRotate(90f)
                                postScale(-1f, 1f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                setRotate(90f)
                            }
                            ExifInterface.ORIENTATION_TRANSVERSE -> {
                                setRotate(-90f)
                                postScale(-1f, 1f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                setRotate(-90f)
                            }
                            else -> {
                                // apply is inline, so this return leaves rotateBitmap itself and
                                // hands back the unrotated bitmap.
                                return src
                            }
                        }
                    }
                    try {
                        Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
                    } catch (oom: OutOfMemoryError) {
                        oom.printStackTrace()
                        src
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            src
        }

    }

    /**
     * Any angle is accepted, and createBitmap sizes the result to the rotated bounds. Out of
     * memory returns src.
     */
    fun rotateBitmap(src: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix().apply {
            setRotate(degree.toFloat())
        }
        return try {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        } catch (oom: OutOfMemoryError) {
            oom.printStackTrace()
            src
        }
    }


    fun mixBitmap(left: Bitmap, right: Bitmap, alpha: Int): Bitmap? {
        // createBitmap needs a config, so a bitmap that reports none gives null instead of a
        // blend.
        if (left.config == null) {
            return null
        }
        val bmOverlay = Bitmap.createBitmap(left.width, left.height, left.config)
        val canvas = Canvas(bmOverlay)
        canvas.drawBitmap(left, 0.0F, 0.0F, null)
        // right is drawn unscaled at the top-left with an alpha from 0 to 255. Parts beyond left's
        // size are clipped, and where right is smaller, left shows through unblended.
        canvas.drawBitmap(right, 0.0F, 0.0F, Paint().apply {
            setAlpha(alpha)
        })
        return bmOverlay
    }


    /**
     * Gives the filtered picture's light and dark in the original's colours, at the original's
     * size: each original pixel is shifted by the difference of the two luma values there, which
     * keeps its chroma.
     */
    fun colorize(origin: Bitmap, filtered: Bitmap): Bitmap {
        val width = origin.width
        val height = origin.height
        val colors = IntArray(width * height)
        val lights = IntArray(width * height)
        origin.getPixels(colors, 0, width, 0, 0, width, height)
        // filter=false scales by nearest neighbour. Both arrays hold width*height ints, so memory
        // grows with the original's size.
        Bitmap.createScaledBitmap(filtered, width, height, false).getPixels(lights, 0, width, 0, 0, width, height)
        for ((i, color) in colors.withIndex()) {
            // For example, origin (200,100,50) has luma 124. Over a black filtered pixel the shift
            // is -124, which gives (76,0,0) after clamping. Alpha is dropped, because Color.rgb is
            // always opaque.
            val shift = luma(lights[i]) - luma(color)
            colors[i] = Color.rgb(clamp(Color.red(color) + shift), clamp(Color.green(color) + shift),
                    clamp(Color.blue(color) + shift))
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun luma(color: Int) = (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)).toInt()

    private fun clamp(value: Int) = Math.max(0, Math.min(255, value))

    private fun getTimestampString(): String {
        // Second resolution, so two cache snapshots within the same second get the same name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return timeStamp
    }

    fun createCameraFileOrNull(): File? {
        return try {
            // createTempFile adds random digits after the timestamp prefix, so names stay unique
            // within a second. Any IOException gives null.
            File.createTempFile(getTimestampString(), ".jpg", File(getPicturePath()))
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Saves the bitmap as JPEG into the app's external cache directory.
     */
    fun saveBmpToJpgCache(context: Context, bmp: Bitmap): String? {
        return try {
            // The return inside the elvis leaves the method with null when there is no external
            // cache.
            val picFile = File(context.externalCacheDir?.absolutePath ?: return null,
                    getTimestampString() + ".jpg")
            // FileOutputStream truncates, so a second save in the same second replaces the earlier
            // file's contents.
            FileOutputStream(picFile).use { fos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESS_QUALITY, fos)
                fos.flush()
            }

            picFile.absolutePath
        } catch (e: IOException) {
            null
        }
    }

    fun saveBmpToJpgMedia(context: Context, bmp: Bitmap): String? {
        return try {
            val picFile = File.createTempFile(getTimestampString(), ".jpg", File(getPicturePath()))
            FileOutputStream(picFile).use { fos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESS_QUALITY, fos)
                fos.flush()
            }

            // Only this save is sent to the media scanner, so gallery apps can list it; the cache
            // save is not.
            requestMediaScan(picFile, context)

            picFile.absolutePath
        } catch (e: IOException) {
            null
        }
    }

    private fun getPicturePath(): String {
        val picDir = File(Environment.getExternalStorageDirectory().toString() + "/Pictures/DeepSketch")
        // Called on every save. The result of mkdirs is ignored, and a folder that cannot be made
        // shows up as the IOException the callers catch.
        picDir.mkdirs()

        return picDir.absolutePath
    }


    fun resizeBmpByLong(src: Bitmap, longSide: Int): Bitmap {
        // Scales so the longer side becomes longSide, keeping aspect ratio; smaller images are
        // returned as is.
        val srcLongSide = Math.max(src.width, src.height)
        if (srcLongSide <= longSide) {
            return src
        }
        val scale: Float = longSide.toFloat() / srcLongSide
        val width: Int
        val height: Int
        // A square source takes this branch: 2000x2000 to 500 gives 500x500. A portrait 3000x4000
        // to 1000 goes the other way and gives 750x1000.
        if (src.width >= src.height) {
            width = longSide
            // Rounded to nearest, e.g. 4000x3000 to longSide=1000: scale=0.25, height 750.
            height = (src.height * scale + 0.5).toInt()
        } else {
            width = (src.width * scale + 0.5).toInt()
            height = longSide
        }
        return Bitmap.createScaledBitmap(src, width, height, false)
    }

    fun requestMediaScan(file: File, context: Context) {
        // The broadcast asks the system media scanner to index this single file through its file
        // Uri.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
    }
}
