package am.ds.brokerx8.data

import android.content.Context

import java.io.File

/**
 * On-disk layout for the product photo cache. Files are named by
 * product id and a version string, so a new version gets a new file.
 */
object PhotoFiles {

    fun dir(context: Context): File =
        File(context.filesDir, "photos").apply { mkdirs() }

    /**
     * Example: item 42 with version "v3" gives "42_v3.jpg"; the version goes into the file name
     * unchanged.
     */
    fun name(itemId: Int, version: String): String = "${itemId}_$version.jpg"

    /** Cached photo for a product, or null when there is no version. */
    fun file(context: Context, itemId: Int, version: String?): File? =
        version?.let { File(dir(context), name(itemId, it)) }
}
