/*
 * Robolectric tests of StyleActivity, which opens a picture by path, runs filters from
 * filters.json on a background pool, and shows the result blended with the original. Each test
 * opens the activity on a generated JPEG, clicks a filter thumbnail or button, and waits on the
 * main looper until the progress circle hides. It then checks the middle pixel's colour, button
 * states, saved or shared files, and the analytics events that the activity logs.
 */
package net.telsatec.deepsketch

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.facebook.share.widget.ShareDialog

import java.io.File

import net.telsatec.deepsketch.activity.StyleActivity
import net.telsatec.deepsketch.model.Filter
import net.telsatec.deepsketch.util.ImageUtil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StyleActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun forgetFolders() = net.telsatec.deepsketch.forgetFolders()

    /**
     * The path and preview height are passed as extras, as the main screen's Next button sends
     * them.
     */
    private fun open(file: File): StyleActivity = Robolectric.buildActivity(StyleActivity::class.java,
            Intent().putExtra("path", file.path).putExtra("previewHeight", 600)).setup().get()

    /**
     * 2000x1000 grey of 100 per channel; 2:1 wide, and scaled to 960x480 on opening.
     */
    private fun grey() = picture(folder.root, "wide.jpg", 2000, 1000, Color.rgb(100, 100, 100))

    /** Idles the main looper until [done]: filters and colourizing run on CommonPool and come back through it. */
    private fun StyleActivity.await(done: StyleActivity.() -> Boolean = { !visible(R.id.progress_circle) }) {
        // 2400 rounds of 25 ms sleep set the limit; each round first runs whatever the background
        // work posted back.
        for (i in 1..2400) { // up to a minute: the first run unpacks and loads TensorFlow
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("still working")
    }

    /** Clicks the view with [id] (a filter's thumbnail has its index in filters.json) and waits. */
    private fun StyleActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        await()
    }

    private fun StyleActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun bitmapOf(view: ImageView): Bitmap = (view.drawable as BitmapDrawable).bitmap

    /**
     * The bitmap currently drawn in the main picture view.
     */
    private val StyleActivity.shown get() = bitmapOf(findViewById(R.id.picture))

    /** The middle pixel is [rgb], give or take JPEG's rounding. */
    private fun assertColor(bitmap: Bitmap, vararg rgb: Int) {
        // Only the middle pixel is checked, so the test pictures are each of one colour.
        val c = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        val diffs = listOf(Color.red(c), Color.green(c), Color.blue(c)).zip(rgb.asList()) { a, e -> Math.abs(a - e) }
        // Each channel may differ from the expected value by at most 3.
        assertTrue("${rgb.asList()} expected, ${Integer.toHexString(c)} shown", diffs.all { it <= 3 })
    }

    /**
     * Analytics events are read back from the log lines under that tag.
     */
    private val events get() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * The logged state for the pencil filter on the 960x480 grey picture, with the blend [alpha]
     * and the colour toggle.
     */
    private fun state(alpha: Int, colored: Boolean) =
            "{alpha=$alpha, color_toggle=$colored, filter_name=pencil, filter_version=1, image_height=480, image_width=960}"

    @Test
    fun opensThePictureWithItsLongerSideAt960AndListsTheFilters() {
        val activity = open(grey())
        // The longer side, 2000, becomes 960 and the shorter scales with it to 480.
        assertEquals(listOf(960, 480), listOf(activity.shown.width, activity.shown.height))
        val row = activity.findViewById<ViewGroup>(R.id.style_container)
        for ((i, name) in listOf("Pencil", "Crayon").withIndex()) {
            assertEquals(name, row.getChildAt(i).findViewById<TextView>(R.id.filterText).text.toString())
            val thumb = BitmapFactory.decodeStream(activity.assets.open("${name.toLowerCase()}-v1-thumb.jpg"))
            // Thumbnail views have ids equal to their filter's index, and show the bundled
            // thumbnail asset unchanged.
            assertTrue(thumb.sameAs(bitmapOf(activity.findViewById(i))))
        }
        // A path with no file makes the activity finish at once.
        assertTrue(open(File(folder.root, "missing.jpg")).isFinishing)
    }

    @Test
    fun aFilterRunsItsModelIsCachedAndTappedAgainGivesTheOriginalBack() {
        val file = grey()
        val activity = open(file)
        // The options menu is built by hand so the save item's visibility can be read.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        val thumb = activity.findViewById<ImageView>(0)
        val plainThumb = bitmapOf(thumb)
        activity.click(0)
        val check = BitmapFactory.decodeStream(activity.assets.open("check-200.png"))
        // The chosen filter's thumbnail becomes its plain thumbnail blended with the check image.
        assertTrue(ImageUtil.mixBitmap(plainThumb, check, 157)!!.sameAs(bitmapOf(thumb)))
        assertColor(activity.shown, 205, 205, 205) // 2:1 takes the rect model: 255 - 100 / 2
        assertTrue(activity.visible(R.id.share_btn) && menu.findItem(R.id.action_save).isVisible)
        // One process_filter event is logged, with the elapsed time and the filter name and
        // version.
        assertTrue(events.single().matches(Regex("process_filter \\{elapsed=.*, filter=pencil - 1}")))

        // the cached result is drawn at once, the model and the looper never run
        val again = open(file)
        // No await: the cached result must already be drawn right after the click.
        again.findViewById<View>(0).performClick()
        assertColor(again.shown, 205, 205, 205)

        activity.click(0)
        assertColor(activity.shown, 100, 100, 100)
        // Tapping the chosen filter again restores the exact plain thumbnail object and hides
        // share and save.
        assertSame(plainThumb, bitmapOf(thumb))
        assertFalse(activity.visible(R.id.share_btn) || menu.findItem(R.id.action_save).isVisible)

        val square = open(picture(folder.root, "square.jpg", 1000, 800, Color.rgb(200, 100, 50)))
        square.click(1)
        assertColor(square.shown, 55, 155, 205) // 5:4 takes the square model, in colour: 255 - x

        // a model that fails gives the picture back unfiltered and caches nothing
        val cached = square.externalCacheDir.list().size
        var result: Bitmap? = null
        // A filter whose model cannot be found still calls back, with the bitmap it was given.
        Filter("missing", "1", "Missing", "grey").apply(square, "square.jpg", square.shown) { result = it }
        square.await { result != null }
        assertColor(result!!, 55, 155, 205)
        // The number of cached files is unchanged, so the failure cached nothing.
        assertEquals(cached, square.externalCacheDir.list().size)
    }

    @Test
    fun theSeekBarAndASwipeBlendAndEachFilterKeepsItsBlend() {
        val activity = open(grey())
        activity.click(0)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = 0
        assertColor(activity.shown, 100, 100, 100)
        seekBar.progress = 128
        // The blend is linear in progress: 100 + (205 - 100) × 128 / 255 ≈ 153.
        assertColor(activity.shown, 153, 153, 153)

        val picture = activity.findViewById<View>(R.id.picture)
        val text = activity.findViewById<TextView>(R.id.mixed_text)
        val t = SystemClock.uptimeMillis()
        // A swipe from x 500 to x 410 drags the blend 90 px to the left.
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, 300f, 0))
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 410f, 300f, 0))
        assertEquals(98, seekBar.progress) // 90 px to the left take a third off
        // 98 / 255 ≈ 38 %, and the colour is 100 + 105 × 98 / 255 ≈ 140.
        assertEquals("38%", text.text.toString())
        assertTrue(activity.visible(R.id.mixed_text))
        assertColor(activity.shown, 140, 140, 140)
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 410f, 300f, 0))
        // The percentage label shows only while the finger is down.
        assertFalse(activity.visible(R.id.mixed_text))

        activity.click(1)
        // Filter 1 starts with its own full blend, and going back to filter 0 restores its 98.
        assertEquals(255, seekBar.progress)
        activity.click(0)
        assertEquals(98, seekBar.progress)
        assertColor(activity.shown, 140, 140, 140)
        activity.click(0)
        assertColor(activity.shown, 100, 100, 100)
    }

    @Test
    fun theColourButtonSwitchesToTheColourizedResultAndBackAndAFilterKeepsIt() {
        val activity = open(picture(folder.root, "red.jpg", 2000, 1000, Color.RED))
        activity.click(0)
        val button = activity.findViewById<View>(R.id.color_btn)
        assertTrue(activity.visible(R.id.color_btn))
        // The colour button's tint is grey while the colourized result is off and blue while it is
        // on.
        assertEquals(Color.parseColor("#AAAAAA"), button.backgroundTintList!!.defaultColor)
        activity.click(R.id.color_btn)
        assertEquals(Color.parseColor("#1565C0"), button.backgroundTintList!!.defaultColor)
        assertColor(activity.shown, 255, 142, 142) // red, as light as the result: 255 - luma 76 / 2
        activity.click(R.id.color_btn)
        assertEquals(Color.parseColor("#AAAAAA"), button.backgroundTintList!!.defaultColor)
        // Off again, the plain result of red is 255 - 76 / 2 = 217 on every channel.
        assertColor(activity.shown, 217, 217, 217)
        // The two color_button events carry color_toggle false and then true.
        assertEquals(listOf(state(255, false), state(255, true)).map { "color_button $it" },
                events.filter { it.startsWith("color_button") })

        activity.click(R.id.color_btn)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = 100
        activity.click(1)
        activity.click(0)
        // Colourizing finishes separately from the filter, so the wait is on colorizedBmp instead
        // of the progress circle.
        activity.await { colorizedBmp != null }
        assertEquals(100, seekBar.progress)
        assertEquals(Color.parseColor("#1565C0"), button.backgroundTintList!!.defaultColor)
        // The blend of 100 keeps colour on: red's green and blue go 0 + 142 × 100 / 255 ≈ 56.
        assertColor(activity.shown, 255, 56, 56)
    }

    @Test
    fun saveWritesTheShownPictureAsJpegAndAsksForAScan() {
        val activity = open(grey())
        activity.click(0)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        // Saving writes exactly one file to Pictures/DeepSketch.
        val saved = File(Environment.getExternalStorageDirectory(), "Pictures/DeepSketch").listFiles().single()
        val jpeg = BitmapFactory.decodeFile(saved.path)
        assertEquals(960, jpeg.width)
        // The saved JPEG keeps the shown 960 px width and the filtered grey of 205.
        assertColor(jpeg, 205, 205, 205)
        val scans = shadowOf(activity.application).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        // Exactly one scan request is broadcast, and it names the saved file.
        assertEquals(listOf(Uri.fromFile(saved)), scans.map { it.data })
        assertEquals("Your art work saved.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("save " + state(255, false)), events.filter { it.startsWith("save") })
    }

    @Test
    fun shareButtonsShowForInstalledAppsAndHandOverTheResult() {
        val file = grey()
        // With neither app installed, both of these share buttons are hidden.
        open(file).run { assertFalse(visible(R.id.share_facebook) || visible(R.id.share_insta)) }
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for (name in listOf("com.facebook.katana", "com.instagram.android")) {
            val main = ComponentName(name, "$name.Main")
            packages.addActivityIfNotPresent(main)
            // A launcher activity is registered for each package so that the activity finds the
            // app installed.
            packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val activity = open(file)
        assertTrue(activity.visible(R.id.share_facebook) && activity.visible(R.id.share_insta))
        val original = activity.shown
        activity.click(0)

        // Cleared first so that the check below sees only this click's share.
        ShareDialog.shared = null
        activity.click(R.id.share_facebook)
        // The dialog gets two photos, the filtered picture first and then the original.
        assertEquals(listOf(activity.shown, original), ShareDialog.shared!!.photos.map { it.bitmap })
        assertEquals("#deepsketch", ShareDialog.shared!!.shareHashtag!!.hashtag)

        for (id in listOf(R.id.share_insta, R.id.share_via)) {
            activity.click(id)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            assertEquals(Intent.ACTION_SEND, send.action)
            // The Instagram button aims its send at that one package; the general share names no
            // package.
            assertEquals(if (id == R.id.share_insta) "com.instagram.android" else null, send.`package`)
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            assertEquals("net.telsatec.deepsketch.fileprovider", uri.authority)
            // The shared stream is a FileProvider URI for a file saved under Pictures/DeepSketch.
            assertTrue(File(Environment.getExternalStorageDirectory(), "Pictures/DeepSketch/${uri.lastPathSegment}").isFile)
        }
        // Each of the three shares logs an event with the current state.
        assertEquals(listOf("share_facebook", "share_insta", "share_via").map { "$it " + state(255, false) },
                events.filter { it.startsWith("share") })

        // Up from the action bar finishes the screen.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
