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

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Native annotation view for a PDF reader. Annotations live in annotationMap keyed by page index,
 * and every change is reported back through onAnnotationChange and onUndoRedoStateChange. Zoom is
 * applied by scaling and translating container inside scrollView.
 *
 * Native Android implementation of the ExpoPdfReader view.
 *
 * Hosts a [ZoomableScrollView] containing a vertical LinearLayout where each PDF page
 * is added as a View row, and annotation bodies are rendered as overlay child views.
 *
 * @param context The Android context.
 * @param appContext The Expo app context.
 */
@SuppressLint("ViewConstructor")
class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    companion object {
        private const val PAGE_CHUNK = 10
        internal const val MAX_RENDERED = 20
    }

    // ── Events ────────────────────────────────────────────────────────────
    val onReady              by EventDispatcher()
    val onPageChange         by EventDispatcher()
    val onAnnotationChange   by EventDispatcher()
    val onUndoRedoStateChange by EventDispatcher()
    val onNotePress          by EventDispatcher()
    val onTextPress          by EventDispatcher()
    private val onPdfLoaded  by EventDispatcher<Map<String, Any?>>()
    private val onPdfError   by EventDispatcher<Map<String, Any?>>()
    private val onUndoRedoChange by EventDispatcher<Map<String, Any?>>()

    // ── Props ─────────────────────────────────────────────────────────────
    /**
     * Clamped to 0..pdfCount-1 before it is used as the scroll-mode anchor; single mode passes it
     * to the pager unclamped.
     */
    var currentPageIndex = 0;  internal set
    // ── Current tool config ───────────────────────────────────────────────────
    /**
     * The stroke values are used for new annotations and as fallbacks in setAnnotations when an
     * entry has no color or strokeWidth of its own.
     */
    var strokeColorVal   = "#FF0000"
    /**
     * Stroke width is in page units: drawActiveStroke multiplies it by scale(), so 4 at scale 2.5
     * draws a 10 px line.
     */
    var strokeWidthVal   = 2f
    var textContentVal   = ""
    /**
     * Parsed through safeColor when drawn, so an unparseable hex string paints in Color.RED
     * instead of throwing.
     */
    var textColorVal     = "#000000"
    /**
     * Page-unit size: drawTextAnn multiplies it by scale(), so 14 at scale 2 gives 28 px text.
     */
    var textFontSizeVal  = 14f
    var textBoldVal      = false
    var textItalicVal    = false
    /**
     * drawNoteAnn parses this with its own fallback of -256, not the red used for ink and text.
     */
    var noteColorVal     = "#FFFF00"

    // ── Internal views ────────────────────────────────────────────────────
    internal val scrollView: ZoomableScrollView
    /**
     * `ZoomableScrollView` scales and translates this layout, with `currentZoom` holding the scale
     * it applies.
     */
    internal val container: LinearLayout
    private lateinit var pager: RecyclerView          // used in 'single' mode
    private var singleAdapter: SinglePageAdapter? = null
    /**
     * Name of the drawing tool in use, or null when no tool is active. While it is non-null, touch
     * interception by the parent scroller or pager is disallowed.
     */
    var activeTool: String? = null

    // ── PDF state ─────────────────────────────────────────────────────────
    internal var renderer: PdfRenderer? = null
    internal var fileDescriptor: ParcelFileDescriptor? = null
    /**
     * Holds the single window rebuild in flight; jumpToPage cancels it before starting another so
     * an older rebuild cannot overwrite a newer one.
     */
    private var renderJob: Job? = null
    private var pendingUrl: String? = null
    private var isLayoutReady = false
    /** Total pages in the document */
    var totalPages = 0
        /**
         * Drives SinglePageAdapter.getItemCount, so positions at or beyond this count are never
         * bound.
         */
        internal set

    // Chunk-loading state (continuous / twoupcontinuous modes)
    /**
     * Reset together with windowStart and renderedUpTo so a rebuild never inherits an in-flight
     * chunk flag.
     * Set before a load is launched and cleared in that load's finally block, so scroll events that
     * arrive during a load start no second one.
     */
    internal var chunkLoading    = false   // guard against concurrent chunk renders
    /**
     * Page index of pageEntries[0]. Continuous modes hold only a window of pages, and this offset
     * maps a page index to its entry.
     * Page index shown by the first entry of pageEntries; outside two-up mode, entry i shows page
     * windowStart + i.
     */
    /** First page index (absolute) currently in RAM; increases as we prune from top */
    internal var windowStart     = 0       // page index of pageEntries[0]
    /**
     * Host width at the last reflow. While it is 0, onLayout never schedules a reflow and
     * reflowForHostWidthChange skips its threshold check.
     * Set after onReady to the laid-out width, or to the render width when the view has not been
     * measured yet.
     * safeCloseRenderer resets this to 0 together with the renderer and descriptor.
     */
    private var lastHostWidthForPdf = 0

    // ── Coroutine scope ──────────────────────────────────────────────────────
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. Dispatchers.Main lets
     * the coroutines touch views directly.
     * Coroutines launched here start on the main thread, so jumpToPage can touch views after
     * rendering without switching context.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main
    )
    // Dispatcher on which the PdfRenderer is accessed.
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
    /**
     * Current display/render mode.
     * "twoup" and "twoupcontinuous" put 2 pages in each row; other modes put 1 page in each row.
     */
    internal var displayMode = "continuous"
    // Index of the last rendered page; -1 when none has been rendered.
    /**
     * Index of the last rendered page; set to lo - 1 when a window starts, so no page counts as
     * rendered yet.
     * A value of -1 means nothing is rendered yet, so the first loadNextChunk starts at page 0.
     */
    /** renderedUpTo = index of the last page (by absolute index) currently rendered */
    internal var renderedUpTo = -1

    // ── Page entries ──────────────────────────────────────────────────────
    // Memory model:
    //   windowStart = index of the first page in the current RAM window
    //   renderedUpTo = windowStart + pageEntries.size - 1
    // All tracked PageEntries oldest-first; pageEntries[0].frame is topmost on screen.
    val pageEntries        = mutableListOf<PageEntry>()
    // Annotation canvases by page index in single mode
    /**
     * Canvases for single mode, keyed by page index, so a page can be invalidated directly.
     * Keyed by page index and cleared on every single-mode rebuild, so canvases from an earlier
     * adapter are not reused.
     * Page index to overlay; the adapter removes an entry whenever its holder rebinds or is
     * recycled.
     */
    internal val singlePageCanvases = mutableMapOf<Int, AnnotationCanvasView>()
    /**
     * Non-null exactly while a spinner is attached; showLoadingFooter checks it to avoid adding a
     * second one.
     */
    internal var loadingFooter      :  android.view.View? = null
    // PDF page sizes, indexed by page
    /**
     * Intrinsic PDF width of each page, indexed by page. autoSizeTextAnnotation uses it to derive
     * the screen zoom.
     * Per-page PDF sizes indexed by page number; a missing entry falls back to 1f when a row is
     * added.
     */
    /** Per-page logical PDF point dimensions — used by the annotation canvas for overlay sizing. */
    internal var pagePdfW           = intArrayOf()
    /**
     * Indexed by absolute page number; every reader below falls back to 1 when an index is out of
     * range.
     */
    internal var pagePdfH           = intArrayOf()

    // ── Annotation state (across all pages) ──────────────────────────────
    val annotationMap = mutableMapOf<Int, MutableList<PdfAnnotation>>()
    // ── Undo / redo ───────────────────────────────────────────────────────────
    val undoStack     = ArrayDeque<UndoEntry>()
    /**
     * Each entry records one added annotation. undo removes that annotation and redo adds it back.
     *
     * eraseAt purges from undoStack every entry whose annotation is the same object (===) as an
     * erased one, so undo cannot bring an erased annotation back; redoStack is not touched there.
     */
    val redoStack     = ArrayDeque<UndoEntry>()
    /**
     * Fingerprint of the last data applied by setAnnotations. When the same data arrives again,
     * the map is not rebuilt.
     */
    private var appliedFingerprint: String? = null

    // ── Properties ───────────────────────────────────────────────────────────
    private var source: String? = null
    private var dropShadow:            Boolean = true
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pdfPageCanvases: MutableMap<Int, AnnotationCanvasView> = mutableMapOf()
    // ── null = view mode. Annotation mode is active whenever a tool is selected.
    private var drawTool: String? = null
    private val pdfBackgroundColors = mutableMapOf<Int, Int>()
    // ── Editor ────────────────────────────────────────────────────────────────
    // Text annotation state
    private var textMenu: PopupMenu? = null
    private var editingIndex: Int = -1   // -1 = not editing
    private val _textAnnotations  = mutableListOf<PdfAnnotation>()
    // Note annotation state
    private val _noteAnnotations   = mutableListOf<PdfAnnotation>()
    private var editingNoteIndex   = -1
    // ── Adapters ──────────────────────────────────────────────────────────────
    private var singlePageAdapter: SinglePageAdapter? = null

    private var renderedPageIndices: Set<Int> = emptySet()
    var showToolbar: Boolean = true
    var showSnapshotBar: Boolean = true
    var thumbnailQuality: String = "high"

    var onToolsSessionStart: ((Promise) -> Unit)? = null
    var onToolSessionEnd: ((Map<String, Any>?) -> Unit)? = null
    var onSnapshotExport: ((String?) -> Unit)? = null

    var documentId: String? = null
    var onDocumentSaved: ((Map<String, Any>) -> Unit)? = null
    var onExportPdf: ((String?) -> Unit)? = null

    /**
     * "remove", "delete" and "save" are treated as bulk tools; every other value, including null,
     * is not.
     */
    internal fun isBulkTool(tool: String?): Boolean =
        tool == "remove" || tool == "delete" || tool == "save"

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

    // ── Props setters ─────────────────────────────────────────────────────────
    fun setTool(tool: String?) {
        activeTool = tool
        // Single mode blocks the pager from stealing drawing gestures, and the other modes block
        // scrollView. Passing false gives scrolling and paging back once the tool is cleared.
        if (displayMode == "single") pager.requestDisallowInterceptTouchEvent(tool != null)
        else scrollView.requestDisallowInterceptTouchEvent(tool != null)
    }

    fun setStrokeColor(hex: String) { strokeColorVal = hex }
    fun setStrokeWidth(w: Double) { strokeWidthVal = w.toFloat() }
    fun setTextContent(t: String) { textContentVal = t }
    fun setTextColor(hex: String) { textColorVal = hex }
    fun setTextFontSize(size: Double) { textFontSizeVal = size.toFloat() }
    fun setTextBold(v: Boolean) { textBoldVal = v }
    fun setTextItalic(v: Boolean) { textItalicVal = v }
    fun setNoteColor(hex: String) { noteColorVal = hex }

    fun undo() {
        val entry = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(entry)
        // Undo only ever removes an annotation that was added. setAnnotations does not clear the
        // stacks, so an entry can point at an annotation no longer in the map, and the removal
        // then does nothing.
        annotationMap[entry.annotation.pageIndex]?.remove(entry.annotation)
        invalidateCanvas(entry.annotation.pageIndex)
        notifyAnnotationChange()
        notifyUndoRedoState()
    }

    fun redo() {
        val entry = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(entry)
        // Redo appends to the end of the page's list rather than to the annotation's former
        // position. This shifts the per-type indices that updateText and updateNote use.
        annotationMap.getOrPut(entry.annotation.pageIndex) { mutableListOf() }.add(entry.annotation)
        invalidateCanvas(entry.annotation.pageIndex)
        notifyAnnotationChange()
        notifyUndoRedoState()
    }

    fun setAnnotations(data: List<Map<String, Any?>>) {
        val fp = buildFingerprint(data)
        // A matching fingerprint returns early. This keeps the current annotation objects and
        // canvases when nothing has changed.
        if (fp == appliedFingerprint) return
        appliedFingerprint = fp

        annotationMap.clear()
        for (map in data) {
            // Entries missing a numeric page, a string type or a bounds map are skipped silently.
            val page = (map["page"] as? Number)?.toInt() ?: continue
            val type = (map["type"] as? String) ?: continue
            @Suppress("UNCHECKED_CAST")
            val bounds = map["bounds"] as? Map<String, Any?> ?: continue
            // Input bounds are x, y, width and height, converted to left, top, right and bottom.
            // For example, x=10 and width=50 give left 10 and right 60. Missing fields count as 0.
            val rect = RectF(
                (bounds["x"] as? Number)?.toFloat() ?: 0f,
                (bounds["y"] as? Number)?.toFloat() ?: 0f,
                ((bounds["x"] as? Number)?.toFloat() ?: 0f) + (((bounds["width"] as? Number)?.toFloat()) ?: 0f),
                ((bounds["y"] as? Number)?.toFloat() ?: 0f) + (((bounds["height"] as? Number)?.toFloat()) ?: 0f),
            )
            val ann = PdfAnnotation(
                type = type, pageIndex = page, bounds = rect,
                color = (map["color"] as? String) ?: strokeColorVal,
                strokeWidth = (map["strokeWidth"] as? Number)?.toFloat() ?: strokeWidthVal,
                contents = (map["contents"] as? String) ?: "",
                fontSize = (map["fontSize"] as? Number)?.toFloat() ?: textFontSizeVal,
                bold = (map["bold"] as? Boolean) ?: false,
                italic = (map["italic"] as? Boolean) ?: false,
            )
            // Each path is a list of {x, y} maps. Points that are not maps are dropped, and paths
            // left empty are not added.
            val rawPaths = map["paths"] as? List<*>
            rawPaths?.forEach { rawPath ->
                val pts = (rawPath as? List<*>)?.mapNotNull { pt ->
                    @Suppress("UNCHECKED_CAST")
                    val m = pt as? Map<String, Any?> ?: return@mapNotNull null
                    PointF((m["x"] as? Number)?.toFloat() ?: 0f, (m["y"] as? Number)?.toFloat() ?: 0f)
                }
                if (!pts.isNullOrEmpty()) ann.paths.add(AnnPath(pts.toMutableList()))
            }
            annotationMap.getOrPut(page) { mutableListOf() }.add(ann)
        }

        // In single mode every cached canvas is redrawn. Otherwise every windowed entry is
        // redrawn, because any page may have changed.
        if (displayMode == "single") {
            singlePageCanvases.values.forEach { it.invalidate() }
        } else {
            pageEntries.forEach { it.canvasView.invalidate() }
        }
    }

    fun updateText(pageIndex: Int, index: Int, contents: String) {
        // index counts only the "text" annotations on that page. For example, index 1 is the
        // second text annotation, whatever notes or strokes come before it. An index that is out
        // of range does nothing.
        annotationMap[pageIndex]?.filter { it.type == "text" }?.takeIf { index < it.size }?.get(index)?.let {
            // Blank contents become a single space. autoSizeTextAnnotation trims that to empty and
            // returns, so the box keeps its previous size.
            it.contents = contents.ifBlank { " " }
            autoSizeTextAnnotation(it)
            invalidateCanvas(pageIndex)
            notifyAnnotationChange()
        }
    }

    private fun autoSizeTextAnnotation(ann: PdfAnnotation) {
        val raw = ann.contents.trim()
        if (raw.isEmpty()) return
        val pageIdx = ann.pageIndex
        // The size can only be computed when the page's PDF width is known and the view has been
        // laid out. Otherwise the bounds are left as they are.
        val pdfW = if (pageIdx >= 0 && pageIdx < pagePdfW.size) pagePdfW[pageIdx] else 0
        if (pdfW <= 0 || width <= 0) return
        // The page is fitted to the view width. For example, a 1080 px view and a 612 pt page give
        // a zoom of about 1.765, so a 16 pt font is drawn at about 28.2 px.
        val zoom = width.toFloat() / pdfW.toFloat()

        val screenFontPx = ann.fontSize * zoom
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = screenFontPx
            typeface = when {
                ann.bold && ann.italic -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
                ann.bold -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                ann.italic -> Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
                else -> Typeface.DEFAULT
            }
        }
        // Text wraps at 70% of the view width minus 16 px of padding, with a floor of 80 px. A
        // 1080 px view wraps at 740 px.
        val maxWPx = ((width * 0.7f) - 16f).toInt().coerceAtLeast(80)
        val layout = StaticLayout.Builder
            .obtain(raw, 0, raw.length, textPaint, maxWPx)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
        // StaticLayout.getWidth returns the wrap width passed in, so the box width is fixed, for
        // example (740+16)/1.765 ≈ 428 pt. Only the height grows with the number of lines. The 16
        // px of padding is converted back to PDF units along with the text.
        val wPt = ((layout.width.toFloat() + 16f) / zoom).toFloat()
        val hPt = ((layout.height.toFloat() + 16f) / zoom).toFloat()
        // Only the right and bottom edges move, so the box keeps its top-left anchor.
        ann.bounds = RectF(ann.bounds.left, ann.bounds.top, ann.bounds.left + wPt, ann.bounds.top + hPt)
    }

    fun updateNote(pageIndex: Int, index: Int, contents: String) {
        // Works like updateText but counts only "note" annotations, and does not resize, because
        // notes keep their bounds.
        annotationMap[pageIndex]?.filter { it.type == "note" }?.takeIf { index < it.size }?.get(index)?.let {
            it.contents = contents.ifBlank { " " }
            invalidateCanvas(pageIndex)
            notifyAnnotationChange()
        }
    }

    // ── Shared helpers ────────────────────────────────────────────────────────
    fun addAnnotationAndCommit(ann: PdfAnnotation) {
        annotationMap.getOrPut(ann.pageIndex) { mutableListOf() }.add(ann)
        undoStack.addLast(UndoEntry(ann))
        // A new annotation starts a new branch of history, so anything left to redo is discarded.
        redoStack.clear()
        invalidateCanvas(ann.pageIndex)
        notifyAnnotationChange()
        notifyUndoRedoState()
    }

    fun invalidateCanvas(pageIndex: Int) {
        if (displayMode == "single") {
            singlePageCanvases[pageIndex]?.invalidate()
        } else {
            // In continuous modes, an entry's index is the page index minus windowStart. With
            // windowStart 5, page 7 is entry 2. Pages outside the window give null and are
            // skipped.
            val entry = pageEntries.getOrNull(pageIndex - windowStart)
            entry?.canvasView?.invalidate()
        }
    }

    fun notifyAnnotationChange() {
        // Rebuilds the full list on every change, using the same x, y, width, height shape that
        // setAnnotations reads. Text styling and paths are included only when they apply.
        val list = annotationMap.flatMap { (page, anns) ->
            anns.map { ann ->
                val m = mutableMapOf<String, Any?>(
                    "type" to ann.type,
                    "page" to page,
                    "bounds" to mapOf("x" to ann.bounds.left.toDouble(), "y" to ann.bounds.top.toDouble(),
                        "width" to ann.bounds.width().toDouble(), "height" to ann.bounds.height().toDouble()),
                    "color" to ann.color,
                    "strokeWidth" to ann.strokeWidth.toDouble(),
                    "contents" to ann.contents,
                )
                if (ann.type == "text") {
                    m["fontSize"] = ann.fontSize.toDouble()
                    m["bold"] = ann.bold
                    m["italic"] = ann.italic
                }
                if (ann.paths.isNotEmpty()) {
                    m["paths"] = ann.paths.map { p -> p.points.map { mapOf("x" to it.x.toDouble(), "y" to it.y.toDouble()) } }
                }
                m
            }
        }
        onAnnotationChange(mapOf("annotations" to list))
    }

    fun notifyUndoRedoState() {
        // Lets the caller enable or disable its undo and redo controls after every stack change.
        onUndoRedoStateChange(mapOf("canUndo" to !undoStack.isEmpty(), "canRedo" to !redoStack.isEmpty()))
    }

    // ── Zoom ──────────────────────────────────────────────────────────────────

    /**
     * Sets [currentZoom], applies [container.scaleX/Y], and adjusts [container.translationX/Y]
     * so the content under the pinch centroid stays anchored.
     * @param pinchFocusX viewport-space pinch centroid X; NaN skips focus anchoring.
     * @param pinchFocusY viewport-space pinch centroid Y; NaN skips focus anchoring.
     */
    internal fun applyZoom(
        newZoom: Float,
        pinchFocusX: Float = Float.NaN,
        pinchFocusY: Float = Float.NaN,
    ) {
        val oldZoom = currentZoom
        // Pivot 0,0 makes scaling grow from the container's top-left corner, which the anchoring
        // formula below relies on.
        currentZoom = newZoom.coerceIn(minZoom, maxZoom)
        container.pivotX = 0f
        container.pivotY = 0f

        if (displayMode != "single") {
            // Reset translation near 1x, otherwise zoom-anchor at pinch focus.
            if (currentZoom <= 1.02f) {
                container.translationX = 0f
                container.translationY = 0f
            } else if (!pinchFocusX.isNaN() && !pinchFocusY.isNaN() && oldZoom > 0.01f) {
                val r = currentZoom / oldZoom
                if (abs(r - 1f) > 1e-5f) {
                    val scrollX = scrollView.scrollX.toFloat()
                    val scrollY = scrollView.scrollY.toFloat()
                    val oldTX = container.translationX
                    val oldTY = container.translationY
                    val focusXContent = pinchFocusX + scrollX
                    // The focus point is converted from viewport space to scrollView content space
                    // by adding the scroll offset.
                    val focusYContent = pinchFocusY + scrollY
                    // Keep the pinch focus anchored while scale changes.
                    container.translationX = focusXContent - (focusXContent - oldTX) * r
                    container.translationY = focusYContent - (focusYContent - oldTY) * r
                }
            }
        }

        container.scaleX = currentZoom
        container.scaleY = currentZoom

        if (displayMode != "single" && currentZoom > 1.02f) {
            // Clamping runs after scaleX and scaleY are set, because it reads currentZoom to size
            // the scaled content.
            clampContainerTranslationsInPlace()
        }
    }

    /**
     * Clamp [container.translationX/Y] in place (used by [applyZoom]).
     */
    private fun clampContainerTranslationsInPlace() {
        // Before layout the container has no size, so the translation is left untouched.
        val cH = container.height.toFloat().takeIf { it > 0f } ?: return
        val cW = container.width.toFloat().takeIf { it > 0f } ?: return
        val sH = cH * currentZoom
        val sW = cW * currentZoom
        val vW = scrollView.width.toFloat()
        val vH = scrollView.height.toFloat()

        val tx = container.translationX
        val ty = container.translationY

        container.translationX = when {
            sW <= vW -> 0f
            else -> tx.coerceIn(vW - sW, 0f)
        }
        container.translationY = when {
            sH <= vH -> 0f
            else -> ty.coerceIn(vH - sH, 0f)
        }
    }

    // ── Two-up helpers ────────────────────────────────────────────────────────

    /**
     * Returns how many entries starting at [entryIdx] form a visible two-up pair:
     * 2 if [entries[entryIdx]].pageIndex + 1 == [entries[entryIdx+1]].pageIndex, else 1.
     * Returns 0 past the last entry, and always 1 outside the "twoup" and "twoupcontinuous" modes.
     */
    private fun twoupStrideAt(entryIdx: Int): Int {
        if (displayMode !in listOf("twoup", "twoupcontinuous")) return 1
        if (entryIdx >= pageEntries.size) return 0
        val next = entryIdx + 1
        if (next < pageEntries.size) {
            val pageIndex = pageEntries[entryIdx].canvasView.pageIndex
            // Two entries form a pair only when their page indices are consecutive. A gap in the
            // window breaks the pair, so a stride of 1 is returned.
            if (pageEntries[next].canvasView.pageIndex == pageIndex + 1) return 2
        }
        return 1
    }

    /*
     * Downloads a PDF, renders it and reports the visible page through onPageChange with currentPage
     * and totalPage. The download and open steps run on pdfDispatcher inside a job held in renderJob.
     * Scroll modes stack pageEntries vertically in scrollView, each taking its bitmap height plus a 12
     * px gap. The "single" mode pages horizontally through pager instead. scrollToPage and
     * detectCurrentPage convert between page indices and vertical offsets using the same spacing rule,
     * so they must stay in step.
     */
    /**
     * Clamps pageIndex into the loaded window, then sums the heights of the earlier entries. Entries
     * with no bitmap height count as 0 but still add the 12 px gap. Example: windowStart 10, heights
     * 800 and 800, page 12 gives 812 + 812 = 1624.
     */
    private fun scrollYForScrollModePage(pageIndex: Int): Int {
        if (pageEntries.isEmpty()) return 0
        val maxIdx = windowStart + pageEntries.size - 1
        val cl = pageIndex.coerceIn(windowStart, maxIdx.coerceAtLeast(windowStart))
        // Rows hold one or two entries, as twoupStrideAt decides. The result is the top of the row
        // whose page range covers the target, or the total height if no row does.
        if (displayMode in listOf("twoup", "twoupcontinuous")) {
            var y = 0
            var i = 0
            while (i < pageEntries.size) {
                val stride = twoupStrideAt(i)
                val bh = pageEntries[i].bmpHeight.let { if (it > 0) it else 0 }
                val pLeft = pageEntries[i].canvasView.pageIndex
                val pRight = if (stride == 2) pageEntries[i + 1].canvasView.pageIndex else pLeft
                if (cl in pLeft..pRight) return y
                y += bh + 12
                i += stride
            }
            return y
        }
        val idx = (cl - windowStart).coerceIn(0, maxOf(0, pageEntries.size - 1))
        var y = 0
        for (i in 0 until idx) {
            val bh = pageEntries[i].bmpHeight.let { if (it > 0) it else 0 }
            y += bh + 12
        }
        return y
    }

    private fun detectCurrentPage(scrollY: Int) {
        if (pageEntries.isEmpty()) return
        val vh = (scrollView.height.takeIf { it > 0 } ?: height)
        // Probe at the vertical centre of the viewport
        val probe = scrollY + vh / 2

        if (displayMode in listOf("twoup", "twoupcontinuous")) {
            var y = 0
            var i = 0
            while (i < pageEntries.size) {
                val stride = twoupStrideAt(i)
                val bh = pageEntries[i].bmpHeight.let { if (it > 0) it else 0 }
                y += bh + 12
                val pLeft = pageEntries[i].canvasView.pageIndex
                val pRight = if (stride == 2) pageEntries[i + 1].canvasView.pageIndex else pLeft
                // Moves to the next row while the probe lies below the current row's bottom; the last row
                // is used once no rows remain.
                if (probe > y && i + stride < pageEntries.size) {
                    i += stride
                    continue
                }
                val w = (scrollView.width.takeIf { it > 0 } ?: width)
                val mid = w / 2
                val actualIdx =
                    if (stride == 2 && pRight > pLeft && w > 0 && scrollView.scrollX + mid >= mid) {
                        pRight
                    } else {
                        pLeft
                    }
                // Fires only on a change, so steady scrolling does not repeat the same event.
                if (currentPageIndex != actualIdx) {
                    currentPageIndex = actualIdx
                    onPageChange(mapOf("currentPage" to actualIdx, "totalPage" to totalPages))
                }
                return
            }
            return
        }

        var y = 0
        for (i in pageEntries.indices) {
            val bh = pageEntries[i].bmpHeight
            // Entries without a bitmap are skipped entirely, with no gap added. The last entry is chosen
            // if the probe lies past everything.
            if (bh <= 0) continue
            y += bh + 12
            if (probe <= y || i == pageEntries.size - 1) {
                val actualIdx = windowStart + i
                if (currentPageIndex != actualIdx) {
                    currentPageIndex = actualIdx
                    onPageChange(mapOf("currentPage" to actualIdx, "totalPage" to totalPages))
                }
                break
            }
        }
    }

    // ── Scrolling ─────────────────────────────────────────────────────────────

    internal fun scrollToPage(pageIndex: Int, smooth: Boolean = true) {
        // State and event are updated at once. The scroll is posted so it runs after pending layout,
        // then the target item is rebound and zoom is reset.
        if (displayMode == "single" ) {
            pager.stopScroll()
            currentPageIndex = pageIndex
            onPageChange(mapOf("currentPage" to pageIndex, "totalPage" to totalPages))
            pager.post {
                if (smooth) pager.smoothScrollToPosition(pageIndex) else pager.scrollToPosition(pageIndex)
                forcePagerLayout()
                singleAdapter?.notifyItemChanged(pageIndex)
                (pager as? ZoomRecyclerView)?.resetZoom()
            }
        } else {
            // With nothing laid out there is no offset to compute, so no event fires either.
            if (pageEntries.isEmpty()) return
            val offset = scrollYForScrollModePage(pageIndex)
            if (smooth) scrollView.smoothScrollTo(0, offset) else scrollView.scrollTo(0, offset)
            currentPageIndex = pageIndex
            onPageChange(mapOf("currentPage" to pageIndex, "totalPage" to totalPages))
        }
    }


    private fun startLoad(url: String) {
        Log.d("ExpoPdfReader", "startLoad: $url")
        // Only one load or render job may run; a newer request supersedes the older one.
        renderJob?.cancel()
        renderJob = scope.launch {
            try {
                withContext(pdfDispatcher) {
                    safeCloseRenderer()
                }
                val file = withContext(pdfDispatcher) {
                    resolveFileAsync(this@ExpoPdfReaderView, url)
                }
                withContext(pdfDispatcher) {
                    openDocument(file)
                }

                // History and the fingerprint are reset only after the new document opens, so a failed
                // download leaves the previous state intact.
                undoStack.clear()
                redoStack.clear()
                appliedFingerprint = null
                currentPageIndex = 0

                renderDocument()
                withContext(Dispatchers.Main) {
                    invalidateCanvases(this@ExpoPdfReaderView)
                }
            }catch (c: CancellationException){
                throw c
            }

            catch (e: Exception) {
                Log.e("ExpoPdfReader", "Load error", e)
            }
        }
    }

    /**
     * Shares renderJob with startLoad, so calling this also cancels an in-flight load.
     */
    private fun triggerRender() {
        renderJob?.cancel()
        renderJob = scope.launch {
            try {
                renderDocument()
            }catch (c: CancellationException){
                throw c
            }
            catch (e: Exception) {
                Log.e("ExpoPdfReader", "Render error", e)
            }
        }
    }

    /*
     * Renders the opened PdfRenderer according to displayMode, after resetting paging and zoom state
     * and clearing the container. "single" shows a paged RecyclerView, "twoup" renders every page into
     * the scroll container, and any other value, including null, renders a window of pages around the
     * current page. PdfRenderer is read on pdfDispatcher, while all view changes run on
     * Dispatchers.Main. When the layout finishes, onReady reports the page count and the view size in
     * density-independent units.
     */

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


    /*
     * Renders a PDF as a column of page bitmaps, one window of up to 20 pages at a time. Bitmaps are
     * rendered on the caller's dispatcher, while view changes and the window fields are switched to
     * the main thread. renderScrollModeAround sets the window bounds, fills rows singly or in pairs
     * through renderTwoUpRange, then scrolls to the anchor page.
     */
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
        val hi = minOf(pageCount, lo + MAX_RENDERED)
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


    /*
     * Shows PDF pages in a scroll container and, in the continuous modes, renders them in chunks as
     * the user scrolls. maybeTriggerChunkLoad checks the scroll position and launches loadNextChunk or
     * loadPrevChunk on the view's main-thread scope. Bitmaps are rendered off the main thread, while every
     * change to the container, renderedUpTo and the loading footer happens inside
     * withContext(Dispatchers.Main). windowStart and renderedUpTo bound the rendered pages, and
     * chunkLoading lets only one load run at a time.
     */

    // Loads the next chunk when the viewport nears the bottom of the rendered pages,
    // or the previous chunk when it nears the top of a window that doesn't start at page 0.
    // Nothing loads while renderJob rebuilds the window, which would render its pages twice.
    private fun maybeTriggerChunkLoad(scrollY: Int) {
        if (!chunkLoading && renderJob?.isActive != true && displayMode in listOf("continuous", "twoupcontinuous")) {
            val visibleBottom = scrollY + scrollView.height
            // For example, with a viewport height of 800 and a container height of 5000, the next chunk
            // starts once visibleBottom reaches 3400, that is, at scrollY 2600.
            if (renderedUpTo < totalPages - 1 &&
                visibleBottom >= container.height - scrollView.height * 2
            ) {
                chunkLoading = true
                scope.launch {
                    // CancellationException is rethrown so that cancelling the scope still ends the
                    // coroutine instead of being logged as a chunk failure.
                    try { loadNextChunk() }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { Log.e("ExpoPdfReader", "Chunk load error", e) }
                    finally { chunkLoading = false }
                }
            } else if (windowStart > 0 && scrollY <= scrollView.height * 2) {
                // Reached only when the forward condition fails, so the next chunk takes priority over the
                // previous one.
                chunkLoading = true
                scope.launch {
                    try { loadPrevChunk() }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { Log.e("ExpoPdfReader", "Prev chunk load error", e) }
                    finally { chunkLoading = false }
                }
            }
        }
    }

    // Resolves the best width to render a bitmap at: currentViewWidth when set,
    // otherwise this.width if available, then the display width as a last resort.
    private fun resolveViewWidthForRender(): Int {
        val vw = when {
            currentViewWidth > 0 -> currentViewWidth
            width > 0            -> width
            else -> resources.displayMetrics.widthPixels
        }
        // Always return at least 1.
        return vw.coerceAtLeast(1)
    }

    // Renders up to 10 pages after renderedUpTo and appends them to the container.
    private suspend fun loadNextChunk() {
        // Does nothing when no document is open.
        val pdf = renderer ?: return
        val start = renderedUpTo + 1
        if (start >= totalPages) return
        // end is exclusive: with renderedUpTo 9 and 15 pages, start is 10 and end is 15, so pages 10
        // to 14 are rendered.
        val end = minOf(renderedUpTo + 11, totalPages)
        val viewWidth = resolveViewWidthForRender()

        // The footer is removed before new pages are added and shown again afterwards only if pages
        // remain.
        withContext(Dispatchers.Main) { removeLoadingFooter() }

        if (displayMode == "twoupcontinuous") {
            renderTwoUpRange(pdf, totalPages, viewWidth, start, end)
            // renderTwoUpRange renders every page of [start, end), a trailing single page included,
            // so end 21 gives 20: counting only complete spreads rendered that page again each time.
            withContext(Dispatchers.Main) {
                renderedUpTo = end - 1
                if (renderedUpTo < totalPages - 1) {
                    showLoadingFooter()
                }
                forceLayoutScrollView()
            }
            return
        }

        for (idx in start until end) {
            val bmp = renderPageBitmap(pdf, idx, viewWidth)
            withContext(Dispatchers.Main) {
                // Falls back to 1 when the size arrays are shorter than the page index.
                val pdfW = if (idx >= 0 && idx < pagePdfW.size) pagePdfW[idx].toFloat() else 1f
                val pdfH = if (idx >= 0 && idx < pagePdfH.size) pagePdfH[idx].toFloat() else 1f
                addPageRow(bmp, idx, pdfW, pdfH)
            }
        }

        withContext(Dispatchers.Main) {
            renderedUpTo = end - 1
            // Keep at most 20 pages; compensate the scroll for the removed height.
            val excess = pageEntries.size - MAX_RENDERED
            // With 25 rows after this chunk, excess is 5, so the five oldest rows are pruned and the
            // scroll moves up by their height.
            if (excess > 0) {
                val removedHeight = pruneTopPages(excess)
                scrollView.scrollBy(0, -removedHeight)
            }
            if (end < totalPages) {
                showLoadingFooter()
            }
            forceLayoutScrollView()
        }
    }

    /*
     * Keeps a sliding window of rendered PDF pages as views inside a vertical container, growing it at
     * the top or bottom and shrinking it from either end so that only part of the document holds
     * bitmaps at once. Bitmaps are rendered inside coroutines and attached on the main thread. Each
     * attached page is tracked in pageEntries in on-screen order, so windowStart plus the list size
     * gives renderedUpTo. jumpToPage rebuilds the window from scratch, loadPrevChunk extends it
     * upward, and the prune methods shrink it. In twoup mode pages are grouped two to a horizontal
     * row, and prepending and bottom pruning work on whole rows.
     */
    // ── Model helpers ─────────────────────────────────────────────────

    /**
     * Removes [count] pages from the top of the container, advances [windowStart] by [count]
     * and returns the height freed.
     */
    private fun pruneTopPages(count: Int): Int {
        // Accumulates the pixel height removed so the caller can offset the scroll position by it.
        var freed = 0
        repeat(count) {
            // Stops adding once the list is empty, but the loop still runs the requested number of
            // times.
            val entry = pageEntries.removeFirstOrNull() ?: return@repeat
            // The 12 matches the 6 px top and bottom margins set on each frame, so an 800 px
            // bitmap frees 812 px.
            freed += entry.bmpHeight + 12 // top and bottom margins
            (entry.frame.getChildAt(0) as? ImageView)?.setImageBitmap(null)
            container.removeView(entry.frame)
        }
        // Advances by the requested count rather than the number of entries actually removed.
        windowStart += count
        return freed
    }

    /**
     * Renders up to 10 pages above [windowStart], then prepends their frames and updates
     * [windowStart] on Main.
     */
    private suspend fun loadPrevChunk() {
        val pdf = renderer ?: return

        if (displayMode == "twoupcontinuous") {
            loadPrevChunkTwoup(pdf)
            return
        }

        // Up to 10 pages directly above the window: windowStart 25 gives pages 15 to 24,
        // windowStart 4 gives 0 to 3, and windowStart 0 gives an empty range and returns.
        val chunkStart = maxOf(0, windowStart - PAGE_CHUNK)
        val chunkEnd   = windowStart
        if (chunkStart >= chunkEnd) return

        // Resolved once so every page in the chunk is rendered at the same width.
        val vw = resolveViewWidthForRender()
        val rendered = ArrayList<PageBmp>()
        for (i in chunkStart until chunkEnd) {
            val bmp = renderPageBitmap(pdf, i, vw)
            val pw = if (i in pagePdfW.indices) pagePdfW[i].toFloat() else 1f
            val pdfHi = if (i in pagePdfH.indices) pagePdfH[i] else 1
            rendered.add(PageBmp(bmp, i, pw, pdfHi.toFloat()))
        }
        // All view and list changes happen on the main thread after every bitmap in the chunk is
        // ready.
        withContext(Dispatchers.Main) { applyPrevChunk(rendered, chunkStart) }
    }

    /**
     * Twoup variant of [loadPrevChunk]: renders sibling page bitmaps then prepends full-width rows on Main.
     */
    private suspend fun loadPrevChunkTwoup(pdf: PdfRenderer) {
        val chunkStart = maxOf(0, windowStart - PAGE_CHUNK)
        val chunkEnd   = windowStart
        if (chunkStart >= chunkEnd) return

        val vw = resolveViewWidthForRender()
        // Each page gets half the row width, kept at least 1 so a zero-width view never asks for a
        // zero-width bitmap.
        val halfW = (vw / 2).coerceAtLeast(1)

        val rowChunks = ArrayList<LoadPrevChunkTwoupRowBmps>()
        var i = chunkStart
        // Pairs pages from chunkStart in steps of two: a chunk of 0 to 2 gives rows (0,1) and (2,
        // none).
        while (i < chunkEnd) {
            val leftIdx = i
            val rightIdx = i + 1
            val leftBmp = renderPageBitmap(pdf, leftIdx, halfW)
            // The right page is rendered only if it lies inside both the chunk and the document.
            val rightBmp = if (rightIdx < minOf(chunkEnd, totalPages)) renderPageBitmap(pdf, rightIdx, halfW) else null
            rowChunks.add(LoadPrevChunkTwoupRowBmps(leftIdx, leftBmp, rightBmp))
            i += 2
        }

        withContext(Dispatchers.Main) { applyPrevChunkTwoup(rowChunks, vw, chunkStart) }
    }

    /**
     * Inserts a full-width twoup row at index 0 (top) and prepends its entries to [pageEntries].
     */
    internal fun prependTwoupRowToContainer(
        leftBmp: Bitmap,
        li: Int,
        rightBmp: Bitmap?,
        ri: Int?,
        vw: Int
    ) {
        // The row height comes from the left bitmap alone.
        val bmpH = leftBmp.height
        val rowLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(vw, bmpH).apply {
                // Same 6 px margins as single-page frames, so the height bookkeeping stays
                // consistent.
                setMargins(0, 6, 0, 6)
            }
        }

        val pwL = if (li in pagePdfW.indices) pagePdfW[li].toFloat() else 1f
        val phL = if (li in pagePdfH.indices) pagePdfH[li].toFloat() else 1f
        val (frameLeft, entryLeft) = buildPageFrameDetached(leftBmp, li, pwL, phL, 1f)
        rowLayout.addView(frameLeft)

        if (rightBmp != null && ri != null) {
            val pwR = if (ri in pagePdfW.indices) pagePdfW[ri].toFloat() else 1f
            val phR = if (ri in pagePdfH.indices) pagePdfH[ri].toFloat() else 1f
            val (frameRight, entryRight) = buildPageFrameDetached(rightBmp, ri, pwR, phR, 1f)
            rowLayout.addView(frameRight)
            // Inserting the right entry first and then the left at index 0 leaves them as left,
            // right at the front, which preserves the oldest-first order.
            pageEntries.add(0, entryRight)
            pageEntries.add(0, entryLeft)
        } else {
            // A weighted spacer fills the empty half so a lone last page keeps its left-hand
            // position.
            rowLayout.addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, bmpH, 1f)
            })
            pageEntries.add(0, entryLeft)
        }

        // Index 0 places the row above all existing content.
        container.addView(rowLayout, 0)
    }

    /**
     * Appends a full-width twoup row at the bottom and its entries to [pageEntries]; the appending
     * twin of [prependTwoupRowToContainer], with a spacer in place of a missing right page.
     */
    internal fun renderTwoUpRow(leftBmp: Bitmap, li: Int, rightBmp: Bitmap?, ri: Int?, vw: Int) {
        val bmpH = leftBmp.height
        val rowLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(vw, bmpH).apply { setMargins(0, 6, 0, 6) }
        }
        rowLayout.addView(buildPageFrame(leftBmp, li, pagePdfW.getOrElse(li) { 1 }.toFloat(), pagePdfH.getOrElse(li) { 1 }.toFloat(), 1f))
        if (rightBmp != null && ri != null) {
            rowLayout.addView(buildPageFrame(rightBmp, ri, pagePdfW.getOrElse(ri) { 1 }.toFloat(), pagePdfH.getOrElse(ri) { 1 }.toFloat(), 1f))
        } else {
            rowLayout.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, bmpH, 1f) })
        }
        container.addView(rowLayout)
    }

    /**
     * Removes the bottommost loaded **row** for twoup (all [PageEntry] entries sharing the same [LinearLayout] row parent).
     * If the last entry is not inside such a row, falls back to removing the last single entry.
     */
    internal fun pruneBottomTwoupOneRow() {
        // Nothing happens when no pages are loaded.
        val lastEntry = pageEntries.lastOrNull() ?: return
        val rowLayout = lastEntry.frame.parent as? LinearLayout
        // Falls back to single-frame removal when the last frame is not inside a row that sits
        // directly in the container.
        if (rowLayout == null || rowLayout.parent !== container || rowLayout.childCount == 0) {
            val entry = pageEntries.removeLastOrNull() ?: return
            (entry.frame.getChildAt(0) as? ImageView)?.setImageBitmap(null)
            container.removeView(entry.frame)
        } else {
            // Collects the row's entries first so the list is not modified while it is being
            // filtered.
            val toRemove = pageEntries.filter { it.frame.parent === rowLayout }
            toRemove.forEach { e ->
                (e.frame.getChildAt(0) as? ImageView)?.setImageBitmap(null)
                pageEntries.remove(e)
            }
            container.removeView(rowLayout)
        }
        // For example, windowStart 10 with 9 entries left gives renderedUpTo 18.
        renderedUpTo = windowStart + pageEntries.size - 1
    }

    /**
     * Prepends a page frame to the TOP of the container and pushes it to pageEntries[0].
     */
    internal fun prependPageFrame(
        bmp: Bitmap,
        pageIdx: Int,
        pdfW: Float,
        pdfH: Float
    ) {
        // The image is sized exactly to the bitmap, so FIT_XY draws it unscaled.
        val image = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(bmp.width, bmp.height)
            scaleType = ImageView.ScaleType.FIT_XY
            setImageBitmap(bmp)
        }

        // The annotation overlay matches the image size, and translationZ keeps it drawn above the
        // image.
        val canvas = AnnotationCanvasView(context, pageIdx, pdfW, pdfH).apply {
            layoutParams = FrameLayout.LayoutParams(bmp.width, bmp.height)
            translationZ = 1f
        }

        val frame = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(bmp.width, bmp.height).apply {
                setMargins(0, 6, 0, 6)
            }
            addView(image)
            addView(canvas)
        }

        // Inserting at index 0 in both the container and pageEntries keeps the two in the same
        // order.
        container.addView(frame, 0)
        pageEntries.add(0, PageEntry(frame, canvas, bmp.height))
    }

    /**
     * Removes the last (bottommost) [count] pages from the container and updates [renderedUpTo].
     */
    internal fun pruneBottomPages(count: Int) {
        // Extra iterations past an empty list do nothing.
        repeat(count) {
            val entry = pageEntries.removeLastOrNull() ?: return@repeat
            (entry.frame.getChildAt(0) as? ImageView)?.setImageBitmap(null)
            container.removeView(entry.frame)
        }
        renderedUpTo = windowStart + pageEntries.size - 1
    }

    // ── Render & window management ────────────────────────────────────

    /**
     * Cancels any in-progress render and rebuilds the sliding window around [targetPage].
     */
    private fun jumpToPage(targetPage: Int) {
        // Without a renderer this is a no-op, and any running job keeps going.
        val pdf = renderer ?: return
        val vw = resolveViewWidthForRender()
        renderJob?.cancel()
        renderJob = scope.launch { jumpToPage(targetPage, pdf, vw) }
    }

    internal fun forceLayoutScrollView() {
        // Skips the pass until the view has real dimensions.
        val w = width; if (w <= 0) return
        val h = height; if (h <= 0) return
        scrollView.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )
        scrollView.layout(0, 0, w, h)
    }

    // ── Infinite scroll ───────────────────────────────────────────────

    internal fun showLoadingFooter() {
        if (loadingFooter != null) return
        val spinner = ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                120
            ).apply { setMargins(0, 16, 0, 16) }
            isIndeterminate = true
        }
        // Appended after the current pages, so it sits at the bottom of the list.
        container.addView(spinner)
        loadingFooter = spinner
    }

    private fun removeLoadingFooter() {
        // Safe to call repeatedly; the reference is cleared so that showLoadingFooter can add a
        // new spinner later.
        loadingFooter?.let { container.removeView(it) }
        loadingFooter = null
    }

    // ── Page frame builder ────────────────────────────────────────────

    internal fun addPageRow(bmp: Bitmap, pageIdx: Int, pdfW: Float, pdfH: Float) {
        // Appended at the end of the container, below every existing page.
        val frame = buildPageFrame(bmp, pageIdx, pdfW, pdfH)
        container.addView(frame)
    }


    /*
     * Hosts PDF pages as bitmaps, each inside a frame that stacks an ImageView and a per-page
     * AnnotationCanvasView overlay, and keeps the registered frames in pageEntries. Rendering and file
     * resolution run on one private background thread, and safeCloseRenderer releases the renderer and
     * descriptor state they share. The overlay converts touches from view pixels into PDF points,
     * whose origin is bottom-left, then either draws, erases or places annotations while a tool is
     * active, or lets the user tap or long-press-drag text and note annotations. During drawing and
     * dragging it stops the pager and scroll view from intercepting touches, and releases them again
     * on up or cancel.
     */

    /**
     * Build a page FrameLayout (ImageView + AnnotationCanvasView) but do NOT
     * register it in [pageEntries].
     */
    private fun buildPageFrameDetached(
        bmp: Bitmap, pageIdx: Int, pdfW: Float, pdfH: Float, weight: Float
    ): Pair<FrameLayout, PageEntry> {
        val w = bmp.width; val h = bmp.height
        val frame = FrameLayout(context).apply {
            // With a positive weight the frame gets zero width and shares its LinearLayout row by
            // weight; otherwise it takes the bitmap's exact pixel size plus 6px margins above and below.
            layoutParams = if (weight > 0f) LinearLayout.LayoutParams(0, h, weight)
            else LinearLayout.LayoutParams(w, h).apply { setMargins(0, 6, 0, 6) }
        }
        val img = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(w, h)
            scaleType = ImageView.ScaleType.FIT_XY
            setImageBitmap(bmp)
        }
        val canvas = AnnotationCanvasView(context, pageIdx, pdfW, pdfH).apply {
            layoutParams = FrameLayout.LayoutParams(w, h)
            translationZ = 1f  // above img inside its own frame only
        }
        frame.addView(img); frame.addView(canvas)
        // The entry keeps the frame, its overlay and the bitmap height, but it is not registered here;
        // buildPageFrame adds it to pageEntries.
        return frame to PageEntry(frame, canvas, h)
    }

    internal fun buildPageFrame(
        bmp: Bitmap, pageIdx: Int, pdfW: Float, pdfH: Float, weight: Float = 0f
    ): FrameLayout {
        // The default weight of 0 gives the fixed-size layout with vertical margins.
        val (frame, entry) = buildPageFrameDetached(bmp, pageIdx, pdfW, pdfH, weight)
        pageEntries.add(entry)
        return frame
    }

    internal suspend fun renderPageBitmap(pdf: PdfRenderer, index: Int, targetWidth: Int): Bitmap =
        withContext(pdfDispatcher) { renderPageBitmapBlock(targetWidth, pdf, index, this@ExpoPdfReaderView) }

    internal fun safeCloseRenderer() {
        // The renderer is closed before its descriptor, and close errors are swallowed; the finally
        // block clears both fields even if a close throws.
        try { renderer?.close(); fileDescriptor?.close() } catch (_: Exception) {
        } finally { renderer = null; fileDescriptor = null; lastHostWidthForPdf = 0 }
    }

    internal suspend fun resolveFile(url: String): File = withContext(pdfDispatcher) { resolveFileBlock(url, this@ExpoPdfReaderView) }

    /**
     * Opens [file] read-only on the PDF thread and reads the page count and each page's size in
     * PDF points.
     */
    private fun openDocument(file: File) {
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        fileDescriptor = fd
        val pdf = PdfRenderer(fd)
        renderer = pdf
        val sizes = (0 until pdf.pageCount).map { i -> pdf.openPage(i).use { it.width to it.height } }
        pagePdfW = IntArray(sizes.size) { sizes[it].first }
        pagePdfH = IntArray(sizes.size) { sizes[it].second }
        totalPages = sizes.size
    }

    /**
     * Entries missing a numeric page, a string type or a bounds map are skipped, and sorting makes
     * the result independent of input order. For example, page 1.0, type "ink" and bounds x=10,
     * y=20, width=5, height=5 give "1|ink|10,20,5,5". Bounds values are printed as they arrive, so
     * 10 and 10.0 give different strings.
     */
    private fun buildFingerprint(data: List<Map<String, Any?>>): String =
        data.mapNotNull { m ->
            val pg = (m["page"] as? Number)?.toInt() ?: return@mapNotNull null
            val t = m["type"] as? String ?: return@mapNotNull null
            val b = m["bounds"] as? Map<*, *> ?: return@mapNotNull null
            "$pg|$t|${b["x"]},${b["y"]},${b["width"]},${b["height"]}"
        }.sorted().joinToString("||")

    // ── AnnotationCanvasView ──────────────────────────────────────────

    /**
     * Per-page overlay: handles drawing input, taps, and long-press dragging
     * of text/note annotations.
     * One overlay per page: stores in-progress points in page space and paints that page's
     * annotations on top of the bitmap.
     */
    inner class AnnotationCanvasView(
        context: Context, val pageIndex: Int,
        private val pdfWidth: Float, private val pdfHeight: Float,
    ) : View(context) {

        // ── Draw (strokes / circle / rect) ────────────────────────────
        private var drawTool: String? = null
        // Points are stored in PDF coordinates, so strokes stay in place when the view is resized.
        private val drawPoints = mutableListOf<PointF>()
        private var drawStart: PointF? = null
        private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        private val bgFill   = Paint().apply { style = Paint.Style.FILL }
        private val bgStroke = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 1.5f; color = 0xFF444444.toInt() }
        private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private val drawPath = Path()
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // Redraw committed annotations once the canvas gets real dimensions (skip w=0 call)
            if (w > 0 && oldw == 0) invalidate()
        }

        // ── Tap / no-tool state ───────────────────────────────────────
        private var noToolDown      = false
        private var isDragging      = false
        private var dragAnn:         PdfAnnotation? = null
        private var dragOrigBounds  = RectF()
        private var noToolDownScreen = PointF()
        // The slop is the platform's density-scaled distance a finger may move before a touch counts
        // as a scroll.
        private val TOUCH_SLOP by lazy { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }
        private val LP_TIMEOUT = ViewConfiguration.getLongPressTimeout().toLong()

        // ── Long-press runnable ───────────────────────────────────────
        private val lpHandler  = Handler(Looper.getMainLooper())
        // Runs after the long-press timeout while the finger is still down inside the slop, and only
        // text or note annotations become draggable. Locking both parents sends the following MOVE
        // events to this view instead of letting them scroll.
        private val lpRunnable = java.lang.Runnable {
            val ann = dragAnn
            if (ann?.type == "text" || ann?.type == "note") {
                isDragging = true
                pager.requestDisallowInterceptTouchEvent(true)
                scrollView.requestDisallowInterceptTouchEvent(true) // ← Explicitly lock the vertical scroll
                invalidate()
            }
        }

        // ── Coordinate helpers ────────────────────────────────────────
        private fun scale() = if (width > 0 && pdfWidth > 0f) width / pdfWidth else 1f
        // The y axis is flipped because PDF y grows upward. With pdfHeight 792, scale 2 and sy 100,
        // this gives y = 792 - 50 = 742.
        private fun toPdf(sx: Float, sy: Float) = PointF(sx / scale(), pdfHeight - sy / scale())
        private fun toScreen(px: Float, py: Float) = PointF(px * scale(), (pdfHeight - py) * scale())
        private fun toScreenRect(b: RectF): RectF {
            val s = scale()
            // In PDF rects here, top holds the smaller y and bottom the larger, as commitStroke builds
            // them. The larger PDF y therefore maps to the smaller screen y, which yields a normally
            // ordered screen rect.
            return RectF(b.left * s, (pdfHeight - b.bottom) * s, b.right * s, (pdfHeight - b.top) * s)
        }

        // ── onTouchEvent ──────────────────────────────────────────────
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // While a tool is active every event is consumed. The eraser acts on down and move, text and
            // note place one annotation on down, and any other tool draws a stroke.
            val tool = activeTool
            if (tool != null) {
                // Drawing mode: block scroller and pager for all events
                scrollView.requestDisallowInterceptTouchEvent(true)
                pager.requestDisallowInterceptTouchEvent(true)
                val pdfPt = toPdf(event.x, event.y)
                when (tool) {
                    "eraser" -> if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE)
                        eraseAt(pdfPt)
                    "text", "note" -> if (event.action == MotionEvent.ACTION_DOWN)
                        addInstantAnnotation(pdfPt, tool)
                    else -> handleDraw(event, pdfPt, tool)
                }
                return true
            }
            return handleNoToolTouch(event)
        }

        private fun handleNoToolTouch(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Hit-test using the same toPdf() math as drawing — no separate conversion needed
                    val tap = tapTargetAt(toPdf(event.x, event.y)) ?: return false
                    dragAnn          = tap
                    dragOrigBounds   = RectF(tap.bounds)
                    noToolDownScreen = PointF(event.x, event.y)
                    noToolDown       = true
                    // The pending long press is removed when the finger leaves the slop, lifts, or the
                    // gesture is cancelled.
                    lpHandler.postDelayed(lpRunnable, LP_TIMEOUT)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!noToolDown) return false   // DOWN wasn't on our annotation — pass to ScrollView
                    val dx = event.x - noToolDownScreen.x
                    val dy = event.y - noToolDownScreen.y
                    if (isDragging) {
                        val ann = dragAnn ?: return true
                        val s   = scale()
                        val w   = dragOrigBounds.width(); val h = dragOrigBounds.height()
                        // clamp so annotation stays fully on the page
                        val newL = (dragOrigBounds.left + dx / s).coerceIn(0f, pdfWidth  - w)
                        val newB = (dragOrigBounds.bottom - dy / s).coerceIn(h, pdfHeight)
                        ann.bounds = RectF(newL, newB - h, newL + w, newB)
                        invalidate()
                        return true
                    }
                    // Small moves before the long press fires return true, which keeps the gesture in case
                    // it becomes a drag.
                    if (hypot(dx.toDouble(), dy.toDouble()) > TOUCH_SLOP) {
                        lpHandler.removeCallbacks(lpRunnable)
                        noToolDown = false; dragAnn = null
                        return false  // finger moved far — let ScrollView scroll
                    }
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    lpHandler.removeCallbacks(lpRunnable)
                    val wasDown  = noToolDown
                    val wasDrag  = isDragging
                    noToolDown = false; isDragging = false
                    // Always unlock parent interception on UP/CANCEL so normal
                    // list scrolling and swiping works again.
                    pager.requestDisallowInterceptTouchEvent(false)
                    scrollView.requestDisallowInterceptTouchEvent(false)

                    // A finished drag reports the changed annotations; a press released before the long
                    // press fired is treated as a tap at the screen point.
                    if (!wasDown) { dragAnn = null; return false }
                    if (wasDrag)  { dragAnn = null; notifyAnnotationChange() }
                    else          { dragAnn = null; handleTap(event.x, event.y) }
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    lpHandler.removeCallbacks(lpRunnable)
                    // A cancelled drag puts the annotation back at its starting bounds.
                    if (isDragging) { dragAnn?.let { it.bounds = RectF(dragOrigBounds) }; invalidate() }
                    noToolDown = false; isDragging = false; dragAnn = null
                    pager.requestDisallowInterceptTouchEvent(false)
                    scrollView.requestDisallowInterceptTouchEvent(false)
                }
            }
            // After CANCEL noToolDown is always false, so the event is reported as unhandled.
            return noToolDown
        }

        // Returns the text/note annotation whose bounds contain pdfPt, or null.
        private fun tapTargetAt(pdfPt: PointF): PdfAnnotation? =
            annotationMap[pageIndex]?.firstOrNull {
                (it.type == "text" || it.type == "note") && it.bounds.contains(pdfPt.x, pdfPt.y)
            }

        private fun handleDraw(event: MotionEvent, pdfPt: PointF, tool: String) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    drawTool = tool; drawPoints.clear()
                    drawStart = PointF(pdfPt.x, pdfPt.y)
                    drawPoints.add(PointF(pdfPt.x, pdfPt.y)); invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    // The line tool keeps only the start point and the latest point, so a straight segment
                    // follows the finger.
                    if (tool == "line") {
                        drawPoints.clear()
                        drawStart?.let { drawPoints.add(PointF(it.x, it.y)) }
                    }
                    drawPoints.add(PointF(pdfPt.x, pdfPt.y)); invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A touch with no MOVE leaves a single point, which is discarded rather than committed.
                    if (drawPoints.size >= 2) commitStroke(tool)
                    drawTool = null; drawPoints.clear(); drawStart = null; invalidate()
                }
            }
        }

        private fun commitStroke(tool: String) {
            val half = strokeWidthVal / 2f
            val pg = pageIndex
            // The bounds are padded by half the stroke width so the rendered ink stays inside them. For
            // example, x from 100 to 200 with width 4 gives 98 to 202.
            val bx = drawPoints.minOf { it.x } - half; var by = drawPoints.minOf { it.y } - half
            val bR = drawPoints.maxOf { it.x } + half; var bT = drawPoints.maxOf { it.y } + half
            val ann = PdfAnnotation(tool, pg, RectF(bx, by, bR, bT), color = strokeColorVal, strokeWidth = strokeWidthVal)
            // The points are copied because drawPoints is cleared right after the commit.
            ann.paths.add(AnnPath(drawPoints.map { PointF(it.x, it.y) }.toMutableList()))
            addAnnotationAndCommit(ann)
        }

        /*
         * Shows a PDF as page bitmaps in a RecyclerView and keeps per-page annotations in memory, drawn by
         * a canvas overlay on each page. Touch points are converted to PDF points by the page's scale,
         * and stored annotations are converted back when drawn, so annotationMap holds coordinates
         * that do not depend on zoom. Erasing removes annotations from annotationMap and purges their
         * undo entries, then notifies listeners. The adapter cancels a holder's earlier load and detaches
         * its old overlay before launching a new page load on the main-thread scope.
         */

        private fun eraseAt(pdfPt: PointF) {
            val anns = annotationMap[pageIndex] ?: return
            // A 10 px hit radius turned into page units: at scale 2 the pad is 5, giving a 10×10
            // page-unit box.
            val pad = 10f / scale()
            val hit = RectF(pdfPt.x - pad, pdfPt.y - pad, pdfPt.x + pad, pdfPt.y + pad)
            // The test uses each annotation's bounding rectangle, not its path, so an ink stroke
            // is erased when the box only touches its bounds.
            val erased = anns.filter { RectF.intersects(it.bounds, hit) }
            if (erased.isNotEmpty()) {
                anns.removeAll(erased.toSet())
                erased.forEach { ann -> undoStack.removeAll { entry -> entry.annotation === ann } }
                invalidate()
                notifyAnnotationChange()
                notifyUndoRedoState()
            }
        }

        private fun addInstantAnnotation(pdfPt: PointF, tool: String) {
            val s = scale()
            // Sizes are divided by scale so new boxes have a fixed on-screen size: at scale 2 a
            // note is 16 units square (32 px). The text box hangs below the tap point, and blank
            // content is replaced by a single space.
            val annotation = if (tool == "note") {
                PdfAnnotation("note", pageIndex,
                    RectF(pdfPt.x, pdfPt.y, pdfPt.x + 32f / s, pdfPt.y + 32f / s),
                    color = noteColorVal, contents = textContentVal.ifBlank { " " })
            } else {
                PdfAnnotation("text", pageIndex,
                    RectF(pdfPt.x, pdfPt.y - 40f / s, pdfPt.x + 180f / s, pdfPt.y),
                    color = textColorVal, contents = textContentVal.ifBlank { " " },
                    fontSize = textFontSizeVal, bold = textBoldVal, italic = textItalicVal)
            }
            addAnnotationAndCommit(annotation)
        }

        // Text annotations are hit-tested before notes; the index is the position within its type.
        private fun handleTap(screenX: Float, screenY: Float) {
            val pt = toPdf(screenX, screenY)
            val anns = annotationMap[pageIndex] ?: return
            // The first hit wins, and i counts only annotations of that type on this page, not
            // positions in annotationMap.
            anns.filter { it.type == "text" }.forEachIndexed { i, ann ->
                if (ann.bounds.contains(pt.x, pt.y)) {
                    onTextPress(mapOf("page" to pageIndex, "index" to i, "bounds" to boundsMap(ann), "contents" to ann.contents))
                    return
                }
            }
            anns.filter { it.type == "note" }.forEachIndexed { i, ann ->
                if (ann.bounds.contains(pt.x, pt.y)) {
                    onNotePress(mapOf("page" to pageIndex, "index" to i, "bounds" to boundsMap(ann), "contents" to ann.contents))
                    return
                }
            }
        }

        override fun onDraw(canvas: Canvas) {
            // Saved annotations are drawn first, so the stroke in progress appears on top.
            annotationMap[pageIndex]?.forEach { drawAnn(canvas, it) }
            drawTool?.let { drawActiveStroke(canvas, it) }
        }

        private fun drawAnn(canvas: Canvas, ann: PdfAnnotation) {
            when (ann.type) {
                "highlighter", "pen", "line" -> drawInk(canvas, ann)
                "note" -> drawNoteAnn(canvas, ann)
                "text" -> drawTextAnn(canvas, ann)
                // Any other tool name draws a stroke too (commitStroke stores it under that name).
                else -> drawInk(canvas, ann)
            }
        }

        private fun drawInk(canvas: Canvas, ann: PdfAnnotation) {
            val s = scale()
            inkPaint.strokeWidth = ann.strokeWidth * s
            val c = safeColor(ann.color)
            // Highlighter ink keeps the parsed RGB but uses alpha 0x66, so the page shows through.
            inkPaint.color = if (ann.type == "highlighter") Color.argb(0x66, Color.red(c), Color.green(c), Color.blue(c)) else c
            ann.paths.forEach { path ->
                if (path.points.isEmpty()) return@forEach
                val sp = path.points
                drawPath.reset()
                sp.forEachIndexed { i, pt -> 
                    val screen = toScreen(pt.x, pt.y)
                    if (i == 0) drawPath.moveTo(screen.x, screen.y) 
                    else drawPath.lineTo(screen.x, screen.y)
                }
                canvas.drawPath(drawPath, inkPaint)
            }
        }

        private fun drawTextAnn(canvas: Canvas, ann: PdfAnnotation) {
            // Blank content, including the single-space placeholder from addInstantAnnotation,
            // draws nothing.
            val content = ann.contents.trim().ifEmpty { return }
            val screen = toScreenRect(ann.bounds)
            val s = scale()
            textPaint.textSize = ann.fontSize * s
            textPaint.color = safeColor(ann.color)
            textPaint.typeface = when { ann.bold && ann.italic -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC); ann.bold -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD); ann.italic -> Typeface.create(Typeface.DEFAULT, Typeface.ITALIC); else -> Typeface.DEFAULT }
            // A 4 px inset on each side; coerceAtLeast(1) keeps StaticLayout's width positive for
            // narrow boxes, for example a 180 px box lays out at 172 px.
            val w = (screen.width() - 8f).toInt().coerceAtLeast(1)
            canvas.save(); canvas.translate(screen.left + 4f, screen.top + 4f)
            StaticLayout.Builder.obtain(content, 0, content.length, textPaint, w).setAlignment(Layout.Alignment.ALIGN_NORMAL).build().draw(canvas)
            canvas.restore()
        }

        private fun drawNoteAnn(canvas: Canvas, ann: PdfAnnotation) {
            val screen = toScreenRect(ann.bounds)
            // Parse failure falls back to -256 rather than throwing.
            bgFill.color = try { Color.parseColor(ann.color) } catch (_: Exception) { -256 }
            canvas.drawRect(screen, bgFill); canvas.drawRect(screen, bgStroke)
            // The glyph is 55% of the box height and its baseline sits 0.35 text sizes below
            // centre: a 32 px box gives 17.6 px text with the baseline about 6.2 px below centre.
            textPaint.textSize = screen.height() * 0.55f; textPaint.color = Color.DKGRAY; textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT
            canvas.drawText("✎", screen.centerX(), screen.centerY() + textPaint.textSize * 0.35f, textPaint)
            // textPaint is shared with drawTextAnn, which expects left alignment, so the centre
            // alignment is undone here.
            textPaint.textAlign = Paint.Align.LEFT
        }

        private fun drawActiveStroke(canvas: Canvas, tool: String) {
            if (drawPoints.isEmpty()) return
            val s = scale()
            // Uses the current tool settings, not any stored annotation, so the preview matches
            // what will be committed.
            val c = safeColor(strokeColorVal)
            inkPaint.strokeWidth = strokeWidthVal * s
            inkPaint.color = if (tool == "highlighter") Color.argb(0x66, Color.red(c), Color.green(c), Color.blue(c)) else c
            drawPath.reset()
            drawPoints.forEachIndexed { i, pt -> 
                val screen = toScreen(pt.x, pt.y)
                if (i == 0) drawPath.moveTo(screen.x, screen.y) 
                else drawPath.lineTo(screen.x, screen.y)
            }
            canvas.drawPath(drawPath, inkPaint)
        }

        // Reports page-space bounds as left, top, width and height in doubles for the press
        // callbacks.
        private fun boundsMap(ann: PdfAnnotation) = mapOf("x" to ann.bounds.left.toDouble(), "y" to ann.bounds.top.toDouble(), "width" to ann.bounds.width().toDouble(), "height" to ann.bounds.height().toDouble())
        private fun safeColor(hex: String): Int = try { Color.parseColor(hex) } catch (_: Exception) { Color.RED }
    }

    data class PageEntry(val frame: FrameLayout, val canvasView: AnnotationCanvasView, val bmpHeight: Int)

    /**
     * Single-page mode: each item is one page, and every bind or recycle clears the holder's
     * previous state before reuse.
     */
    inner class SinglePageAdapter : RecyclerView.Adapter<SinglePageAdapter.Holder>() {
        inner class Holder(val frame: FrameLayout, val imageView: ImageView) : RecyclerView.ViewHolder(frame) {
            var currentCanvas: AnnotationCanvasView? = null
            var loadJob: Job? = null
            /**
             * Records the position last bound to the holder; -1 means it has never been bound.
             */
            var boundPage: Int = -1
        }

        override fun getItemCount() = totalPages
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val frame = FrameLayout(context).apply {
                // MATCH_PARENT on both axes makes each page fill the RecyclerView, so one page
                // shows at a time.
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                setBackgroundColor(Color.parseColor("#E8E8E8"))
            }
            val img = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
                scaleType = ImageView.ScaleType.FIT_XY
            }
            frame.addView(img)
            return Holder(frame, img)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.boundPage = position
            // Cancels any load still running for the holder's previous position before the image
            // is cleared.
            holder.loadJob?.cancel()
            holder.imageView.setImageBitmap(null)

            // Clears any scale or translation left on a reused frame so the new page starts
            // untransformed.
            holder.frame.scaleX = 1f
            holder.frame.scaleY = 1f
            holder.frame.translationX = 0f
            holder.frame.translationY = 0f

            // Detaches the old overlay and removes its map entry, so singlePageCanvases never
            // points at a view that is no longer shown.
            holder.currentCanvas?.let {
                singlePageCanvases.remove(it.pageIndex)
                holder.frame.removeView(it)
            }
            holder.currentCanvas = null

            // Runs on the main-dispatcher scope, and the job is kept so a later bind or recycle
            // can cancel it.
            holder.loadJob = scope.launch { renderSinglePage(this@ExpoPdfReaderView, position, holder, this@SinglePageAdapter) }
        }

        /**
         * Does the same cleanup as bind, so a recycled holder keeps no load job, overlay or
         * bitmap.
         */
        override fun onViewRecycled(holder: Holder) {
            holder.loadJob?.cancel()
            holder.currentCanvas?.let {
                singlePageCanvases.remove(it.pageIndex)
                holder.frame.removeView(it)
            }
            holder.currentCanvas = null
            holder.imageView.setImageBitmap(null)
        }
    }

    /*
     * Hosts a PDF reader as an Expo view whose behaviour switches on `activeTool`. When a tool is set,
     * both scrolling containers fall back to their default touch handling. When no tool is set, they
     * feed every event to a pinch detector, and once zoom passes 1.02 they take single-finger drags as
     * pans clamped to the view bounds. `ZoomRecyclerView` transforms only the first visible item using
     * its own scale and offsets, while `ZoomableScrollView` scales and moves the shared `container`
     * through `currentZoom`. The host sets the nullable function properties to receive tool-session,
     * snapshot, save and export results.
     */

    inner class ZoomRecyclerView(context: Context) : RecyclerView(context) {
        private var panX = 0f; private var panY = 0f
        // `tx` and `ty` hold the pan offset of the zoomed item and are kept at or below zero by
        // `clampAndApply`.
        var tx = 0f; var ty = 0f; var currentScale = 1.0f

        // The transform goes only to the first visible item, with a top-left pivot, so `tx` and
        // `ty` act as plain offsets from the item's origin.
        private fun applyToCurrentItem() {
            val lm = layoutManager as? LinearLayoutManager ?: return
            val pos = lm.findFirstVisibleItemPosition()
            if (pos < 0) return
            val child = lm.findViewByPosition(pos) ?: return
            child.pivotX = 0f; child.pivotY = 0f
            child.scaleX = currentScale; child.scaleY = currentScale
            child.translationX = tx; child.translationY = ty
        }

        // For example, with width 1000 and scale 1.5, scaledW is 1500, so `tx` is clamped into
        // -500..0; at scale 1 or less it resets to 0.
        internal fun clampAndApply() {
            val w = width.toFloat(); val h = height.toFloat()
            // Before layout the size is zero, so clamping is skipped and the current offsets are
            // applied unchanged.
            if (w > 0 && h > 0) {
                val scaledW = w * currentScale
                val scaledH = h * currentScale
                tx = if (scaledW > w) tx.coerceIn(w - scaledW, 0f) else 0f
                ty = if (scaledH > h) ty.coerceIn(h - scaledH, 0f) else 0f
            }
            applyToCurrentItem()
        }
        fun resetZoom() { currentScale = 1.0f; tx = 0f; ty = 0f; applyToCurrentItem() }

        private val zoomDetector = ScaleGestureDetector(context, ZoomRecyclerViewScaleListener(this@ExpoPdfReaderView, this))

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.onInterceptTouchEvent(ev)
            // Multi-finger events are never intercepted, leaving them to normal dispatch;
            // `dispatchTouchEvent` has already fed them to the detector.
            if (ev.pointerCount > 1 || zoomDetector.isInProgress) return false
            // Above the 1.02 zoom threshold, every new touch is taken from the children so a drag
            // pans the page instead.
            if (currentScale > 1.02f && ev.action == MotionEvent.ACTION_DOWN) return true
            return super.onInterceptTouchEvent(ev)
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // Multi-touch and active pinches are consumed here; the scale detector handles them.
            if (ev.pointerCount >= 2 || zoomDetector.isInProgress) return true
            // While zoomed, ACTION_DOWN stops any fling and records an anchor, and each
            // ACTION_MOVE adds its delta to the offsets; returning true keeps RecyclerView from
            // scrolling.
            if (currentScale > 1.02f && activeTool == null) {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { stopScroll(); panX = ev.x; panY = ev.y }
                    MotionEvent.ACTION_MOVE -> { tx += ev.x - panX; ty += ev.y - panY; panX = ev.x; panY = ev.y; clampAndApply() }
                }
                return true
            }
            return super.onTouchEvent(ev)
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.dispatchTouchEvent(ev)
            // The detector sees every event before normal dispatch, so a pinch is tracked even
            // when a child consumes the touch.
            zoomDetector.onTouchEvent(ev)
            if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) stopScroll()
            if (ev.pointerCount > 1 || zoomDetector.isInProgress) {
                // During a pinch, ancestors are told not to intercept; the flag is released again
                // on ACTION_UP or ACTION_CANCEL.
                propagateDisallowInterceptFrom(this, true)
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                propagateDisallowInterceptFrom(this, false)
            }
            return super.dispatchTouchEvent(ev)
        }
    }

    // ── ScrollView ───────────────────────────────────────────────────────────────
    internal inner class ZoomableScrollView(ctx: Context) : ScrollView(ctx) {
        private var panX = 0f; private var panY = 0f
        // The listener keeps the zoom level in the outer `currentZoom` field, within minZoom..maxZoom.
        private val pinch = ScaleGestureDetector(ctx, ZoomableScrollViewPinchListener(this@ExpoPdfReaderView, this))
        /**
         * Panning mode needs both no active tool and a zoom above 1.02, the same threshold that
         * `ZoomRecyclerView` uses.
         */
        private fun isZoomedForPan() = activeTool == null && currentZoom > 1.02f

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.onInterceptTouchEvent(ev)
            if (ev.pointerCount > 1 || pinch.isInProgress) return false
            if (isZoomedForPan() && ev.actionMasked == MotionEvent.ACTION_DOWN) return true
            return super.onInterceptTouchEvent(ev)
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.onTouchEvent(ev)
            if (pinch.isInProgress || ev.pointerCount > 1) return true
            return if (isZoomedForPan()) {
                when (ev.actionMasked) {
                    // Every pan action returns true, so a zoomed drag never reaches ScrollView's
                    // own scrolling.
                    MotionEvent.ACTION_DOWN -> { stopNestedScroll(); panX = ev.x; panY = ev.y; true }
                    MotionEvent.ACTION_MOVE -> {
                        container.translationX += ev.x - panX; container.translationY += ev.y - panY
                        panX = ev.x; panY = ev.y; clampContainerTranslationsInPlace(); true
                    }
                    else -> true
                }
            } else super.onTouchEvent(ev)
        }

        /**
         * While panning, scrolling is reported as impossible in both directions, so callers that
         * check scrollability treat the view as fixed.
         */
        override fun canScrollVertically(direction: Int): Boolean = if (isZoomedForPan()) false else super.canScrollVertically(direction)
        override fun canScrollHorizontally(direction: Int): Boolean = if (isZoomedForPan()) false else super.canScrollHorizontally(direction)

        /**
         * Same order as `ZoomRecyclerView`: feed the pinch detector first, stop scrolling when a
         * second finger lands, and block ancestor interception until the gesture ends.
         */
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.dispatchTouchEvent(ev)
            pinch.onTouchEvent(ev)
            if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) stopNestedScroll()
            if (pinch.isInProgress || ev.pointerCount > 1) {
                propagateDisallowInterceptFrom(this, true)
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                propagateDisallowInterceptFrom(this, false)
            }
            return super.dispatchTouchEvent(ev)
        }
    }
}
