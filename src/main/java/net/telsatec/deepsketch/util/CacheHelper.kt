/*
 * Stores bitmaps as JPEG files in one cache directory, using the key as the file name. getCacheDir
 * finds that directory on its first call and keeps its path, so later calls use it whatever
 * context they pass. putBitmap writes an entry only when none exists, getBitmap reads it back or
 * returns null, and cleanupCache removes old files by age.
 */
package net.telsatec.deepsketch.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

import org.jetbrains.anko.AnkoLogger

object CacheHelper : AnkoLogger {
    /**
     * Null until the first getCacheDir call; after that it holds the absolute path for the rest of
     * the process.
     */
    private var cacheDirPath: String? = null
    private fun getCacheDir(context: Context): String {
        return cacheDirPath ?: run {
            // When the app's external cache is unavailable (externalCacheDir is null), this falls
            // back to a hidden folder on shared external storage.
            val cacheDirFile = context.externalCacheDir ?: let {
                val cacheDir = File(Environment.getExternalStorageDirectory().toString() + "/DeepSketch/.cache")
                cacheDir.mkdirs()
                return@let cacheDir
            }
            cacheDirPath = cacheDirFile.absolutePath
            cacheDirPath
        } as String
    }

    fun cleanupCache(context: Context) {
        val cacheDir = File(getCacheDir(context))
        // Deletes every file whose modification time is older than the cutoff from threeDaysAgo().
        cacheDir.listFiles { pathname -> Date(pathname.lastModified()) < threeDaysAgo() }
                .map {
                    it.delete()
                }
    }

    // Cache entries older than three days are considered stale
    private fun threeDaysAgo(): Date {
        return Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000)
    }

    fun getBitmap(context: Context, key: String): Bitmap? {
        val file = File(getCacheDir(context), key)

        return if (file.exists()) {
            FileInputStream(file).use { BitmapFactory.decodeStream(it) }
        } else {
            null
        }
    }

    fun putBitmap(context: Context, key: String, bmp: Bitmap) {
        try {
            val file = File(getCacheDir(context), key)

            // An existing entry is never overwritten, so a key keeps its first bitmap until
            // cleanupCache removes the file. Quality here is 100, not ImageUtil's
            // JPEG_COMPRESS_QUALITY.
            if (!file.exists()) {
                FileOutputStream(file).use { fos ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.flush()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
