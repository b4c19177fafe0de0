/*
 * Stand-in for the native PDF engine (pdfium), which can't run under Robolectric. On SDK 35,
 * android.graphics.pdf.PdfRenderer and PdfRenderer.Page hand all their work to the hidden class
 * android.graphics.pdf.PdfProcessor; this Robolectric shadow of it (registered with `shadows=` in
 * robolectric.properties) hands that work on to Apache PDFBox, so the real PdfRenderer code runs.
 */
package pdfrenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var document: PDDocument? = null
    private var renderer: PDFRenderer? = null

    /** The real constructor loads the native library. */
    @Implementation
    fun __constructor__() {}

    /** Loads the whole document from the descriptor; a file that isn't a PDF throws IOException. */
    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        val doc = PDDocument.load(stream.readBytes())
        document = doc
        renderer = PDFRenderer(doc)
    }

    @Implementation
    fun getNumPages(): Int = document!!.numberOfPages

    /** Page sizes in PDF points, from the crop box, as pdfium gives them. */
    @Implementation
    fun getPageWidth(index: Int): Int = document!!.getPage(index).cropBox.width.roundToInt()

    @Implementation
    fun getPageHeight(index: Int): Int = document!!.getPage(index).cropBox.height.roundToInt()

    @Implementation
    fun retainPage(index: Int) {}

    @Implementation
    fun releasePage(index: Int) {}

    @Implementation
    fun ensurePdfDestroyed() {
        document?.close()
        document = null
        renderer = null
    }

    /**
     * Renders page [index] into [bitmap] within [clip] (the whole bitmap when null) on white.
     * [transform] maps page points (origin top-left) to bitmap pixels; when it is null the page is
     * stretched over the clip.
     */
    @Implementation
    fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, renderFormFields: Boolean) {
        val area = clip ?: Rect(0, 0, bitmap.width, bitmap.height)
        val w = area.width()
        val h = area.height()
        if (w <= 0 || h <= 0) return
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.background = Color.WHITE // PDFBox clears the page with it
        g.clearRect(0, 0, w, h)
        if (transform != null) {
            val v = FloatArray(9).also { transform.getValues(it) }
            g.translate(-area.left, -area.top)
            g.transform(AffineTransform(
                v[Matrix.MSCALE_X].toDouble(), v[Matrix.MSKEW_Y].toDouble(),
                v[Matrix.MSKEW_X].toDouble(), v[Matrix.MSCALE_Y].toDouble(),
                v[Matrix.MTRANS_X].toDouble(), v[Matrix.MTRANS_Y].toDouble(),
            ))
        } else {
            val box = document!!.getPage(index).cropBox
            g.scale(w / box.width.toDouble(), h / box.height.toDouble())
        }
        renderer!!.renderPageToGraphics(index, g)
        g.dispose()
        val pixels = IntArray(w * h)
        image.getRGB(0, 0, w, h, pixels, 0, w)
        bitmap.setPixels(pixels, 0, w, area.left, area.top, w, h)
    }
}
