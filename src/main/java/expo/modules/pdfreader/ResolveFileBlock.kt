/*
 * Turns the url prop into a local file: an http(s) URL is downloaded into the context's cache dir,
 * while a file:// URI or a plain path names the file itself. Runs on the view's PDF thread.
 */
package expo.modules.pdfreader

import android.net.Uri
import java.io.File
import java.net.URL

internal fun resolveFileBlock(url: String, view: ExpoPdfReaderView): File {
    val uri = Uri.parse(url)
    return when (uri.scheme?.lowercase()) {
        "http", "https" -> {
            // One cache file per URL, so loading the same URL again overwrites its earlier copy.
            val file = File(view.context.cacheDir, "pdf-${Integer.toHexString(url.hashCode())}.pdf")
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        }
        "file" -> File(uri.path ?: url)
        else -> File(url)
    }
}
