package net.telsatec.deepsketch

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView

import com.android.providers.media.MediaProvider

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: runs the app in Robolectric over the pictures in the folder named by
 * -Dpictures (one album per subfolder), prints what it shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        MediaProvider.folder = File(System.getProperty("pictures"))
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // The user grants the storage access that the app asks for, and the app comes back.
        shadowOf(controller.get()).lastRequestedPermission?.let { shadowOf(app).grantPermissions(*it.requestedPermissions) }
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()

        val window = controller.get().window.decorView
        println("title: ${controller.get().title}")
        println("albums: ${albumNames(window).joinToString()}")
        println("grid cells: ${find(window, RecyclerView::class.java)!!.adapter?.itemCount ?: 0}")
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
