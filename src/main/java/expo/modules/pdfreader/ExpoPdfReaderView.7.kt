/*
 * Keeps a sliding window of rendered PDF pages as views inside a vertical container, growing it at
 * the top or bottom and shrinking it from either end so that only part of the document holds
 * bitmaps at once. Bitmaps are rendered inside coroutines and attached on the main thread. Each
 * attached page is tracked in pageEntries in on-screen order, so windowStart plus the list size
 * gives renderedUpTo. jumpToPage rebuilds the window from scratch, loadPrevChunk extends it
 * upward, and the prune methods shrink it. In twoup mode pages are grouped two to a horizontal
 * row, and prepending and bottom pruning work on whole rows.
 */
package expo.modules.pdfreader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Native Android implementation of the ExpoPdfReader view.
 *
 * Hosts a [ZoomableScrollView] containing a vertical LinearLayout where each PDF page
 * is added as a View row, and annotation bodies are rendered as overlay child views.
 *
 * @param context The Android context.
 * @param appContext The Expo app context.
 */
class ExpoPdfReaderView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {

    // ── State ─────────────────────────────────────────────────────────
    // Memory model:
    //   windowStart = index of the first page in the current RAM window
    //   renderedUpTo = windowStart + pageEntries.size - 1

    internal var renderer: PdfRenderer? = null
    /**
     * Holds the single window rebuild in flight; jumpToPage cancels it before starting another so
     * an older rebuild cannot overwrite a newer one.
     */
    private var renderJob: Job? = null

    /**
     * Coroutines launched here start on the main thread, so jumpToPage can touch views after
     * rendering without switching context.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Both views must be assigned before any render or prune method runs, or accessing them
     * throws.
     */
    internal lateinit var scrollView: ZoomableScrollView
    internal lateinit var container: LinearLayout
    /**
     * Non-null exactly while a spinner is attached; showLoadingFooter checks it to avoid adding a
     * second one.
     */
    internal var loadingFooter: View? = null

    // All tracked PageEntries oldest-first; pageEntries[0].frame is topmost on screen.
    private val pageEntries = mutableListOf<PageEntry>()

    /** renderedUpTo = index of the last page (by absolute index) currently rendered */
    internal var renderedUpTo: Int = -1

    /** First page index (absolute) currently in RAM; increases as we prune from top */
    internal var windowStart: Int = 0

    /** Total pages in the document */
    internal var totalPages: Int = 0

    /** Per-page logical PDF point dimensions — used by the annotation canvas for overlay sizing. */
    internal var pagePdfW: IntArray = IntArray(0)
    /**
     * Indexed by absolute page number; every reader below falls back to 1 when an index is out of
     * range.
     */
    internal var pagePdfH: IntArray = IntArray(0)

    /**
     * Current display/render mode.
     * "twoupcontinuous" puts 2 pages in each row; other modes put 1 page in each row.
     */
    internal var displayMode: String = "continuous"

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
        // Carries one rendered page from the render loop to the main-thread prepend step.
        class PageBmp(val bmp: Bitmap, val idx: Int, val pdfW: Float, val pdfH: Int)

        val pdf = renderer ?: return

        if (displayMode == "twoupcontinuous") {
            loadPrevChunkTwoup(pdf)
            return
        }

        // Up to 10 pages directly above the window: windowStart 25 gives pages 15 to 24,
        // windowStart 4 gives 0 to 3, and windowStart 0 gives an empty range and returns.
        val chunkStart = maxOf(0, windowStart - 10)
        val chunkEnd   = windowStart
        if (chunkStart >= chunkEnd) return

