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
package expo.modules.pdfreader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.hypot

class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  /**
   * A single-thread executor runs every renderer and file call one at a time off the main thread;
   * PdfRenderer allows only one open page at a time, so these calls must not overlap.
   */
  private val pdfDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
  private var renderer: PdfRenderer? = null
  private var fileDescriptor: ParcelFileDescriptor? = null
  /**
   * safeCloseRenderer resets this to 0 together with the renderer and descriptor.
   */
  private var lastHostWidthForPdf = 0

  private val scrollView: ZoomableScrollView
  private lateinit var pager: RecyclerView
  private val pageEntries = mutableListOf<PageEntry>()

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
      val ann = PdfAnnotation(tool, pg, RectF(bx, by, bR, bT), strokeColor = strokeColorVal, strokeWidth = strokeWidthVal)
      // The points are copied because drawPoints is cleared right after the commit.
      ann.paths.add(AnnPath(drawPoints.map { PointF(it.x, it.y) }.toMutableList()))
      addAnnotationAndCommit(ann)
    }

  }

}
