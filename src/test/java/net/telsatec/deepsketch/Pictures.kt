package net.telsatec.deepsketch

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner

import com.android.providers.media.MediaProvider

import java.io.File

import net.telsatec.deepsketch.util.CacheHelper

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Serves the media store stand-in over [folder] and grants storage access. */
fun serveMediaStore(folder: File) {
    MediaProvider.folder = folder
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}

/** CacheHelper and FileProvider keep the first folders they see, and Robolectric gives each test new ones. */
fun forgetFolders() {
    CacheHelper::class.java.getDeclaredField("cacheDirPath").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Writes a JPEG of one colour, added to the store at [addedSeconds]. */
fun picture(dir: File, name: String, width: Int, height: Int, color: Int = Color.RED, addedSeconds: Long = 1000): File {
    dir.mkdirs()
    val file = File(dir, name)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    file.setLastModified(addedSeconds * 1000)
    return file
}

/** The first view of type [type] under [view]. */
fun <T : View> find(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
    return null
}

/** The names in the action bar's album list. */
fun albumNames(decor: View): List<String> {
    val adapter = find(decor, Spinner::class.java)!!.adapter
    return (0 until adapter.count).map { adapter.getItem(it).toString() }
}

/** The width x height of the picture the main screen previews. */
fun previewSize(activity: Activity) =
        (activity.findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap.let { "${it.width}x${it.height}" }
