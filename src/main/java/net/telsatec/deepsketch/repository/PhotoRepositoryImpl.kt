/*
 * Answers album and picture queries from the device's MediaStore images. Albums are the distinct
 * bucket names, sorted case-insensitively behind a leading default album. Picking that default
 * album lists every image, while any other album lists only images whose bucket display name
 * matches, newest first.
 */
package net.telsatec.deepsketch.repository

import android.content.Context
import android.provider.MediaStore
import net.telsatec.deepsketch.R
import net.telsatec.deepsketch.model.Album
import net.telsatec.deepsketch.model.Picture

class PhotoRepositoryImpl(val context: Context) : PhotosRepository {

    /**
     * Sort key that ignores case, so "apple" sorts before "Zoo".
     */
    fun selector(a: Album): String = a.albumName.toLowerCase()

    override fun getAlbums(): ArrayList<Album> {
        val albums = ArrayList<Album>()

        // The selection relies on the provider wrapping it in parentheses, turning the clause into
        // WHERE (1) GROUP BY 1,(2) and yielding one row per bucket rather than per image.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            ), "1) GROUP BY 1,(2", null, null
        )?.use { cursor ->
            val nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // A bucket without a name is skipped
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameColumn) ?: continue
                albums.add(Album(name))
            }
            if(albums.size > 1) albums.sortBy { album -> selector(album) }
        }
        // Added after sorting so the default album is always first, even when the query returns no
        // cursor.
        albums.add(0, Album(context.getString(R.string.default_album_name)))
        return albums
    }

    override fun getPictures(album: Album): ArrayList<Picture> {
        val pictures = ArrayList<Picture>()
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media._ID
        )
        val selection: String?
        val selectionArgs: Array<String>?
        if (album.albumName == context.getString(R.string.default_album_name)) {
            selection = null
            selectionArgs = null
        } else {
            selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?"
            selectionArgs = arrayOf(album.albumName)
        }
        context.contentResolver.query(
            uri, projection, selection, selectionArgs,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            val columnIndexData = cursor.getColumnIndexOrThrow(projection[0])
            val columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)

            // Rows with a null file path are skipped.
            while (cursor.moveToNext()) cursor.getString(columnIndexData)?.let {
                val id = cursor.getString(columnIndexId)
                pictures.add(Picture(it))

            }
        }
        return pictures
    }
}
