package expo.modules.pdfreader

import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Native annotation view for a PDF reader. Annotations live in annotationMap keyed by page index,
 * and every change is reported back through onAnnotationChange and onUndoRedoStateChange. Zoom is
 * applied by scaling and translating container inside scrollView.
 */
class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    // ── Props ─────────────────────────────────────────────────────────────────
    internal var minZoom = 1f
    internal var maxZoom = 4f
    internal var displayMode = "continuous"

    // ── Annotation state ──────────────────────────────────────────────────────
    private val annotationMap: MutableMap<Int, MutableList<PdfAnnotation>> = mutableMapOf()
    /**
     * Name of the drawing tool in use, or null when no tool is active. While it is non-null, touch
     * interception by the parent scroller or pager is disallowed.
     */
    private var activeTool: String? = null
    /**
     * The stroke values are used for new annotations and as fallbacks in setAnnotations when an
     * entry has no color or strokeWidth of its own.
     */
    private var strokeColorVal = "#E63946"
    private var strokeWidthVal = 4f
    private var textContentVal = "Text"
    private var textColorVal = "#1A1A1A"
    private var textFontSizeVal = 16f
    private var textBoldVal = false
    private var textItalicVal = false
    private var noteColorVal = "#FFDE21"
    /**
     * Fingerprint of the last data applied by setAnnotations. When the same data arrives again,
     * the map is not rebuilt.
     */
    private var appliedFingerprint: String? = null

    // ── Undo / redo ───────────────────────────────────────────────────────────
    private val undoStack = ArrayDeque<UndoEntry>()
    /**
     * Each entry records one added annotation. undo removes that annotation and redo adds it back.
     */
    private val redoStack = ArrayDeque<UndoEntry>()

    // ── Rendering state ───────────────────────────────────────────────────────
    private val pageEntries: MutableList<PageEntry> = mutableListOf()
    /**
     * Canvases for single mode, keyed by page index, so a page can be invalidated directly.
     */
    internal val singlePageCanvases: MutableMap<Int, AnnotationCanvasView> = mutableMapOf()
    /**
     * Page index of pageEntries[0]. Continuous modes hold only a window of pages, and this offset
     * maps a page index to its entry.
     */
    internal var windowStart = 0
    /**
     * Intrinsic PDF width of each page, indexed by page. autoSizeTextAnnotation uses it to derive
     * the screen zoom.
     */
    internal var pagePdfW = IntArray(0)

    // ── Zoom / scroll ─────────────────────────────────────────────────────────
    internal var currentZoom = 1f

    // ── Views ─────────────────────────────────────────────────────────────────
    internal val scrollView = ZoomableScrollView(context)
    internal val container = LinearLayout(context)
    private lateinit var pager: RecyclerView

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
     * Returns 0 past the last entry, and always 1 outside "twoupcontinuous" mode.
     */
    private fun twoupStrideAt(entryIdx: Int): Int {
        if (displayMode != "twoupcontinuous") return 1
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
}