        // Resolved once so every page in the chunk is rendered at the same width.
        val vw = resolveViewWidthForRender()
        val rendered = ArrayList<PageBmp>()
        for (i in chunkStart until chunkEnd) {
            val bmp = renderPageBitmap(pdf, i, vw)
            val pw = if (i in pagePdfW.indices) pagePdfW[i].toFloat() else 1f
            val pdfHi = if (i in pagePdfH.indices) pagePdfH[i] else 1
            rendered.add(PageBmp(bmp, i, pw, pdfHi))
        }
        // All view and list changes happen on the main thread after every bitmap in the chunk is
        // ready.
        withContext(Dispatchers.Main) {
            // Prepend bottom-up so the first page of the chunk ends up on top.
            for (page in rendered.asReversed()) {
                prependPageFrame(page.bmp, page.idx, page.pdfW, page.pdfH.toFloat())
            }
            // Set only after every frame is attached, so windowStart always matches the first
            // entry in pageEntries.
            windowStart = chunkStart
        }
    }

    /**
     * Twoup variant of [loadPrevChunk]: renders sibling page bitmaps then prepends full-width rows on Main.
     */
    private suspend fun loadPrevChunkTwoup(pdf: PdfRenderer) {
        class RowBmps(val leftIdx: Int, val left: Bitmap, val right: Bitmap?)

        val chunkStart = maxOf(0, windowStart - 10)
        val chunkEnd   = windowStart
        if (chunkStart >= chunkEnd) return

        val vw = resolveViewWidthForRender()
        // Each page gets half the row width, kept at least 1 so a zero-width view never asks for a
        // zero-width bitmap.
        val halfW = (vw / 2).coerceAtLeast(1)

        val rowChunks = ArrayList<RowBmps>()
        var i = chunkStart
        // Pairs pages from chunkStart in steps of two: a chunk of 0 to 2 gives rows (0,1) and (2,
        // none).
        while (i < chunkEnd) {
            val leftIdx = i
            val rightIdx = i + 1
            val leftBmp = renderPageBitmap(pdf, leftIdx, halfW)
            // The right page is rendered only if it lies inside both the chunk and the document.
            val rightBmp = if (rightIdx < minOf(chunkEnd, totalPages)) renderPageBitmap(pdf, rightIdx, halfW) else null
            rowChunks.add(RowBmps(leftIdx, leftBmp, rightBmp))
            i += 2
        }

        withContext(Dispatchers.Main) {
            // Prepend bottom-up so the first row of the chunk ends up on top.
            for (row in rowChunks.asReversed()) {
                // The right index is rebuilt from the left index, and only when a right bitmap
                // exists.
                val rightIdx = if (row.right != null) row.leftIdx + 1 else null
                prependTwoupRowToContainer(row.left, row.leftIdx, row.right, rightIdx, vw)
            }
            windowStart = chunkStart
        }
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
     * Cancels any in-progress render and loads the sliding window starting at [targetPage].
     */
    private fun jumpToPage(targetPage: Int) {
        // Without a renderer this is a no-op, and any running job keeps going.
        val pdf = renderer ?: return
        val vw = resolveViewWidthForRender()
        renderJob?.cancel()
        renderJob = scope.launch {
            // Render a fresh window from the target page, then rebuild the page list from it.
            val start = targetPage.coerceIn(0, maxOf(0, totalPages - 1))
            val end = minOf(totalPages, start + 10)
            val bitmaps = (start until end).map { renderPageBitmap(pdf, it, vw) }

            // Old views are removed only after the new bitmaps exist, so the old pages stay
            // visible while rendering runs.
            removeLoadingFooter()
            // Clears each ImageView's bitmap before the frames are dropped.
            pageEntries.forEach { (it.frame.getChildAt(0) as? ImageView)?.setImageBitmap(null) }
            pageEntries.clear()
            container.removeAllViews()
            windowStart = start

            bitmaps.forEachIndexed { offset, bmp ->
                val idx = start + offset
                val pw = if (idx in pagePdfW.indices) pagePdfW[idx].toFloat() else 1f
                val ph = if (idx in pagePdfH.indices) pagePdfH[idx].toFloat() else 1f
                addPageRow(bmp, idx, pw, ph)
            }
            // Derived from the entries list rather than from end, so it reflects whatever
            // addPageRow actually tracked.
            renderedUpTo = windowStart + pageEntries.size - 1
            // Forces a synchronous measure and layout so that scrollTo applies to the new
            // content's size rather than stale sizes.
            forceLayoutScrollView()
            scrollView.scrollTo(0, 0)
        }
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

}
