/*
 * Shows a photo passed in by file path and lets the user apply one filter at a time from a list
 * that StylePresenter supplies through displayFilters. The image flows from originBmp through
 * Filter.apply into filteredBmp, optionally through colorize into colorizedBmp, and is then
 * blended back with originBmp at the seek bar's level. drawPicture puts each result on screen and
 * records it in curBmp, which is what save and share read. isInProcessing and the
 * lastFilter/lastFilterView pair carry selection state between taps. onCreate must finish
 * initPreview before initButtons, because the rest of the screen reads originBmp and colorBtn.
 */
package net.telsatec.deepsketch.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSeekBar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.github.clans.fab.FloatingActionMenu
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File

import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

import net.telsatec.deepsketch.R
import net.telsatec.deepsketch.model.Filter
import net.telsatec.deepsketch.presenter.StylePresenter
import net.telsatec.deepsketch.repository.FilterRepository
import net.telsatec.deepsketch.repository.FilterRepositoryImpl
import net.telsatec.deepsketch.util.ImageUtil
import net.telsatec.deepsketch.util.SwipeTouchListener
import net.telsatec.deepsketch.util.TouchImageView
import net.telsatec.deepsketch.util.setNormalColor
import net.telsatec.deepsketch.view.StyleView

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * Implements StyleView so the presenter can call back into it. Every bitmap field here is replaced
 * or cleared only on the UI side of the flow, through the methods below.
 */
class StyleActivity : AppCompatActivity(), AnkoLogger, StyleView {
    private lateinit var presenter: StylePresenter
    private lateinit var repository: FilterRepository

    /**
     * Set in initButtons, which onCreate reaches only after initPreview has succeeded.
     */
    private lateinit var colorBtn: ColorButton
    /**
     * Stays null until onCreateOptionsMenu runs, so every write to it goes through ?. to cover
     * callbacks that arrive earlier.
     */
    private var saveMenu: MenuItem? = null

    private lateinit var filters: List<Filter>
    /**
     * Holds the filter that is currently applied. It is set back to null when the same filter is
     * tapped again, but lastFilterView keeps the old thumbnail so it can still be unhighlighted on
     * the next pick.
     */
    private var lastFilter: Filter? = null
    private var lastFilterView: ImageView? = null
    /**
     * Holds the raw output of Filter.apply. It is cleared before each run, so the seek bar
     * listener and toggle do nothing while a filter is in progress.
     */
    private var filteredBmp: Bitmap? = null
    /**
     * Left non-private. The code shown here only reads it in the seek bar listener and clears it
     * in setEnvBeforeFilter.
     */
    var colorizedBmp: Bitmap? = null
    private var mixedBmp: Bitmap? = null
    /**
     * Holds whatever drawPicture last showed. Save and every share button use it.
     */
    private var curBmp: Bitmap? = null

    /**
     * Set to true just before Filter.apply and cleared in setAfterFilter. Taps on filters are
     * ignored in between.
     */
    private var isInProcessing = false
    private lateinit var originBmp: Bitmap
    private lateinit var originPath: String

    internal lateinit var firebaseAnal: FirebaseAnalytics

    companion object {
        const val RGB_COLORED = "#1565C0"
        const val RGB_UNCOLORED = "#AAAAAA"
        const val PKG_NAME_FACEBOOK = "com.facebook.katana"
        const val PKG_NAME_INSTAGRAM = "com.instagram.android"
    }

