/*
 * Displays a PDF in one of two modes: a zoomable vertical scroll container for continuous reading,
 * or a snapping RecyclerView pager for single-page reading. Loading waits until the view has a
 * positive width. setUrl stores the URL, and either the first sized onLayout or the polling
 * tryStartLoad starts it. After a document is loaded, a host width change of more than 4 px posts
 * a reflow that re-renders for the new width. Scroll listeners in both modes keep currentPageIndex
 * in step and emit onPageChange. Coroutines run on a main-thread scope, PDF work is confined to
 * one IO thread, and both are torn down on detach.
 */
package expo.modules.pdfreader

import android.content.Context
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    companion object {
        private const val PAGE_CHUNK = 10
        private const val MAX_RENDERED = 20
    }

    // ── Events ────────────────────────────────────────────────────────────
    val onReady              by EventDispatcher()
    val onPageChange         by EventDispatcher()
    val onAnnotationChange   by EventDispatcher()
    val onUndoRedoStateChange by EventDispatcher()
    val onNotePress          by EventDispatcher()
    val onTextPress          by EventDispatcher()

    // ── Props ─────────────────────────────────────────────────────────────
    var currentPageIndex = 0;  private set
    var strokeColorVal   = "#FF0000"
    var strokeWidthVal   = 2f
    var textContentVal   = ""
    var textColorVal     = "#000000"
    var textFontSizeVal  = 14f
    var textBoldVal      = false
    var textItalicVal    = false
    var noteColorVal     = "#FFFF00"

    // ── Internal views ────────────────────────────────────────────────────
    internal val scrollView: ZoomableScrollView
    internal val container: LinearLayout
    private lateinit var pager: RecyclerView          // used in 'single' mode
    private var singleAdapter: SinglePageAdapter? = null
    var activeTool: String? = null

    // ── PDF state ─────────────────────────────────────────────────────────
    internal var renderer: PdfRenderer? = null
    internal var fileDescriptor: ParcelFileDescriptor? = null
    private var renderJob: Job? = null
    private var pendingUrl: String? = null
    private var isLayoutReady = false
    var totalPages = 0
        internal set

    internal var chunkLoading    = false   // guard against concurrent chunk renders
    internal var windowStart     = 0       // page index of pageEntries[0]
    /**
     * Host width at the last reflow. While it is 0, onLayout never schedules a reflow and
     * reflowForHostWidthChange skips its threshold check.
     */
    private var lastHostWidthForPdf = 0

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. Dispatchers.Main lets
     * the coroutines touch views directly.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main
    )
    /**
     * limitedParallelism(1) runs at most one task at a time on this dispatcher. This serialises
     * access to the PdfRenderer, which can have only one page open at a time.
     */
    private val pdfDispatcher = Dispatchers.IO.limitedParallelism(1)

    // ── Zoom ──────────────────────────────────────────────────────────────
    internal var minZoom          = 1f
    internal var maxZoom          = 5f
    internal var currentZoom      = 1f
    internal var currentViewWidth = 0

    // ── Display mode ──────────────────────────────────────────────────────
    internal var displayMode = "continuous"
    internal var renderedUpTo = -1

    // ── Page entries ──────────────────────────────────────────────────────
    val pageEntries        = mutableListOf<PageEntry>()
    // Annotation canvases by page index in single mode
    internal val singlePageCanvases = mutableMapOf<Int, AnnotationCanvasView>()
    internal var loadingFooter      :  android.view.View? = null
    internal var pagePdfW           = intArrayOf()
    internal var pagePdfH           = intArrayOf()

    // ── Annotation state (across all pages) ──────────────────────────────
    val annotationMap = mutableMapOf<Int, MutableList<PdfAnnotation>>()
    val undoStack     = ArrayDeque<UndoEntry>()
    val redoStack     = ArrayDeque<UndoEntry>()

    // ── init ─────────────────────────────────────────────────────────────
    init {
        // Continuous scroll
        scrollView = ZoomableScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            isFillViewport = true
        }
        container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.parseColor("#E8E8E8"))
        }
        setBackgroundColor(Color.parseColor("#E8E8E8"))
        scrollView.addView(container)
        addView(scrollView)

        // sy is the new vertical offset. The visible page is updated before deciding whether
        // another chunk of pages must be loaded.
        scrollView.setOnScrollChangeListener { _, _, sy, _, _ ->
            detectCurrentPage(sy)
            maybeTriggerChunkLoad(sy)
        }

        // Single-page pager
        pager = ZoomRecyclerView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            PagerSnapHelper().attachToRecyclerView(this)
            setBackgroundColor(Color.parseColor("#E8E8E8"))
            overScrollMode = View.OVER_SCROLL_NEVER
            isNestedScrollingEnabled = false
            visibility = View.GONE
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                    // The pager is handled only once scrolling settles, so intermediate fling
                    // positions never produce page events.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    val lm   = rv.layoutManager as? LinearLayoutManager ?: return
                    // findFirstCompletelyVisibleItemPosition returns a negative value when no page
                    // fits entirely, for example a page taller than the screen. In that case the
                    // first partially visible page is used.
                    val page = lm.findFirstCompletelyVisibleItemPosition()
                        .takeIf { it >= 0 } ?: lm.findFirstVisibleItemPosition()
                    // Zoom is reset whenever scrolling settles on a valid page, but onPageChange
                    // fires only when the page index actually changed.
                    if (page >= 0 && page != currentPageIndex) {
                        currentPageIndex = page
                        (pager as? ZoomRecyclerView)?.resetZoom()
                        onPageChange(mapOf("currentPage" to page, "totalPage" to totalPages))
                    } else if (page >= 0) {
                        (pager as? ZoomRecyclerView)?.resetZoom()
                    }
                }
            })
        }
        addView(pager)
    }


    // ── Scroll propagation helper ─────────────────────────────────────────
    internal fun propagateDisallowInterceptFrom(view: android.view.View, disallow: Boolean) {
        // Walks every ancestor up to the root, not just the direct parent, so all enclosing
        // ViewGroups stop or resume intercepting touches together.
        var parent = view.parent
        while (parent is android.view.ViewGroup) {
            parent.requestDisallowInterceptTouchEvent(disallow)
            parent = parent.parent
        }
    }

    // ── Layout ────────────────────────────────────────────────────────────
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The first layout with a positive width marks the view ready and starts any URL that
        // arrived before sizing.
        if (width > 0 && !isLayoutReady) {
            isLayoutReady = true
            pendingUrl?.let { url -> pendingUrl = null; startLoad(url) }
        }
        // Width change after first load: re-render pages at the new width.
        if (renderer != null && isLayoutReady && lastHostWidthForPdf > 0 && width > 0) {
            // Changes of 4 px or less are ignored, so small layout jitter does not cause a full
            // re-render.
            if (abs(width - lastHostWidthForPdf) > 4) {
                // Posted to run after the current layout pass
                post { reflowForHostWidthChange() }
            }
        }
    }

    /** Re-renders pages when the host view width changes. */
    private fun reflowForHostWidthChange() {
        val w = width
        if (renderer == null || w <= 0) return
        // Rechecked because several layouts may each post a reflow. For example, if the width goes
        // from 1080 to 720, the first posted run records 720, and a second sees |720 − 720| = 0 ≤
        // 4 and returns.
        if (lastHostWidthForPdf > 0 && abs(w - lastHostWidthForPdf) <= 4) return
        lastHostWidthForPdf   = w
        currentViewWidth      = w

        if (displayMode == "single") {
            forcePagerLayout()
            singleAdapter?.notifyDataSetChanged()
            forcePagerLayout()
            // Clamped into 0..totalPages−1, or 0 when there are no pages. The scroll is posted so
            // it runs after the pager has rebound its items.
            val page   = currentPageIndex.coerceIn(0, maxOf(0, totalPages - 1))
            post { scrollToPage(page, false) }
        } else {
            triggerRender()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling the scope stops any pending tryStartLoad retry. A cancelled scope never runs
        // new launches, so loading is not restarted through it if the view is reattached.
        renderJob?.cancel(); scope.cancel(); safeCloseRenderer()
    }

    // ── setUrl ────────────────────────────────────────────────────────────
    fun setUrl(url: String?) {
        // A null or blank URL is ignored and the current document stays loaded.
        if (url.isNullOrBlank()) return
        pendingUrl = url
        // Before layout, tryStartLoad is posted while pendingUrl stays set, so onLayout can also
        // pick it up. Whichever path runs first clears pendingUrl, and the other then finds
        // nothing to load.
        if (isLayoutReady) startLoad(url) else post { tryStartLoad() }
    }

    private fun tryStartLoad() {
        val url = pendingUrl ?: return
        // Polls every 50 ms on the main scope until the view has a positive width.
        if (width > 0) { isLayoutReady = true; pendingUrl = null; startLoad(url) }
        else scope.launch { delay(50); tryStartLoad() }
    }

    // ── setDisplayMode ────────────────────────────────────────────────────
    fun setDisplayMode(mode: String?) {
        // Null falls back to continuous, and lowercasing lets "Single" match "single". Any other
        // string is stored as given.
        val norm = mode?.lowercase() ?: "continuous"
        if (norm == displayMode) return
        displayMode = norm
        // Re-renders only when a document is open and the view has been laid out. Otherwise only
        // the field changes.
        if (renderer != null && isLayoutReady) triggerRender()
    }

    // ── setInitialPage ────────────────────────────────────────────────────
    fun setInitialPage(page: Int) {
        // Out-of-range pages are ignored. This includes every page while totalPages is still 0,
        // before a document has loaded.
        if (page < 0 || page >= totalPages) return
        currentPageIndex = page
        if (displayMode == "single") {
            post { scrollToPage(page, false) }
            return
        }
        // Index of the last page in the loaded window. For example, windowStart 10 with 20 entries
        // covers pages 10..29.
        val last = windowStart + pageEntries.size - 1
        if (page in windowStart..last) {
            post { scrollToPage(page, false) }
        } else {
            // Need to slide the window to include this page first.
            jumpToPage(page)
        }
    }

    /**
     * Values are stored without clamping or checking that minZoom does not exceed maxZoom.
     */
    fun setMinZoom(v: Double) { minZoom = v.toFloat() }
    fun setMaxZoom(v: Double) { maxZoom = v.toFloat() }

}
