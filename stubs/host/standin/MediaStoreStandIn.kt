/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks. A file
 * inserted with RELATIVE_PATH and DISPLAY_NAME lives at that path under the external storage
 * folder; it can be written, read, queried for its OpenableColumns and deleted. The tests install
 * it; the app never does.
 */
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
    private val files = ConcurrentHashMap<Uri, File>()
    private val nextId = AtomicLong(1)

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val f = File(Environment.getExternalStorageDirectory(),
            "${values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)}/${values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}")
        f.parentFile?.mkdirs()
        f.createNewFile()
        return ContentUris.withAppendedId(uri, nextId.getAndIncrement()).also { files[it] = f }
    }

    fun file(uri: Uri): File = files[uri] ?: throw FileNotFoundException(uri.toString())

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { file(uri).let { addRow(arrayOf(it.name, it.length())) } }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (files.remove(uri)?.delete() == true) 1 else 0

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