    /**
     * Once initPreview fails, the activity has already called finish, so the remaining setup and
     * the filter load are skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_style)

        repository = FilterRepositoryImpl(applicationContext)
        presenter = StylePresenter(this, this, repository)

        initActivity()
        if (!initPreview()) {
            return
        }
        initButtons()
        initSeekBar()

        presenter.loadFilters()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.style_menu, menu)
        // The save action starts hidden and becomes visible only in setAfterFilter, once a filter
        // has produced a result.
        saveMenu = menu.findItem(R.id.action_save)?.also {
            it.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_save -> {
                firebaseAnal.logEvent("save", getCurrentState())
                info("save button clicked")
                // Writes the on-screen bitmap, not the original, to the media store as a JPEG.
                ImageUtil.saveBmpToJpgMedia(this, curBmp!!)
                val toast = Toast.makeText(this, "Your art work saved.", Toast.LENGTH_SHORT)
                toast.show()
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun initSeekBar() {
        findViewById<AppCompatSeekBar>(R.id.seekBar).also {
            // Starts at 255, the same value that ColorButton.reset restores.
            it.progress = 255
        }
        findViewById<AppCompatSeekBar>(R.id.seekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        (if (colorBtn.colored) colorizedBmp else filteredBmp)?.let {
                            mixedBmp = ImageUtil.mixBitmap(originBmp, it, progress)
                            mixedBmp?.let { drawPicture(it) }
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })
    }

    private fun initButtons() {
        colorBtn = ColorButton(findViewById(R.id.color_btn))
        initShare()
    }

    private fun initPreview(): Boolean {
        // Expects the "path" and "previewHeight" extras from the launching intent. previewHeight
        // sets the image area's height, and the button area is made 100 pixels taller.
        originPath = intent.extras.getString("path")
        val previewHeight = intent.extras.getInt("previewHeight")
        info("path:$originPath")
        findViewById<FrameLayout>(R.id.image_container).run {
            layoutParams.height = previewHeight
        }
        findViewById<FrameLayout>(R.id.button_container).run {
            layoutParams.height = (previewHeight + 100)
        }
        val rotatedBmp = ImageUtil.rotateBitmap(originPath)
        // If rotateBitmap returns null, nothing can be shown, so the activity closes and tells
        // onCreate to stop.
        if (rotatedBmp == null) {
            finish()
            return false
        }

        // Every filter, blend and colorize step works on this resized copy. The full file is
        // reached only through originPath, which is handed to Filter.apply.
        originBmp = ImageUtil.resizeBmpByLong(rotatedBmp, 960)
        drawPicture(originBmp)
        return true
    }

    private fun initActivity() {
        title = resources.getString(R.string.style_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        firebaseAnal = FirebaseAnalytics.getInstance(this)

        // Read-only mode on the preview. Touch behaviour is swapped separately by
        // turnOffTouchListener and turnOnTouchListener.
        findViewById<TouchImageView>(R.id.picture).apply { setReadOnly(true) }
    }

    override fun displayFilters(filters: ArrayList<Filter>) {
        this.filters = filters

        // Each thumbnail's ImageView id is set to its list index, and the click handler uses
        // view.id to get the Filter back. For example, the third thumbnail has id 2 and maps to
        // filters[2].
        for ((i, filter) in this.filters.withIndex()) {
            val filterView = layoutInflater.inflate(R.layout.filter, null)
            val imageView = filterView.findViewById<ImageView>(R.id.filterImage)
            val textView = filterView.findViewById<TextView>(R.id.filterText)

            filter.drawText(textView)
            filter.drawThumbnail(this, imageView, false)

            imageView.id = i
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    filterSelected(this@StyleActivity, this@StyleActivity.filters[view.id], imageView)
                }
            })

            findViewById<LinearLayout>(R.id.style_container).addView(filterView)
        }
    }

    override fun displayFilterResult(bitmap: Bitmap) {
        TODO("not implemented")
    }

    override fun displayFilterSelected(filter: Filter, result: Bitmap) {
        drawPicture(result)
    }

    private fun filterSelected(context: Context, filter: Filter, filterView: ImageView) {
        // A second tap while a filter is running would start an overlapping run with the shared
        // bitmap fields already cleared, so it is dropped.
        if (isInProcessing) {
            return
        }

        val now = System.currentTimeMillis()

        val lastView = lastFilterView
        if (lastView != null) {
            // Tapping the active filter again turns it off. The color button resets, which sets
            // progress to 255. The filter's saved progress is then restored, the original picture
            // is shown, the thumbnail goes back to unhighlighted, and share and save are hidden.
            // The picture is drawn after the progress is set, so any blend the listener draws on
            // that change is replaced by the original.
            if (filter == lastFilter) {
                info("lastfilter == filter")
                colorBtn.reset()
                colorBtn.hide()

                // Only values strictly between 0 and 255 are restored. 255 is already in place
                // after reset, and 0 is skipped.
                if (filter.progress in 1..254) {
                    findViewById<AppCompatSeekBar>(R.id.seekBar).progress = filter.progress
                }
                drawPicture(originBmp)

                filter.drawThumbnail(this, lastView, false)
                findViewById<FloatingActionMenu>(R.id.share_btn).visibility = View.GONE
                saveMenu?.isVisible = false

                lastFilter = null
                return
            } else {
                info("lastfilter != filter, progress = " + findViewById<AppCompatSeekBar>(R.id.seekBar).progress)
                // Before switching, the previous filter's color flag and blend level are stored on
                // that Filter object. Picking it again later then restores them in the apply
                // callback. For example, leaving at progress 128 brings it back at 128.
                lastFilter?.drawThumbnail(this, lastView, false)
                lastFilter?.colored = colorBtn.colored
                lastFilter?.progress = findViewById<AppCompatSeekBar>(R.id.seekBar).progress
            }
        }
        setEnvBeforeFilter()
        isInProcessing = true
        turnOffTouchListener()

        filter.drawThumbnail(this, filterView, true)
        findViewById<ProgressBar>(R.id.progress_circle).visibility = View.VISIBLE

        // The callback assigns filteredBmp first, because setColored dereferences it and the seek
        // bar listener blends it. A colored filter starts colorize with its saved progress.
        // Otherwise reset draws a blend at 255, the raw result replaces it, and a saved level such
        // as 100 then triggers a blend at 100 through the listener.
        filter.apply(context, originPath, originBmp) {
            filteredBmp = it

            info("filter: ${filter.colored}, ${filter.progress}")
            if (filter.colored) {
                colorBtn.setColored(filter.progress)
            } else {
                colorBtn.reset()

                drawPicture(it)
                if (filter.progress in 1..254) {
                    findViewById<AppCompatSeekBar>(R.id.seekBar).progress = filter.progress
                }
            }

            // Runs inside the callback, so isInProcessing stays true until the result has been
            // handled.
            setAfterFilter()

            // Firebase Analytics
            val elapsed = System.currentTimeMillis() - now
            // Logs the time from the tap to the callback, grouped into the ranges defined in
            // elapsedToString.
            firebaseAnal.logEvent("process_filter", Bundle().apply {
                putString("filter", "${filter.name} - ${filter.version}")
                putString("elapsed", elapsedToString(elapsed))
            })
        }

        // Recorded after apply returns, whenever its callback runs, so the next tap compares
        // against this filter.
        lastFilter = filter
        lastFilterView = filterView
    }

    /**
     * Reverses setEnvBeforeFilter and releases the isInProcessing guard. Its only caller is the
     * apply callback.
     */
    private fun setAfterFilter() {
        findViewById<FloatingActionMenu>(R.id.share_btn).visibility = View.VISIBLE
        saveMenu?.isVisible = true
        turnOnTouchListener()
        findViewById<ProgressBar>(R.id.progress_circle).visibility = View.GONE
        isInProcessing = false
    }

