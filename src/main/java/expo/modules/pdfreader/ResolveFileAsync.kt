/*
 * Suspending pass-through that returns the File the view's resolveFile gives for the URL.
 */
package expo.modules.pdfreader

import java.io.File

internal suspend fun resolveFileAsync(view: ExpoPdfReaderView, url: String): File {
    return view.resolveFile(url)
}
