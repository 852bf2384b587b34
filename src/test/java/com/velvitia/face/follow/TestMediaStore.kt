/*
 * Serves image rows to the app's content resolver in Robolectric tests. The rows are kept in a
 * list, and each photo's bytes are kept in a cache file. install registers the provider under the
 * MediaStore authority. The companion insert then adds a row through the resolver, writes the JPEG
 * through openFile, and notifies observers of the images table. query answers only image URIs,
 * newest first, and fills whichever columns were asked for. delete runs a one-shot confirmDelete
 * hook before removing the row and its file.
 */
package com.velvitia.face.follow

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The device's media provider for tests: image rows in memory, each one a file. */
class TestMediaStore : ContentProvider() {
    /**
     * modified fills both date columns and is the key query sorts on.
     */
    class Row(val id: Long, val file: File, val bucket: String, val modified: Long)

    /**
     * Kept in insertion order. query sorts by modified, so this order never reaches callers.
     */
    val rows = mutableListOf<Row>()
    /** Set to make a delete fail as it does for another app's photo on Q+, until the user allows it. */
    var confirmDelete: (() -> Unit)? = null

    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Matches the Uri's numeric last segment against row ids and returns null when none matches.
     * openFile's !! turns that null into a NullPointerException.
     */
    private fun find(uri: Uri) = rows.firstOrNull { it.id == ContentUris.parseId(uri) }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // With no projection the cursor gets the id, modified-date and file-path columns.
        val cols = projection ?: arrayOf("_id", "date_modified", "_data")
        val c = MatrixCursor(cols)
        // Only the images table: no thumbnails, so Glide decodes the photo itself.
        if (!uri.path!!.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.path!!)) return c
        // A numeric last segment picks one row, so .../media/3 returns only id 3. The plain table
        // Uri ends in the non-numeric segment media, so one is null and every row is returned.
        val one = uri.lastPathSegment?.toLongOrNull()
        rows.filter { one == null || it.id == one }.sortedByDescending { it.modified }.forEach { r ->
            c.addRow(cols.map {
                // Each requested column is mapped to a row field. Any unknown name gets null, so
                // any projection is accepted.
                when (it) {
                    "_id" -> r.id; "datetaken", "date_modified" -> r.modified; "mime_type" -> "image/jpeg"
                    "bucket_display_name" -> r.bucket; "orientation" -> 0; "_data" -> r.file.path; else -> null
                }
            })
        }
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids count from 1 in insert order, so the third insert gets id 3 and the file media/3.jpg
        // under the cache dir.
        val id = rows.size + 1L
        val file = File(context!!.cacheDir, "media/$id.jpg").apply { parentFile!!.mkdirs() }
        // Without values the bucket is Pictures and modified falls back to the id, so later
        // inserts sort as newer.
        rows += Row(id, file, values?.getAsString("bucket_display_name") ?: "Pictures", values?.getAsLong("date_modified") ?: id)
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(find(uri)!!.file, ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        // The hook is cleared before it runs, so only the first delete after it is set calls it.
        // If the hook throws, the row stays and the next delete goes through.
        confirmDelete?.let { confirmDelete = null; it() }
        val row = find(uri) ?: return 0
        rows.remove(row)
        row.file.delete()
        // Notifying the table Uri lets anything observing the image list reload after a removal.
        context!!.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        return 1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Robolectric registers the built provider for MediaStore.AUTHORITY, so the app's resolver
         * calls on media URIs reach this instance.
         */
        fun install(): TestMediaStore = Robolectric.buildContentProvider(TestMediaStore::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()

        /** Inserts a photo the way a camera app does: a row, then the JPEG written through its Uri. */
        fun insert(bitmap: Bitmap, bucket: String, modified: Long): Uri {
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            val values = ContentValues().apply { put("bucket_display_name", bucket); put("date_modified", modified) }
            // This reaches the provider's insert, which creates only the row and the file path.
            // The bytes are written next.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            // openOutputStream goes through openFile with a write mode, so the JPEG at quality 95
            // lands in the row's cache file.
            resolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
            return uri
        }
    }
}