    private fun setEnvBeforeFilter() {
        colorBtn.hide()
        findViewById<FloatingActionMenu>(R.id.share_btn).close(false)
        findViewById<FloatingActionMenu>(R.id.share_btn).visibility = View.GONE
        saveMenu?.isVisible = false

        // Clearing these makes the seek bar listener and toggle find nothing to work on during
        // processing. curBmp is cleared as well, and the save and share controls that read it are
        // hidden above.
        colorizedBmp = null
        filteredBmp = null
        curBmp = null
    }

    private fun turnOffTouchListener() {
        // Swallow all touches on the picture while a filter is running
        findViewById<TouchImageView>(R.id.picture).setOnTouchListener(TurnOffTouchListener)
    }

    private fun turnOnTouchListener() {
        findViewById<TouchImageView>(R.id.picture).setOnTouchListener(object : SwipeTouchListener(baseContext) {
            private val RATE = 3f

            // Each 3 units of swipe distance move the blend by one step, and the result is clamped
            // to 0..255. For example, at progress 200 a distance of 30 gives 190, shown as
            // 190*100/255 = 74%. Setting the seek bar then redraws the picture through its
            // listener.
            private fun setProgress(x: Float) {
                findViewById<TextView>(R.id.mixed_text).apply {
                    visibility = View.VISIBLE

                    val seekBar = this@StyleActivity.findViewById<AppCompatSeekBar>(R.id.seekBar)
                    var progress = seekBar.progress - (x / RATE).toInt()
                    progress = if (progress < 0) {
                        0
                    } else {
                        if (progress > 255) 255 else progress
                    }

                    text = "${progress * 100 / 255}%"
                    this@StyleActivity.findViewById<AppCompatSeekBar>(R.id.seekBar).progress = progress
                }
            }

            override fun onSwipeLeft(distanceX: Float) {
                setProgress(distanceX)
            }

            override fun onSwipeRight(distanceX: Float) {
                setProgress(distanceX)
            }

            // The percentage label is shown only while a swipe is in progress.
            override fun onSwipeEnd() {
                findViewById<TextView>(R.id.mixed_text).visibility = View.GONE
            }
        })
    }

