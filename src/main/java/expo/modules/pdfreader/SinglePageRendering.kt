/*
 * Renders one page into a recycled page holder and then overlays an annotation canvas of exactly
 * the bitmap's size. The bitmap is built in the suspending caller's context, and every view change
 * happens inside withContext(Dispatchers.Main). Because a holder can be rebound to another page
 * while rendering runs, holder.boundPage is checked against position before anything is attached.
 * A view with no width yet defers the work by posting a notifyItemChanged for later.
 */
package expo.modules.pdfreader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a single page bitmap for the holder at [position], then attaches
 * an annotation canvas overlay.
 */
internal suspend fun renderSinglePage(
    pdfView: ExpoPdfReaderView,
    position: Int,
    holder: ExpoPdfReaderView.SinglePageAdapter.Holder,
    adapter: ExpoPdfReaderView.SinglePageAdapter,
) {
    // With no renderer the function returns at once and the holder keeps whatever it already
    // shows.
    val renderer = pdfView.renderer ?: return
    // The view has not been measured yet: retry via post{} once it has a width.
    val width = pdfView.width
    if (width <= 0) {
        withContext(Dispatchers.Main) {
            pdfView.post {
                // By the time the post runs, the holder may show another page, so only a holder
                // still bound to this page is refreshed, and only once a width exists.
                if (holder.boundPage == position && pdfView.width > 0) {
                    adapter.notifyItemChanged(position)
                }
            }
        }
        return
    }
    val bitmap = pdfView.renderPageBitmap(renderer, position, width)
    // Missing PDF size entries fall back to 1, so the overlay never gets a zero page size.
    val pdfW = pdfView.pagePdfW.getOrElse(position) { 1 }.toFloat()
    val pdfH = pdfView.pagePdfH.getOrElse(position) { 1 }.toFloat()
    withContext(Dispatchers.Main) {
        // If the holder was recycled for another page during rendering, the bitmap is dropped
        // rather than shown on the wrong page.
        if (holder.boundPage != position) return@withContext
        val canvas = pdfView.AnnotationCanvasView(pdfView.context, position, pdfW, pdfH)
        canvas.layoutParams = android.widget.FrameLayout.LayoutParams(
            bitmap.width, bitmap.height, android.view.Gravity.CENTER
        )
        // A Z translation of 1 draws the canvas above the image view in the same frame.
        canvas.translationZ = 1f
        holder.frame.addView(canvas)
        holder.currentCanvas = canvas
        // Records the canvas by page index so the view can look up the overlay for any page.
        pdfView.singlePageCanvases[position] = canvas

        holder.imageView.layoutParams = android.widget.FrameLayout.LayoutParams(
            bitmap.width, bitmap.height, android.view.Gravity.CENTER
        )
        holder.imageView.setImageBitmap(bitmap)

        // Measure and lay out the frame explicitly at the view's size so the
        // newly added canvas and image get their dimensions right away.
        val rw = pdfView.width
        val rh = pdfView.height
        if (rw > 0 && rh > 0) {
            holder.frame.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(rw, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(rh, android.view.View.MeasureSpec.EXACTLY),
            )
            holder.frame.layout(0, 0, rw, rh)
        }
    }
}
