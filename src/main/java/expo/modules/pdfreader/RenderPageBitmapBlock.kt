/*
 * Renders one page into a new bitmap of the given width with the page's aspect ratio, on white,
 * and closes the page. Runs on the view's PDF thread, which keeps one page open at a time.
 */
package expo.modules.pdfreader

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer

internal fun renderPageBitmapBlock(targetWidth: Int, pdf: PdfRenderer, index: Int, view: ExpoPdfReaderView): Bitmap =
    pdf.openPage(index).use { page ->
        // For example, a 612 x 792 pt page at 1080 px wide gives a 1080 x 1397 bitmap.
        val height = (targetWidth.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        bitmap
    }