    /**
     * Every path that changes the picture should go through here so curBmp stays in step with the
     * screen.
     */
    internal fun drawPicture(bmp: Bitmap) {
        curBmp = bmp
        findViewById<TouchImageView>(R.id.picture).setImageBitmap(curBmp)
    }

    // Builds the colorized bitmap off the UI thread and hands it back on the UI thread
    private fun colorize(origin: Bitmap, filter: Bitmap, body: (Bitmap) -> Unit) {
        launch(UI) { ColorizeTask(this@StyleActivity, origin, filter, body).colorize() }
    }

    /**
     * Wraps the color floating button. Its colored flag tells the seek bar listener which bitmap
     * to blend and is saved onto each Filter when the user switches filters. Clicks are handed to
     * ColorButtonClick.
     */
    inner class ColorButton(private val fab: FloatingActionButton) : AnkoLogger {
        var colored = false

        init {
            fab.setNormalColor(Color.parseColor(RGB_UNCOLORED))
            fab.onClick { ColorButtonClick(this@StyleActivity, this@ColorButton).invoke(it) }
        }

        fun reset() {
            // If this changes the progress, the listener redraws the picture.
            findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 255
            fab.visibility = View.VISIBLE
            fab.setNormalColor(Color.parseColor(RGB_UNCOLORED))
            colored = false
        }

        /**
         * Must be called only after filteredBmp has been set, as it is at the start of the apply
         * callback. The spinner is shown here, and progress is passed on to ColoredBitmapCallback.
         */
        fun setColored(progress: Int) {
            fab.visibility = View.VISIBLE
            colored = true
            fab.setNormalColor(Color.parseColor(RGB_COLORED))
            findViewById<ProgressBar>(R.id.progress_circle).visibility = View.VISIBLE

            colorize(originBmp, filteredBmp!!, ColoredBitmapCallback(this@StyleActivity, this, progress))
        }

        fun hide() {
            fab.visibility = View.GONE
        }

        internal fun toggle() {
            // Does nothing while filteredBmp is null, for example during a filter run. The
            // progress is reset to 255 before colored flips, so a redraw from that change uses the
            // previous mode. The uncolored branch then draws the raw filtered bitmap over it.
            filteredBmp?.let { bmp ->
                findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 255
                findViewById<FloatingActionMenu>(R.id.share_btn).close(true)
                info("toggle!! $colored")
                colored = !colored

                // Inside run the receiver is the Boolean, which is why the enclosing objects are
                // named with this@ labels.
                colored.run {
                    if (colored) {
                        fab.setNormalColor(Color.parseColor(RGB_COLORED))
                        findViewById<ProgressBar>(R.id.progress_circle).visibility = View.VISIBLE
                        colorize(originBmp, bmp, ToggleBitmapCallback(this@StyleActivity, this@ColorButton))
                    } else {
                        fab.setNormalColor(Color.parseColor(RGB_UNCOLORED))
                        drawPicture(bmp)
                    }
                }
            }
        }
    }

    private fun isInstalled(packageName: String): Boolean {
        // A null launch intent means the package is missing or has no launchable activity.
        return packageManager.getLaunchIntentForPackage(packageName) != null
    }

