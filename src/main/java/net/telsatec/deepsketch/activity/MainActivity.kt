/*
 * Lets the user pick a device album, browse its pictures in a four-column grid, preview one in the
 * collapsing app bar, take a new photo, and send the previewed image to StyleActivity. The
 * activity implements MainView for MainPresenter: onResume asks for albums, displayAlbums fills
 * the action-bar list, selecting an entry asks for that album's pictures, and the presenter calls
 * back into displayPictures and displayPreview. curAlbumIdx, curImagePath and takenPhotoPath
 * survive recreation through the saved-state bundle. A camera photo is handled in two steps:
 * onActivityResult sets isPhotoTaken, and the following onResume inserts the photo instead of
 * reloading albums.
 */
package net.telsatec.deepsketch.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.v4.content.FileProvider
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.photo_item.view.*

import net.telsatec.deepsketch.R
import net.telsatec.deepsketch.model.Album
import net.telsatec.deepsketch.model.Picture
import net.telsatec.deepsketch.presenter.MainPresenter
import net.telsatec.deepsketch.repository.PhotoRepositoryImpl
import net.telsatec.deepsketch.repository.PhotosRepository
import net.telsatec.deepsketch.util.CacheHelper
import net.telsatec.deepsketch.util.ImageUtil
import net.telsatec.deepsketch.util.Permission
import net.telsatec.deepsketch.util.disableDrag
import net.telsatec.deepsketch.view.MainView

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.startActivity

class MainActivity : AppCompatActivity(), AnkoLogger, MainView {
    companion object {
        /**
         * Request code shared by startActivityForResult and the check in onActivityResult; the two
         * must match.
         */
        private const val REQUEST_TAKE_PHOTO = 1
    }

    private lateinit var presenter: MainPresenter
    private var albums: ArrayList<Album>? = null
    /**
     * Becomes true only after displayPictures receives a non-empty list, and gates whether the
     * app-bar listener may show next_btn.
     */
    private var hasImages = false
    /**
     * The same list instance is handed to the adapter, so changes to it appear in the grid after a
     * notify.
     */
    private var pictures: ArrayList<Picture> = ArrayList()
    private var curAlbumIdx = 0
    /**
     * Set before the camera starts, so the output path survives recreation through the saved-state
     * bundle while the camera app is in front.
     */
    private var takenPhotoPath: String? = null
    /**
     * Set by onActivityResult and cleared in onResume, which runs after it, so one captured photo
     * is inserted exactly once.
     */
    private var isPhotoTaken = false
    private var previewHeight = 0
    private var curImagePath: String? = null
    private lateinit var firebaseAnal: FirebaseAnalytics

