/*
 * Robolectric tests of the main screen over a media store served from a temporary folder. Each
 * test writes JPEGs with picture(), opens MainActivity and idles the main looper so background
 * loads land. It then drives the album spinner, grid cells, preview pinch, camera button and app
 * bar scrolling. Pictures are told apart by their pixel sizes, and their file times set their
 * newest-first order.
 */
package net.telsatec.deepsketch

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Spinner

import java.io.File
import java.time.Duration

import net.telsatec.deepsketch.activity.MainActivity
import net.telsatec.deepsketch.activity.StyleActivity
import net.telsatec.deepsketch.util.ImageUtil
import net.telsatec.deepsketch.util.TouchImageView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A new root per test; serveMediaStore serves it, and each subfolder is one album.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The usual one-album folder, named "a".
     */
    private val album get() = folder.root.resolve("a")

    /**
     * Runs before each test, because otherwise folders kept from an earlier test's environment
     * would be reused.
     */
    @Before
    fun forgetFolders() = net.telsatec.deepsketch.forgetFolders()

    /**
     * Advances the main looper's clock by a second so posted and delayed work, such as loaded
     * pictures, is applied before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * The store is served, and storage access granted, before the activity is created, so its
     * first load already sees the pictures.
     */
    private fun open(): ActivityController<MainActivity> {
        serveMediaStore(folder.root)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /**
     * Registers an activity for the capture intent so the camera button finds an app to start.
     */
    private fun installCamera() = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })

    /**
     * Clicks the grid cell at adapter position [cell]; it must already be laid out, or
     * findViewHolderForAdapterPosition gives null.
     */
    private fun tap(activity: Activity, cell: Int) {
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(cell).itemView.performClick()
        idle()
    }

    /** Sends a touch [action] with one pointer per x, y pair. */
    private fun touch(view: View, action: Int, vararg xy: Float) {
        // Pointer ids are 0, 1, … in order, one per x, y pair; touch(v, MOVE, 1f, 2f, 3f, 4f)
        // sends two pointers at (1, 2) and (3, 4).
        val ids = Array(xy.size / 2) { MotionEvent.PointerProperties().apply { id = it } }
        val points = Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        // Times, meta state, buttons, device, edges, source and flags are all 0 and the precisions
        // 1, as MotionEvent.obtain's full form requires.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.size, ids, points, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun listsTheAlbumsAndShowsTheChosenAlbumsPicturesNewestFirst() {
        // beach.jpg has the newest added time, 3000 s, so it leads the All list and is previewed
        // first.
        val beach = picture(folder.root.resolve("beach"), "b.jpg", 40, 30, addedSeconds = 3000)
        picture(folder.root.resolve("Zoo"), "old.jpg", 41, 30, addedSeconds = 1000)
        picture(folder.root.resolve("Zoo"), "new.jpg", 42, 30, addedSeconds = 2000)
        val activity = open().get()

        assertEquals(listOf("All", "beach", "Zoo"), albumNames(activity.window.decorView))
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, grid.adapter.itemCount)
        // With All selected there are three cells, and the preview is beach's 40x30 picture.
        assertEquals("40x30", previewSize(activity))

        // Position 2 is Zoo; its newer picture, 42x30 at 2000 s, is previewed.
        find(activity.window.decorView, Spinner::class.java)!!.setSelection(2)
        idle()
        assertEquals(2, grid.adapter.itemCount)
        assertEquals("42x30", previewSize(activity))

        // Deleted from disk after listing, so choosing beach finds nothing to show.
        beach.delete()
        find(activity.window.decorView, Spinner::class.java)!!.setSelection(1)
        idle()
        assertEquals(activity.getString(R.string.no_image), ShadowToast.getTextOfLatestToast())
        // The empty album leaves the grid and the preview as they were, with only a toast.
        assertEquals(2, grid.adapter.itemCount)
        assertEquals("42x30", previewSize(activity))
    }

    @Test
    fun asksForStorageAccessAndLoadsTheAlbumsOnceGranted() {
        picture(album, "a.jpg", 40, 30)
        serveMediaStore(folder.root)
        // serveMediaStore grants storage access, so it is taken back afterwards to start without
        // it.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()

        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Without access neither the album spinner nor the grid adapter exists.
        assertNull(find(activity.window.decorView, Spinner::class.java))
        assertNull(activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // The pause and resume that follow the user's answer make the activity load the albums.
        controller.pause().resume()
        idle()
        assertEquals(listOf("All", "a"), albumNames(activity.window.decorView))
    }

    @Test
    fun tappingACellPreviewsItsPictureTurnedByExifAndExpandsTheBar() {
        picture(album, "new.jpg", 40, 30, addedSeconds = 2000)
        val turned = picture(album, "turned.jpg", 40, 30)
        // EXIF orientation 6 turns the picture a quarter turn, so the 40x30 file should preview as
        // 30x40.
        ExifInterface(turned.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // Saving the EXIF rewrites the file and its time, so it is set back to 1000 s, older than
        // new.jpg, putting it at cell 1.
        turned.setLastModified(1000_000)
        val activity = open().get()
        val bar = activity.findViewById<AppBarLayout>(R.id.appbar)
        // Collapsing first proves the tap expands the bar: top goes from -totalScrollRange to 0.
        bar.setExpanded(false, false)
        idle()
        assertEquals(-bar.totalScrollRange, bar.top)

        tap(activity, 1)
        assertEquals("30x40", previewSize(activity))
        assertEquals(0, bar.top)
    }

    @Test
    fun nextSendsThePreviewedPathOrASnapshotOfTheZoomedPart() {
        picture(album, "other.jpg", 40, 30)
        // halves.jpg is written directly with the current time, so it is newer than other.jpg and
        // is previewed first.
        val halves = File(album, "halves.jpg")
        val bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        // The left half is red and the right half blue, so a crop's colours show which part it
        // kept.
        Canvas(bitmap).drawRect(40f, 0f, 80f, 40f, Paint().apply { color = Color.BLUE })
        halves.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val activity = open().get()
        val next = activity.findViewById<View>(R.id.next_btn)
        next.performClick()
        val plain = shadowOf(activity).nextStartedActivity
        assertEquals(StyleActivity::class.java.name, plain.component.className)
        assertEquals(halves.path, plain.getStringExtra("path"))
        // The preview height passed on is the app bar's layout height.
        assertEquals(activity.findViewById<View>(R.id.appbar).layoutParams.height, plain.getIntExtra("previewHeight", 0))

        val preview = activity.findViewById<TouchImageView>(R.id.preview)
        // The pinch is centred an eighth of the way across, toward the red half, on the vertical
        // middle.
        val x = preview.width / 8f
        val y = preview.height / 2f
        touch(preview, MotionEvent.ACTION_DOWN, x - 100, y)
        // The second finger goes down 200 px from the first, then the fingers spread to 240 and
        // 960 px apart, so the total spread is 960 / 200 = 4.8 times, below MAX_ZOOM.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y)
        touch(preview, MotionEvent.ACTION_MOVE, x - 120, y, x + 120, y)
        touch(preview, MotionEvent.ACTION_MOVE, x - 480, y, x + 480, y)
        touch(preview, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 480, y, x + 480, y)
        touch(preview, MotionEvent.ACTION_UP, x - 480, y)
        next.performClick()
        val path = shadowOf(activity).nextStartedActivity.getStringExtra("path")
        // With the preview zoomed, Next sends a snapshot written to the external cache dir instead
        // of the picture's own path.
        assertEquals(activity.externalCacheDir, File(path).parentFile)
        val snapshot = BitmapFactory.decodeFile(path)
        // The snapshot's right edge at mid-height is still red, so it holds only the zoomed left
        // part, not the whole picture.
        assertTrue(Color.red(snapshot.getPixel(snapshot.width - 1, snapshot.height / 2)) > 200)
        val unmounted = object : ContextWrapper(activity) { override fun getExternalCacheDir(): File? = null }
        // With no external cache dir the snapshot cannot be saved and null comes back.
        assertNull(ImageUtil.saveBmpToJpgCache(unmounted, snapshot))

        tap(activity, 1)
        // Choosing another picture resets the zoom.
        assertFalse(preview.isZoomed)
    }

    @Test
    fun theCameraPhotoComesFirstInTheGridAndIsPreviewed() {
        picture(album, "a.jpg", 40, 30)
        val controller = open()
        val activity = controller.get()
        val camera = activity.findViewById<View>(R.id.camera_btn)
        camera.performClick()
        // Before installCamera nothing handles the capture intent, so only a toast appears.
        assertEquals("Camera not supported", ShadowToast.getTextOfLatestToast())

        installCamera()
        // Takes one photo. It clicks the camera button, checks the output URI and the file created
        // for it, lets [photo] write that file, then delivers [result] between pause and resume as
        // a real return from the camera would.
        fun capture(result: Int, photo: (File) -> Unit) {
            camera.performClick()
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            val uri = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
            // The output URI goes through the app's FileProvider rather than a file URI.
            assertEquals("content://net.telsatec.deepsketch.fileprovider", "${uri.scheme}://${uri.authority}")
            val file = File(Environment.getExternalStorageDirectory(), "Pictures/DeepSketch/" + uri.lastPathSegment)
            assertTrue(file.exists())
            photo(file)
            controller.pause()
            shadowOf(activity).receiveResult(asked, result, null)
            controller.resume()
            idle()
        }
        capture(Activity.RESULT_CANCELED) {}
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // A cancelled capture leaves the grid and preview unchanged.
        assertEquals(1, grid.adapter.itemCount)
        assertEquals("40x30", previewSize(activity))

        capture(Activity.RESULT_OK) { picture(it.parentFile, it.name, 30, 20) }
        // A kept photo is announced to the media scanner.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).broadcastIntents.last().action)
        assertEquals(2, grid.adapter.itemCount)
        // The new 30x20 photo is previewed and sits at cell 0, ahead of the album's pictures.
        assertEquals("30x20", previewSize(activity))
        tap(activity, 0)
        assertEquals("30x20", previewSize(activity))
    }

    @Test
    fun aPhotoTakenIntoAnEmptyGridOrWhileTheScreenIsRecreatedIsShown() {
        installCamera()
        var controller = open()
        // Round one takes a 30 px wide photo into an empty grid; round two takes a 20 px one and
        // recreates the activity from saved state before the result arrives.
        for ((width, recreated) in listOf(30 to false, 20 to true)) {
            controller.get().findViewById<View>(R.id.camera_btn).performClick()
            val uri = shadowOf(controller.get()).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
            picture(File(Environment.getExternalStorageDirectory(), "Pictures/DeepSketch"), uri.lastPathSegment, width, 10)
            controller.pause()
            if (recreated) {
                val state = Bundle()
                controller.stop().saveInstanceState(state).destroy()
                // A new controller is built from the saved bundle, as the system does after
                // destroying the activity while the camera runs.
                controller = Robolectric.buildActivity(MainActivity::class.java).create(state).start().restoreInstanceState(state).postCreate(state)
            }
            // Request code 1 is delivered straight to the current activity, which in round two is
            // the recreated one.
            shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_OK, null)
            controller.resume()
            idle()
            val activity = controller.get()
            assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter.itemCount)
            // Each round must show that round's photo, 30x10 then 20x10, with Next visible.
            assertEquals("${width}x10", previewSize(activity))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.next_btn).visibility)
        }
    }

    @Test
    fun theButtonsHideWhileTheBarCollapsesAndShowWithin25PxOfExpanded() {
        picture(album, "a.jpg", 40, 30)
        val activity = open().get()
        val bar = activity.findViewById<AppBarLayout>(R.id.appbar)
        val camera = activity.findViewById<View>(R.id.camera_btn)
        val next = activity.findViewById<View>(R.id.next_btn)
        val decor = activity.window.decorView
        // 40 px above the bottom edge is below the grid's single row of cells.
        val y = decor.height - 40f // below the grid's one row of cells
        // The grid hands the whole of an upward move to the bar, and a downward one past the touch slop.
        for ((move, top) in listOf(-30f to -30, 10f + ViewConfiguration.get(activity).scaledTouchSlop to -20)) {
            touch(decor, MotionEvent.ACTION_DOWN, 10f, y)
            touch(decor, MotionEvent.ACTION_MOVE, 10f, y + move)
            touch(decor, MotionEvent.ACTION_UP, 10f, y + move)
            idle()
            assertEquals(top, bar.top)
            assertEquals(listOf(top == -20, top == -20), listOf(camera.isShown, next.isShown))
        }
    }

    @Test
    fun recreationKeepsTheAlbumAndThePreviewedPicture() {
        picture(album, "a.jpg", 40, 30, addedSeconds = 3000)
        // Album b comes third, after All and a, and its older 41x30 picture is cell 1 once
        // newest-first order applies.
        picture(folder.root.resolve("b"), "old.jpg", 41, 30, addedSeconds = 1000)
        picture(folder.root.resolve("b"), "new.jpg", 42, 30, addedSeconds = 2000)
        val controller = open()
        find(controller.get().window.decorView, Spinner::class.java)!!.setSelection(2)
        idle()
        tap(controller.get(), 1)

        controller.recreate()
        idle()
        // After recreation the action bar's navigation index still selects b, and the tapped 41x30
        // picture is still previewed.
        assertEquals(2, controller.get().supportActionBar!!.selectedNavigationIndex)
        assertEquals("41x30", previewSize(controller.get()))
    }

    @Test
    fun leavingForGoodDeletesCachedFilesOlderThanThreeDays() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val day = 24 * 3600 * 1000L
        // Files named by their age in days, 4 and 2, are back-dated by that many days.
        val (old, recent) = listOf(4, 2).map { days ->
            File(controller.get().externalCacheDir, "$days").apply {
                writeText("cached")
                setLastModified(System.currentTimeMillis() - days * day)
            }
        }
        // Finishing the activity for good prunes the cache: the four-day-old file goes and the
        // two-day-old one stays.
        controller.pause().stop().destroy()
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