    private fun initShare() {
        // Buttons for apps that are absent are hidden, but their listeners are still attached
        // below.
        if (!isInstalled(PKG_NAME_FACEBOOK)) {
            findViewById<com.github.clans.fab.FloatingActionButton>(R.id.share_facebook).visibility = View.GONE
        }
        if (!isInstalled(PKG_NAME_INSTAGRAM)) {
            findViewById<com.github.clans.fab.FloatingActionButton>(R.id.share_insta).visibility = View.GONE
        }

        findViewById<com.github.clans.fab.FloatingActionButton>(R.id.share_facebook).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                info("facebook button clicked")
                firebaseAnal.logEvent("share_facebook", getCurrentState())

                val shareDialog = ShareDialog(this@StyleActivity)
                // Shares both the edited picture and the original as two photos in one post,
                // tagged with a hashtag.
                val photo1 = SharePhoto.Builder().setBitmap(curBmp).build()
                val photo2 = SharePhoto.Builder().setBitmap(originBmp).build()

                val content = SharePhotoContent.Builder()
                        .addPhoto(photo1)
                        .addPhoto(photo2)
                        .setShareHashtag(
                                ShareHashtag.Builder().setHashtag("#deepsketch").build()
                        )
                        .build()
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC)
            }
        })


        findViewById<com.github.clans.fab.FloatingActionButton>(R.id.share_insta).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                info("insta button clicked")
                firebaseAnal.logEvent("share_insta", getCurrentState())

                try {
                    // The picture is first written to the media store. A null path ends the click
                    // without sharing. The file is then exposed through this app's FileProvider
                    // authority.
                    val path = ImageUtil.saveBmpToJpgMedia(this@StyleActivity, curBmp!!) ?: return
                    val photoUri = FileProvider.getUriForFile(this@StyleActivity, "net.telsatec.deepsketch.fileprovider", File(path))
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "image/*"
                    share.putExtra(Intent.EXTRA_STREAM, photoUri)
                    // Restricting the package sends the intent only to Instagram. The share_via
                    // handler below leaves it open to any app that accepts images.
                    share.`package` = PKG_NAME_INSTAGRAM
                    startActivity(Intent.createChooser(share, "Share to"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })


        findViewById<com.github.clans.fab.FloatingActionButton>(R.id.share_via).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                info("share via button clicked")
                firebaseAnal.logEvent("share_via", getCurrentState())

                try {
                    val path = ImageUtil.saveBmpToJpgMedia(this@StyleActivity, curBmp!!) ?: return
                    val photoUri = FileProvider.getUriForFile(this@StyleActivity, "net.telsatec.deepsketch.fileprovider", File(path))
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "image/*"
                    share.putExtra(Intent.EXTRA_STREAM, photoUri)
                    startActivity(Intent.createChooser(share, "Share"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    internal fun getCurrentState(): Bundle {
        // Every value is stored as a string, and "null" is used when no filter is selected. Save
        // and each share event log this bundle.
        return Bundle().apply {
            putString("alpha", findViewById<AppCompatSeekBar>(R.id.seekBar).progress.toString())
            putString("color_toggle", colorBtn.colored.toString())
            putString("image_width", originBmp.width.toString())
            putString("image_height", originBmp.height.toString())
            putString("filter_name", lastFilter?.name ?: "null")
            putString("filter_version", lastFilter?.version ?: "null")
        }
    }

    private fun elapsedToString(elapsed: Long): String {
        // The ranges are half-open and get wider as the time grows. For example, 2500 ms gives "2
        // ~ 3 seconds", 8000 ms gives "7 ~ 10 seconds", and anything from 20000 ms up falls into
        // the last range.
        return if (elapsed < 1000) {
            "0 ~ 1 second"
        } else if (elapsed < 2000) {
            "1 ~ 2 seconds"
        } else if (elapsed < 3000) {
            "2 ~ 3 seconds"
        } else if (elapsed < 4000) {
            "3 ~ 4 seconds"
        } else if (elapsed < 5000) {
            "4 ~ 5 seconds"
        } else if (elapsed < 7000) {
            "5 ~ 7 seconds"
        } else if (elapsed < 10000) {
            "7 ~ 10 seconds"
        } else if (elapsed < 15000) {
            "10 ~ 15 seconds"
        } else if (elapsed < 20000) {
            "15 ~ 20 seconds"
        } else {
            "20 ~ seconds"
        }
    }
}
