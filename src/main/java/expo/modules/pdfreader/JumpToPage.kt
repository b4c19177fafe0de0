/*
 * Rebuilds the page window around a target page, clears the old views on the main thread, renders
 * the new pages and then scrolls to the target once layout has run. The window starts five pages
 * before the target and spans up to twenty pages. Two-up mode renders the whole window in one
 * pass; single mode renders and appends one page at a time.
 */
package expo.modules.pdfreader

import android.graphics.pdf.PdfRenderer
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ExpoPdfReaderView.jumpToPage(
    targetPage: Int, pdf: PdfRenderer, viewWidth: Int
) {
    try {
        // Example: targetPage 3 with totalPages 100 gives start 0 and end 20; targetPage 98 gives
        // start 93 and end 100.
        val start = maxOf(0, targetPage - 5)
        val end = minOf(totalPages, start + ExpoPdfReaderView.MAX_RENDERED)
        withContext(Dispatchers.Main) {
            resetPagesForJump(this@jumpToPage, start)
            windowStart = start
        }

        if (displayMode == "twoupcontinuous") {
            // 2-up: render all spreads of the window in one pass
            renderTwoUpRange(pdf, totalPages, viewWidth, start, end)
            withContext(Dispatchers.Main) {
                renderedUpTo = end - 1

                if (end < totalPages) showLoadingFooter()
                forceLayoutScrollView()
                currentPageIndex = targetPage
                // The scroll is posted so it runs after the forced layout has measured the new
                // views.
                post { scrollToPage(targetPage, smooth = false) }
            }
            return
        }

        // Single page mode
        for (i in start until end) {
            val bitmap = renderPageBitmap(pdf, i, viewWidth)
            withContext(Dispatchers.Main) {
                val isNight = displayMode == "night"
                val bmp = if (isNight) invertBitmapColors(bitmap) else bitmap
                addPageRowFromBitmap(this@jumpToPage, bmp, i)
            }
        }

        withContext(Dispatchers.Main) {
            renderedUpTo = end - 1

            if (end < totalPages) showLoadingFooter()

            forceLayoutScrollView()
            post { scrollToPage(targetPage, smooth = false) }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being logged as an error.
        throw e
    } catch (e: Exception) {
        Log.e("ExpoPdfReader", "JumpToPage error", e)
    }
}
