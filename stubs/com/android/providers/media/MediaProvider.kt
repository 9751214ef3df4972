// Stand-in for the device's media store, which Robolectric lacks: MediaStore.Images.Media over a folder of
// pictures, one bucket per subfolder (a file directly in the folder has no bucket name). Each query runs as SQL,
// the selection inside WHERE (...) as on a device, on a table made from the folder as it is at that moment.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.io.File

class MediaProvider : ContentProvider() {
    companion object {
        /** The folder whose pictures the store holds; the start and the tests set it. */
        var folder: File? = null
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER, " +
                "bucket_display_name TEXT, date_added INTEGER)")
        val root = folder
        root?.walk()?.filter { it.isFile }?.forEach { file ->
            val bucket = file.parentFile.takeIf { it != root }
            db.execSQL("INSERT INTO images (_data, bucket_id, bucket_display_name, date_added) VALUES (?, ?, ?, ?)",
                    arrayOf(file.absolutePath, bucket?.absolutePath?.toLowerCase()?.hashCode(), bucket?.name,
                            file.lastModified() / 1000))
        }
        val where = if (selection == null) "" else " WHERE ($selection)"
        val order = if (sortOrder == null) "" else " ORDER BY $sortOrder"
        val columns = projection?.joinToString() ?: "*"
        return object : CursorWrapper(db.rawQuery("SELECT $columns FROM images$where$order", selectionArgs)) {
            override fun close() {
                super.close()
                db.close()
            }
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
