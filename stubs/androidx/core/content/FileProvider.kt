/*
 * Stand-in for androidx.core's FileProvider (not served as a jar here): getUriForFile gives a content
 * URI (content://<authority>/<root name>/<path>) for a file under one of the roots that the manifest's
 * provider declares in its android.support.FILE_PROVIDER_PATHS meta-data (files-path, cache-path,
 * external-files-path, external-cache-path), and the provider serves that file to the app that receives
 * it: query (display name, size), getType, openFile.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {

    /**
     * Unlike androidx's FileProvider, whose attachInfo throws unless the provider is not exported
     * and grants URI permissions, this stub checks neither.
     */
    override fun onCreate(): Boolean = true

    private fun fileFor(uri: Uri): File {
        val path = uri.encodedPath.orEmpty().removePrefix("/")
        val tag = Uri.decode(path.substringBefore('/'))
        val root = roots(context!!, uri.authority!!)[tag]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, Uri.decode(path.substringAfter('/', ""))).canonicalFile
        if (!file.path.startsWith(root.path + File.separator)) {
            throw SecurityException("Resolved path jumped beyond configured root")
        }
        return file
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val file = fileFor(uri)
        val cols = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(cols.toTypedArray(), 1).apply {
            addRow(cols.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun getType(uri: Uri): String {
        val ext = fileFor(uri).extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (fileFor(uri).delete()) 1 else 0

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path.startsWith(it.value.path + File.separator) }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val rel = path.substring(root.path.length + 1)
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(rel, "/")).build()
        }

        /** The roots the provider with [authority] declares, by name. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // A tag without a name is skipped here, whereas androidx's FileProvider throws
                // IllegalArgumentException for an empty name.
                val name = parser.getAttributeValue(null, "name") ?: continue
                // Only these four tags are read; external-path and external-media-path roots,
                // which androidx's FileProvider supports, are skipped here.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path").orEmpty()).canonicalFile
            }
            return roots
        }
    }
}