    /**
     * Saves the three values restoreState reads back, under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        info("onSaveInstanceState, curAlbumIdx = $curAlbumIdx")
        outState?.putInt("curAlbumIdx", curAlbumIdx)
        outState?.putString("curImagePath", curImagePath)
        outState?.putString("takenPhotoPath", takenPhotoPath)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        info("onRestoreInstanceState, ${savedInstanceState?.getInt("curAlbumIdx")}")
        restoreState(savedInstanceState)
    }

    /**
     * Called from onCreate and from onRestoreInstanceState; with a null bundle the index falls
     * back to 0 and both paths to null.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        curAlbumIdx = savedInstanceState?.getInt("curAlbumIdx") ?: 0
        curImagePath = savedInstanceState?.getString("curImagePath")
        takenPhotoPath = savedInstanceState?.getString("takenPhotoPath")
    }

    private lateinit var repository: PhotosRepository

    override fun onDestroy() {
        CacheHelper.cleanupCache(this)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything loads, because the navigation callback in displayAlbums
        // compares against curAlbumIdx.
        restoreState(savedInstanceState)
        setContentView(R.layout.activity_main)
        title = resources.getString(R.string.main_title)

        repository = PhotoRepositoryImpl(applicationContext)
        presenter = MainPresenter(this, repository)
        firebaseAnal = FirebaseAnalytics.getInstance(this)

        initAppbar()
        initCameraButtonListener()
        initNextButtonListener()
    }

    override fun onResume() {
        super.onResume()
        info("onResume")

        // Without read access nothing is loaded; the whole method stops here.
        if (!ensurePermissions())
            return

        // Only the new photo is added to the current grid, so albums are not reloaded after a
        // capture.
        if (isPhotoTaken) {
            takenPhotoPath?.let {
                // This mutates the same list the adapter holds, since displayPictures passes its
                // list to both, so notifyDataSetChanged sees the new entry. A grid that showed no
                // images yet has no adapter, so it is set up with the photo first.
                pictures.add(0, Picture(it))
                val rv = recyclerView
                if (rv.adapter == null) displayPictures(pictures)
                // GridLayoutManager extends LinearLayoutManager, so this cast holds for the grid
                // set in displayPictures.
                rv.adapter.notifyDataSetChanged()
                (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
                displayPreview(Picture(it))
            }
            isPhotoTaken = false
        } else {
            presenter.loadAlbums()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                firebaseAnal.logEvent("action_about", null)
                startActivity<AboutActivity>()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Cancelled captures, or a lost target path, leave isPhotoTaken false, so onResume reloads
     * albums as usual.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_TAKE_PHOTO) {
            val takenImagePath = takenPhotoPath
            if (resultCode != Activity.RESULT_OK || takenImagePath == null)
                return

            // The photo itself is handled in onResume, which Android runs after this callback.
            isPhotoTaken = true
            ImageUtil.requestMediaScan(File(takenImagePath), this)
        }
    }

    override fun displayAlbums(albums: ArrayList<Album>) {
        this.albums = albums
        info("albums: $albums")
        val adapter = ArrayAdapter<Album>(supportActionBar?.themedContext,
                android.R.layout.simple_spinner_item,
                android.R.id.text1, albums)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        supportActionBar?.navigationMode = ActionBar.NAVIGATION_MODE_LIST
        // keptPath is read before curAlbumIdx changes; setPreview runs after loadPictures so the
        // kept picture replaces whatever that call previews.
        supportActionBar?.setListNavigationCallbacks(adapter, object : ActionBar.OnNavigationListener {
            override fun onNavigationItemSelected(itemPosition: Int, itemId: Long): Boolean {
                // Reselecting the current album, as after recreation, keeps its previewed picture
                // over the first one that loadPictures previews.
                val keptPath = curImagePath.takeIf { itemPosition == curAlbumIdx }
                curAlbumIdx = itemPosition
                val album = albums[itemPosition]
                presenter.loadPictures(album)
                keptPath?.let { setPreview(it) }
                return true
            }
        })
        // Selecting the saved index fires the navigation callback, which loads that album's
        // pictures.
        supportActionBar?.setSelectedNavigationItem(curAlbumIdx)
        supportActionBar?.setDisplayShowCustomEnabled(true)
    }

    /**
     * An empty album only shows a toast and returns, so the previous grid, list and hasImages stay
     * as they were.
     */
    override fun displayPictures(pictures: ArrayList<Picture>) {
        if (pictures.isEmpty()) {
            val text = resources.getString(R.string.no_image)
            val duration = Toast.LENGTH_SHORT
            val toast = Toast.makeText(this, text, duration)
            toast.show()
            return
        } else {
            this.pictures = pictures
        }
        hasImages = true
        val rv = recyclerView
        // A click previews the picture, expands the app bar, and scrolls the grid so the clicked
        // cell is at the top; its index comes from indexOf on this list.
        val listener = { item: Picture ->
            val idx = pictures.indexOf(item)
            info("photo [${item}.path] clicked")
            setPreview(item.path)
            appbar.setExpanded(true, true)
            recyclerView.let {
                (it.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(idx, 0)
            }
        }
        rv.adapter = PhotoRecyclerAdapter(pictures, listener)
        rv.setHasFixedSize(true)

        // Four columns per row.
        rv.layoutManager = GridLayoutManager(this, 4)
    }

    override fun displayPreview(picture: Picture) {
        next_btn.visibility = View.VISIBLE
        setPreview(picture.path)
    }

    /**
     * When the preview is zoomed, the visible region is captured from the view's drawing cache and
     * saved as a JPEG, and that file's path is passed on; otherwise the original path is.
     */
    private fun initNextButtonListener() {
        next_btn.setOnClickListener {
            firebaseAnal.logEvent("action_next", null)
            val zoomed = preview.isZoomed
            val path = if (zoomed) {
                // Destroying the cache first forces buildDrawingCache to capture the current zoom
                // instead of an older bitmap.
                preview.destroyDrawingCache()
                preview.buildDrawingCache()
                ImageUtil.saveBmpToJpgCache(this, preview.drawingCache)
            } else {
                curImagePath
            }
            info("path: $path, curImagePath: $curImagePath")
            startActivity<StyleActivity>("path" to path, "previewHeight" to previewHeight)
        }
    }

    /**
     * Both failure cases show the same toast and return before takenPhotoPath is set.
     */
    private fun initCameraButtonListener() {
        camera_btn.setOnClickListener {
            firebaseAnal.logEvent("action_camera", null)
            // Clears leftovers from an earlier capture so a cancelled one cannot reinsert an old
            // photo.
            takenPhotoPath = null
            isPhotoTaken = false
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            val componentName = intent.resolveActivity(packageManager)
            if (componentName == null) {
                val text = "Camera not supported"
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(this, text, duration)
                toast.show()
                return@setOnClickListener
            }
            // Create the File where the photo should go
            val photoFile = ImageUtil.createCameraFileOrNull()
            if (photoFile == null) {
                val text = "Camera not supported"
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(this, text, duration)
                toast.show()
                return@setOnClickListener
            }

            takenPhotoPath = photoFile.absolutePath
            // Continue only if the File was successfully created
            val photoUri: Uri =
                    FileProvider.getUriForFile(this, "net.telsatec.deepsketch.fileprovider",
                            photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }

    /**
     * The app bar takes the computed preview height, and the button container is 100 px taller
     * than it.
     */
    private fun initAppbar() {
        val previewHeight = calculatePreviewHeight()
        appbar.layoutParams.height = previewHeight
        appbar.disableDrag()

        val frlp = button_container.layoutParams
        frlp.height = previewHeight + 100

        // Buttons show only when the bar is fully or nearly expanded; for example with
        // totalScrollRange 800, an offset of -20 shows them, -300 hides them, and -800 leaves them
        // unchanged.
        appbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                appBarLayout.let {
                    val absOffset = Math.abs(verticalOffset)
                    if (absOffset == it.totalScrollRange) {
                        return@let
                    }
                    if (verticalOffset == 0 || Math.abs(verticalOffset) <= 25) {
                        if (hasImages)
                            next_btn.show()
                        camera_btn.show()
                    } else {
                        next_btn.hide()
                        camera_btn.hide()
                    }
                }
            }
        })
    }

