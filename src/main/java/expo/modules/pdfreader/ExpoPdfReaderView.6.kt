/*
 * Shows PDF pages in a scroll container and, in the continuous modes, renders them in chunks as
 * the user scrolls. maybeTriggerChunkLoad checks the scroll position and launches loadNextChunk or
 * loadPrevChunk on an IO coroutine scope. Bitmaps are rendered off the main thread, while every
 * change to the container, renderedUpTo and the loading footer happens inside
 * withContext(Dispatchers.Main). windowStart and renderedUpTo bound the rendered pages, and
 * chunkLoading lets only one load run at a time.
 */
package expo.modules.pdfreader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.util.Log
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  /**
   * Set before a load is launched and cleared in that load's finally block, so scroll events that
   * arrive during a load start no second one.
   */
  private var chunkLoading = false

  // Loads the next chunk when the viewport nears the bottom of the rendered pages,
  // or the previous chunk when it nears the top of a window that doesn't start at page 0.
  private fun maybeTriggerChunkLoad(scrollY: Int) {
    if (!chunkLoading && displayMode in listOf("continuous", "twoupcontinuous")) {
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

  // ── Internal state ───────────────────────────────────────────────────────────

  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  private var renderer: PdfRenderer? = null
  private var totalPages = 0
  private var displayMode: String = "paged"
  private var currentViewWidth: Int = 0

  // PDF page sizes, indexed by page
  private var pagePdfW: IntArray = IntArray(0)
  private var pagePdfH: IntArray = IntArray(0)

  // Chunk-loading state (continuous / twoupcontinuous modes)
  private var windowStart: Int = 0   // first rendered page (0-based)
  /**
   * A value of -1 means nothing is rendered yet, so the first loadNextChunk starts at page 0.
   */
  private var renderedUpTo: Int = -1 // last rendered page (0-based)

  // ── Views ────────────────────────────────────────────────────────────────────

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

  private val scrollView = ZoomableScrollView(context)
  private val container = LinearLayout(context)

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
      // For example, end 20 gives renderedUpTo 19, and end 21 also gives 19, so a trailing single
      // page is not counted.
      withContext(Dispatchers.Main) {
        // Last page of the last complete spread
        renderedUpTo = if (end % 2 == 0) end - 1 else end - 2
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
      val excess = pageEntries.size - 20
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
}
