/*
 * Helpers for jumping to a distant page. resetPagesForJump empties the container and restarts the
 * window at newStart. addPageRowFromBitmap appends page rows with their PDF sizes.
 * prepareJumpRange records how far rendering reached, adds the loading footer if pages remain, and
 * queues the scroll to the target.
 */
package expo.modules.pdfreader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/**
 * Resets the chunk/page-entry state before rendering a new window, and tears down the current
 * container contents.
 */
internal fun resetPagesForJump(
    pdfView: ExpoPdfReaderView,
    newStart: Int,
) {
    pdfView.container.removeAllViews()
    pdfView.pageEntries.clear()
    pdfView.loadingFooter = null
    pdfView.windowStart = newStart
    // newStart minus one marks that no page of the new window is rendered yet, for example 9 when
    // newStart is 10.
    pdfView.renderedUpTo = newStart - 1
    pdfView.chunkLoading = false
}

/**
 * Sets [ExpoPdfReaderView.renderedUpTo] from [newEnd] (one less when even, two less when odd,
 * clamped to the page range), shows the loading footer when more pages remain to render, and
 * posts a [ExpoPdfReaderView.scrollToPage] call for [targetPage].
 *
 * Returns the result of posting the scroll call.
 */
internal fun prepareJumpRange(
    pdfView: ExpoPdfReaderView,
    newEnd: Int,
    targetPage: Int,
): Boolean {
    var j = newEnd
    // newEnd 8 gives 7 and newEnd 9 also gives 7. The clamp then turns newEnd 0 (which gives minus
    // 1) into 0, and 7 into 4 when totalPages is 5.
    if (j % 2 == 0) j-- else j -= 2
    pdfView.renderedUpTo = j.coerceIn(0, pdfView.totalPages - 1)

    if (pdfView.renderedUpTo < pdfView.totalPages - 1) {
        pdfView.showLoadingFooter()
    }
    pdfView.forceLayoutScrollView()
    // Posting defers the scroll until after the forced layout, so the target row has a position;
    // the Boolean is whether the runnable was queued.
    return pdfView.post { pdfView.scrollToPage(targetPage, false) }
}

/**
 * Adds a row containing [bitmap] for page [idx], using the page's PDF size
 * (falling back to 1 when unknown).
 */
internal fun addPageRowFromBitmap(
    pdfView: ExpoPdfReaderView,
    bitmap: Bitmap,
    idx: Int,
) {
    val pdfW = pdfView.pagePdfW.getOrElse(idx) { 1 }.toFloat()
    val pdfH = pdfView.pagePdfH.getOrElse(idx) { 1 }.toFloat()
    pdfView.addPageRow(bitmap, idx, pdfW, pdfH)
}

/**
 * Returns a copy of [bitmap] with its colours inverted, so a white page shows black, for "night".
 */
internal fun invertBitmapColors(bitmap: Bitmap): Bitmap {
    val inverted = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    val invert = ColorMatrix(floatArrayOf(
        -1f, 0f, 0f, 0f, 255f,
        0f, -1f, 0f, 0f, 255f,
        0f, 0f, -1f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f,
    ))
    Canvas(inverted).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(invert) })
    return inverted
}
