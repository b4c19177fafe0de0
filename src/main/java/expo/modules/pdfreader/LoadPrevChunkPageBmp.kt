/*
 * Holds one rendered page bitmap with its page index and PDF size.
 */
package expo.modules.pdfreader

import android.graphics.Bitmap

data class PageBmp(val bmp: Bitmap, val idx: Int, val pdfW: Float, val pdfH: Float)