    /**
     * Screen height minus 222 dp in pixels, also stored in the field passed to StyleActivity; for
     * example 1920 px at density 3 gives 1920 - 666 = 1254.
     */
    private fun calculatePreviewHeight(): Int {
        val displayMetrics = resources.displayMetrics
        val heightPixels = resources.displayMetrics.heightPixels
        previewHeight = (heightPixels - 222 * displayMetrics.density).toInt()
        info("previewHeight: $previewHeight")
        return previewHeight
    }

    /**
     * Checks read permission only but requests both read and write; false tells onResume to skip
     * loading.
     */
    private fun ensurePermissions(): Boolean {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!Permission.havePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Permission.checkAndRequestPermission(this, permissions)
            return false
        }
        return true
    }

    /**
     * Zoom is reset first so the new image starts unzoomed and next_btn's isZoomed check refers to
     * it; curImagePath is what gets saved and what next_btn sends.
     */
    private fun setPreview(path: String) {
        preview.setZoom(1f)
        curImagePath = path
        val rotatedBitmap = ImageUtil.rotateBitmap(path)
        preview.setImageBitmap(rotatedBitmap)
    }

    /**
     * Keeps the list reference rather than a copy, so getItemCount reflects items added to it
     * later.
     */
    class PhotoRecyclerAdapter(private val items: List<Picture>, private val listener: (Picture) -> Unit)
        : RecyclerView.Adapter<PhotoRecyclerViewHolder>(), AnkoLogger {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoRecyclerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.photo_item, parent, false)
            return PhotoRecyclerViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoRecyclerViewHolder, position: Int) {
            holder.bind(items[position], listener)
        }

        override fun getItemCount() = items.size

    }

    class PhotoRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AnkoLogger {

        /**
         * Glide loads the file into the cell, and the click listener is set on every bind so a
         * recycled view reports its current item.
         */
        fun bind(item: Picture, listener: (Picture) -> Unit) = with(itemView) {
            Glide.with(itemView.context).load(item.path).into(photo)
            setOnClickListener {
                listener(item)
            }
        }
    }

}
