/*
 * Shows a PDF as page bitmaps in a RecyclerView and keeps per-page annotations in memory, drawn by
 * a canvas overlay on each page. Touch points are divided by the scroll view's base display scale
 * to get page-space points, and stored annotations are multiplied back when drawn, so
 * annotationMap holds coordinates that do not depend on zoom. Touch input is handled only while
 * the outer drawTool is non-null. Erasing removes annotations from annotationMap and purges their
 * undo entries, then notifies listeners. The adapter cancels a holder's earlier load and detaches
 * its old overlay before launching a new page load on the main-thread scope.
 */
package expo.modules.pdfreader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ExpoPdfReaderView(context: Context) : ExpoView(context) {

    private val onPdfLoaded  by EventDispatcher<Map<String, Any?>>()
    private val onPdfError   by EventDispatcher<Map<String, Any?>>()
    private val onUndoRedoChange by EventDispatcher<Map<String, Any?>>()

    // ── Properties ───────────────────────────────────────────────────────────
    private var source: String? = null

    private var dropShadow:            Boolean = true

    // ── Coroutine scope ──────────────────────────────────────────────────────
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── PDF renderer ─────────────────────────────────────────────────────────
    private var fileDescriptor:   ParcelFileDescriptor? = null
    private var pdfPageCanvases: MutableMap<Int, AnnotationCanvasView> = mutableMapOf()

    // ── Views — continuous mode ───────────────────────────────────────────────
    private lateinit var scrollView: EditorScrollView



    // ── State ────────────────────────────────────────────────────────────────
    var totalPages  = 0
        /**
         * Drives SinglePageAdapter.getItemCount, so positions at or beyond this count are never
         * bound.
         */
        private set

    // ── null = view mode. Annotation mode is active whenever a tool is selected.
    private var drawTool: String? = null

    // ── Undo / redo ───────────────────────────────────────────────────────────
    val undoStack                 = ArrayDeque<UndoEntry>()
    /**
     * eraseAt purges from undoStack every entry whose annotation is the same object (===) as an
     * erased one, so undo cannot bring an erased annotation back; redoStack is not touched there.
     */
    private val redoStack         = ArrayDeque<UndoEntry>()
    private val strokeBatchStack  = ArrayDeque<UndoEntry.StrokeBatch>()

    // ── Annotation storage ────────────────────────────────────────────────────
    val annotationMap              = mutableMapOf<Int, MutableList<PdfAnnotation>>()
    private val pdfBackgroundColors = mutableMapOf<Int, Int>()
    private var activePageView: PageDrawView? = null

    // ── Current tool config ───────────────────────────────────────────────────
    var strokeColorVal: String = "#000000"
        private set
    /**
     * Stroke width is in page units: drawActiveStroke multiplies it by scale(), so 4 at scale 2.5
     * draws a 10 px line.
     */
    var strokeWidthVal: Float  = 4f
        private set
    var textContentVal: String = ""
        private set
    /**
     * Parsed through safeColor when drawn, so an unparseable hex string paints in Color.RED
     * instead of throwing.
     */
    var textColorVal:   String = "#000000"
        private set
    /**
     * Page-unit size: drawTextAnn multiplies it by scale(), so 14 at scale 2 gives 28 px text.
     */
    var textFontSizeVal: Float = 14f
        private set
    var textBoldVal:    Boolean = false
        private set
    var textItalicVal:  Boolean = false
        private set
    /**
     * drawNoteAnn parses this with its own fallback of -256, not the red used for ink and text.
     */
    var noteColorVal:   String  = "#FFEB3B"
        private set
    // ── Editor ────────────────────────────────────────────────────────────────
    // Text annotation state
    private var textMenu: PopupMenu? = null
    private var editingIndex: Int = -1   // -1 = not editing

    private var focusedTextView: TextAnnotationView? = null

    /**
     * Tap opens the menu and double tap opens the editor; a drag replaces the annotation at the
     * view's annotationIndex and pushes a TextMoved entry, while an index outside _textAnnotations
     * is ignored.
     */
    private fun bindEditTextHandlers(tav: TextAnnotationView) {
        tav.onTap = { showTextMenu(tav) }
        tav.onDoubleTap = { openTextEditor(tav) }
        tav.onDrag = { newBounds ->
            val idx = tav.annotationIndex
            if (idx in _textAnnotations.indices) {
                val old = _textAnnotations[idx]
                // copy() leaves the old instance unchanged, so the TextMoved entry keeps the
                // pre-drag bounds for undo.
                _textAnnotations[idx] = old.copy(bounds = newBounds)
                tav.annotation = _textAnnotations[idx]
                addUndoEntry(UndoEntry.TextMoved(dragIdx = idx, oldAnn = old, newAnn = _textAnnotations[idx]))
            }
        }
    }

    private val _textAnnotations  = mutableListOf<PdfAnnotation>()
    private val textAnnotationViews = mutableListOf<TextAnnotationView>()

    // Note annotation state
    private val _noteAnnotations   = mutableListOf<PdfAnnotation>()
    private val noteAnnotationViews = mutableListOf<NoteAnnotationView>()
    private var editingNoteIndex   = -1

    // ── Adapters ──────────────────────────────────────────────────────────────
    private var singlePageAdapter: SinglePageAdapter? = null
    /**
     * Page index to overlay; the adapter removes an entry whenever its holder rebinds or is
     * recycled.
     */
    private val singlePageCanvases = mutableMapOf<Int, AnnotationCanvasView>()

    /**
     * One overlay per page: stores in-progress points in page space and paints that page's
     * annotations on top of the bitmap.
     */
    inner class AnnotationCanvasView(context: Context, val pageIndex: Int) : View(context) {
        // This field only decides whether onDraw paints the in-progress stroke; touch handling
        // reads the outer view's drawTool instead.
        var drawTool: String? = null
        private val drawPoints = mutableListOf<PointF>()
        private val inkPaint = Paint().apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        private val bgFill = Paint().apply { style = Paint.Style.FILL }
        private val bgStroke = Paint().apply { style = Paint.Style.STROKE; color = Color.DKGRAY; strokeWidth = 1f }
        private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private val drawPath = Path()

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Returning false in view mode lets the touch reach the views underneath.
            if (this@ExpoPdfReaderView.drawTool == null) return false

            val pt = toPdf(event.x, event.y)
            return when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The eraser erases on down and on every move and never collects points, so
                    // nothing is committed on lift.
                    if (this@ExpoPdfReaderView.drawTool == "eraser") eraseAt(pt)
                    else drawPoints.add(pt)
                    invalidate(); true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (this@ExpoPdfReaderView.drawTool == "eraser") eraseAt(pt)
                    else if (drawPoints.isNotEmpty()) drawPoints.add(pt)
                    invalidate(); true
                }
                MotionEvent.ACTION_UP -> {
                    if (this@ExpoPdfReaderView.drawTool != "eraser" && drawPoints.isNotEmpty()) {
                        when (this@ExpoPdfReaderView.drawTool) {
                            "highlighter" -> commitInkStroke(pt, "highlighter")
                            "pen", "line" -> commitInkStroke(pt, this@ExpoPdfReaderView.drawTool ?: "pen")
                            "text", "note" -> addInstantAnnotation(pt, this@ExpoPdfReaderView.drawTool!!)
                        }
                        drawPoints.clear()
                    }
                    invalidate(); true
                }
                else -> super.onTouchEvent(event)
            }
        }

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
            // note is 16 units square (32 px). The text box sits above the tap point, and blank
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

        // ── Zoom helpers ──────────────────────────────────────────────────────
        private fun scale(): Float = if (this@ExpoPdfReaderView::scrollView.isInitialized && scrollView.bitmapWidth > 0) scrollView.baseDisplayScale else 1f

        // scale() gives baseDisplayScale only after scrollView is initialized and has a bitmap
        // width above zero, otherwise 1, so the conversion is identity before a page is measured.
        private fun toPdf(sx: Float, sy: Float): PointF {
            // A non-positive scale is replaced by 1 to avoid dividing by zero.
            val s = scale().takeIf { it > 0f } ?: 1f
            return PointF(sx / s, sy / s)
        }

        private fun toScreen(px: Float, py: Float): PointF {
            val s = scale().takeIf { it > 0f } ?: 1f
            return PointF(px * s, py * s)
        }

        // Unlike toPdf and toScreen, this uses scale() directly without the non-positive guard.
        private fun toScreenRect(b: RectF) = RectF(b.left * scale(), b.top * scale(), b.right * scale(), b.bottom * scale())
    }

    companion object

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
            holder.loadJob = scope.launch { pageLoader(position, holder, this@SinglePageAdapter) }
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
}
