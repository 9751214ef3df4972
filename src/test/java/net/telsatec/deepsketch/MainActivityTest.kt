package net.telsatec.deepsketch

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.Spinner

import net.telsatec.deepsketch.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun listsTheAlbumsAndShowsTheChosenAlbumsPicturesNewestFirst() {
        val beach = picture(folder.root.resolve("beach"), "b.jpg", 40, 30, addedSeconds = 3000)
        val old = picture(folder.root.resolve("Zoo"), "old.jpg", 41, 30, addedSeconds = 1000)
        val new = picture(folder.root.resolve("Zoo"), "new.jpg", 42, 30, addedSeconds = 2000)
        serveMediaStore(folder.root)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("All", "beach", "Zoo"), albumNames(activity.window.decorView))
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, grid.adapter.itemCount)
        assertEquals("40x30", previewSize(activity))

        find(activity.window.decorView, Spinner::class.java)!!.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, grid.adapter.itemCount)
        assertEquals("42x30", previewSize(activity))

        beach.delete()
        find(activity.window.decorView, Spinner::class.java)!!.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.no_image), ShadowToast.getTextOfLatestToast())
        assertEquals(2, grid.adapter.itemCount)
        assertEquals("42x30", previewSize(activity))
    }
}
