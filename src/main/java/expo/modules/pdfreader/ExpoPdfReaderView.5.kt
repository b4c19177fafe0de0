/*
 * Renders a PDF as a column of page bitmaps, one window of up to 20 pages at a time. Bitmaps are
 * rendered on the caller's dispatcher, while view changes and the window fields are switched to
 * the main thread. renderScrollModeAround sets the window bounds, fills rows singly or in pairs
 * through renderTwoUpRange, then scrolls to the anchor page.
 */
package expo.modules.pdfreader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@SuppressLint("ViewConstructor")
class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    private var windowStart = 0
    /**
     * Per-page PDF sizes indexed by page number; a missing entry falls back to 1f when a row is
     * added.
     */
    private var pagePdfW = IntArray(0)
    private var pagePdfH = IntArray(0)
    private var displayMode: String = "singlecontinuous"
    /**
     * Index of the last rendered page; set to lo - 1 when a window starts, so no page counts as
     * rendered yet.
     */
    private var renderedUpTo = -1

    private val scrollView = ZoomableScrollView(context)
    private lateinit var pager: RecyclerView

    // Shows the scroll view and renders a window of up to 20 pages starting 5 pages before
    // `anchorPage`, then scrolls to the anchor page. In two-up continuous mode the window is
    // rendered as rows of two pages.
    private suspend fun renderScrollModeAround(pdf: PdfRenderer, pageCount: Int, viewWidth: Int, anchorPage: Int) {
        withContext(Dispatchers.Main) { scrollView.visibility = View.VISIBLE; pager.visibility = View.GONE }
        // Requires pageCount of at least 1, since coerceIn throws when the range is empty.
        val anchor = anchorPage.coerceIn(0, pageCount - 1)
        val lo = maxOf(0, anchor - 5)
        // For example, anchor 30 with 40 pages gives lo 25 and hi 40, so 15 pages; anchor 2 gives
        // pages 0 to 19.
        val hi = minOf(pageCount, lo + 20)
        withContext(Dispatchers.Main) { windowStart = lo; renderedUpTo = lo - 1 }
        if (displayMode == "twoupcontinuous") {
            renderTwoUpRange(pdf, pageCount, viewWidth, lo, hi)
            withContext(Dispatchers.Main) {
                renderedUpTo = (hi - 1).coerceIn(0, pageCount - 1)
                if (hi < pageCount) showLoadingFooter()
                forceLayoutScrollView()
                // Posted so the scroll runs after the forced layout has placed the rows.
                post { scrollToPage(anchor, smooth = false) }
            }
            return
        }
        for (i in lo until hi) {
            val bmp = renderPageBitmap(pdf, i, viewWidth)
            withContext(Dispatchers.Main) {
                addPageRow(bmp, i, pagePdfW.getOrNull(i)?.toFloat() ?: 1f, pagePdfH.getOrNull(i)?.toFloat() ?: 1f)
            }
        }
        withContext(Dispatchers.Main) {
            renderedUpTo = (hi - 1).coerceIn(0, pageCount - 1)
            if (hi < pageCount) showLoadingFooter()
            forceLayoutScrollView()
            post { scrollToPage(anchor, smooth = false) }
        }
    }

    // Renders pages [startPage, endPage) in pairs, each page at half the view width. The second
    // page of a pair is null when it lies past the end of the range or the document.
    suspend fun renderTwoUpRange(pdf: PdfRenderer, pageCount: Int, viewWidth: Int, startPage: Int, endPage: Int) {
        // Keeps the page width at least 1 when the view is narrower than 2 pixels.
        val halfW = (viewWidth / 2).coerceAtLeast(1)
        var p = startPage
        while (p < endPage) {
            val a = renderPageBitmap(pdf, p, halfW)
            // For example, range [4, 7) with 10 pages gives rows (4, 5) and (6, null).
            val b = if (p + 1 < minOf(endPage, pageCount)) renderPageBitmap(pdf, p + 1, halfW) else null
            withContext(Dispatchers.Main) {
                renderTwoUpRow(a, p, b, if (b != null) p + 1 else null, viewWidth)
            }
            p += 2
        }
    }

}
