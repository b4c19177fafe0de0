/*
 * Renders the opened PdfRenderer according to displayMode, after resetting paging and zoom state
 * and clearing the container. "single" shows a paged RecyclerView, "twoup" renders every page into
 * the scroll container, and any other value, including null, renders a window of pages around the
 * current page. PdfRenderer is read on pdfDispatcher, while all view changes run on
 * Dispatchers.Main. When the layout finishes, onReady reports the page count and the view size in
 * density-independent units.
 */
package expo.modules.pdfreader

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is an excerpt of ExpoPdfReaderView. It holds the code that renders the document:
// the page count lookup, the view sizing, the display-mode dispatch and the single-page and two-up layouts.
// Members used here but declared elsewhere in the class:
//   val onReady: ViewEventCallback<Map<String, Any>>
//   val pageEntries: MutableList<PageEntry>
//   suspend fun renderScrollModeAround(pdf: PdfRenderer, pageCount: Int, viewWidth: Int, anchorPage: Int)
//   suspend fun renderTwoUpRange(pdf: PdfRenderer, pageCount: Int, viewWidth: Int, startPage: Int, endPage: Int)
//   class AnnotationCanvasView : View
//   class SinglePageAdapter : RecyclerView.Adapter<SinglePageAdapter.Holder>
//   class ZoomableScrollView : ScrollView
class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    // ── Exposed views ──────────────────────────────────────────────────────────

    lateinit var scrollView: ZoomableScrollView
    lateinit var container: LinearLayout
    private lateinit var pager: RecyclerView
    var loadingFooter: View? = null

    // ── Coroutines ─────────────────────────────────────────────────────────────

    private lateinit var scope: CoroutineScope

    // Dispatcher on which the PdfRenderer is accessed.
    private lateinit var pdfDispatcher: CoroutineDispatcher

    // ── PDF state ──────────────────────────────────────────────────────────────

    var renderer: PdfRenderer? = null
    var displayMode: String? = null // null = not yet set

    /**
     * Clamped to 0..pdfCount-1 before it is used as the scroll-mode anchor; single mode passes it
     * to the pager unclamped.
     */
    var currentPageIndex = 0
        private set
    private var currentViewWidth = 0
    /**
     * Set after onReady to the laid-out width, or to the render width when the view has not been
     * measured yet.
     */
    private var lastHostWidthForPdf = 0

    // Index of the last rendered page; -1 when none has been rendered.
    var renderedUpTo = -1
    var windowStart = 0
    /**
     * Reset together with windowStart and renderedUpTo so a rebuild never inherits an in-flight
     * chunk flag.
     */
    var chunkLoading = false

    private var singleAdapter: SinglePageAdapter? = null

    /**
     * Keyed by page index and cleared on every single-mode rebuild, so canvases from an earlier
     * adapter are not reused.
     */
    val singlePageCanvases = mutableMapOf<Int, AnnotationCanvasView>()

    // ── Zoom ───────────────────────────────────────────────────────────────────

    var currentZoom = 1f

    // ── Rendering ──────────────────────────────────────────────────────────────

    private suspend fun renderDocument() {
        val r = renderer ?: return
        // The page count is read on pdfDispatcher, the dispatcher used for PdfRenderer access.
        val pdfCount = withContext(pdfDispatcher) { r.pageCount }
        if (pdfCount <= 0) return

        // Before layout, width is 0, so the screen width is used instead, for example 0 becomes
        // displayMetrics.widthPixels.
        val viewWidth = width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        if (viewWidth <= 0) return

        currentViewWidth = viewWidth

        // All chunks rebuild from page 0.
        renderedUpTo = -1
        windowStart = 0
        chunkLoading = false

        // Zoom and translation are reset before the children are removed, so new pages start
        // unscaled and centred at the origin.
        withContext(Dispatchers.Main) {
            currentZoom = 1.0f
            container.scaleX = 1f
            container.scaleY = 1f
            container.translationX = 0f
            container.translationY = 0f
            container.removeAllViews()
            pageEntries.clear()
            loadingFooter = null
        }

        // For example, currentPageIndex 12 with pdfCount 10 anchors scroll mode at page 9.
        when (displayMode) {
            "single" -> renderSingleMode()
            "twoup"  -> renderAllPages(r, pdfCount, viewWidth)
            else     -> renderScrollModeAround(
                r,
                pdfCount,
                viewWidth,
                currentPageIndex.coerceIn(0, pdfCount - 1),
            )
        }

        withContext(Dispatchers.Main) {
            val density = resources.displayMetrics.density
            Log.d("ExpoPdfReader", "onReady firing: totalPages=$pdfCount")
            // Pixels are converted to dp, for example a width of 1080 at density 2.625 reports
            // 411.43.
            onReady(mapOf(
                "totalPages" to pdfCount,
                "width"  to (width  / density).toDouble(),
                "height" to (height / density).toDouble()
            ))
            lastHostWidthForPdf = width.takeIf { it > 0 } ?: viewWidth
        }
    }

    // ── Single page mode ───────────────────────────────────────────────────────

    private suspend fun renderSingleMode() {
        withContext(Dispatchers.Main) {
            singlePageCanvases.clear()
            scrollView.visibility = GONE
            pager.visibility      = VISIBLE
            singleAdapter = SinglePageAdapter()
            pager.adapter = singleAdapter
            pager.scrollToPosition(currentPageIndex)
            // The pager was GONE until now, so it is measured and laid out at the host size right
            // away instead of waiting for the next layout pass. This does nothing if the host has
            // no size yet.
            forcePagerLayout()
        }
    }

    private fun forcePagerLayout() {
        val w = width.takeIf { it > 0 } ?: return
        val h = height.takeIf { it > 0 } ?: return
        pager.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )
        pager.layout(0, 0, w, h)
    }

    // ── Two-up mode ────────────────────────────────────────────────────────────

    private suspend fun renderAllPages(pdf: PdfRenderer, pageCount: Int, viewWidth: Int) {
        withContext(Dispatchers.Main) {
            scrollView.visibility = VISIBLE
            pager.visibility      = GONE
        }
        // The whole range 0..pageCount is rendered in one call, with no windowing as in scroll
        // mode.
        renderTwoUpRange(pdf, pageCount, viewWidth, 0, pageCount)
        // Marks every page as rendered.
        withContext(Dispatchers.Main) { renderedUpTo = pageCount - 1 }
    }

}
