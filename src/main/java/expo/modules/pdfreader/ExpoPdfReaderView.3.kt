/*
 * Downloads a PDF, renders it and reports the visible page through onPageChange with currentPage
 * and totalPage. The download and open steps run on pdfDispatcher inside a job held in renderJob.
 * Scroll modes stack pageEntries vertically in scrollView, each taking its bitmap height plus a 12
 * px gap. The "single" mode pages horizontally through pager instead. scrollToPage and
 * detectCurrentPage convert between page indices and vertical offsets using the same spacing rule,
 * so they must stay in step.
 */
package expo.modules.pdfreader

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  // ── State ─────────────────────────────────────────────────────────────────
  internal var displayMode: String? = "scroll"

  private var currentPageIndex = 0
  internal var totalPages = 0
  /**
   * Page index shown by the first entry of pageEntries; outside two-up mode, entry i shows page
   * windowStart + i.
   */
  internal var windowStart = 0

  internal val scrollView: ZoomableScrollView
  private val pdfDispatcher: CoroutineDispatcher
  private val scope: CoroutineScope

  // ── Scroll‑mode adapter (vertical, continuous) ────────────────────────────
  private val pageEntries = mutableListOf<PageEntry>()

  // ── Page‑mode adapter (horizontal paging) ─────────────────────────────────
  private lateinit var pager: RecyclerView
  private var singleAdapter: SinglePageAdapter? = null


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
    if (displayMode == "twoupcontinuous") {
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

    if (displayMode == "twoupcontinuous") {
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
          prepareLoader()
        }
        val file = withContext(pdfDispatcher) {
          downloadFile(url)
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
          showLoadedDocument()
        }
      }catch (c: CancellationException){
        throw c
      }

      catch (e: Exception) {
        Log.e("ExpoPdfReader", "Load error", e)
      }
    }
  }

  private var appliedFingerprint: String? = null

  private var renderJob: Job? = null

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
}
