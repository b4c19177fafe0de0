/*
 * Describes one annotation on a page; bounds, color, stroke, text and font fields are vars, so
 * edits change it in place.
 */
package expo.modules.pdfreader

import android.graphics.RectF

data class PdfAnnotation(
    val type: String,
    val pageIndex: Int,
    var bounds: RectF,
    val paths: MutableList<AnnPath> = mutableListOf(),
    var color: String = "#FF0000",
    var strokeWidth: Float = 2f,
    var contents: String = "",
    var fontSize: Float = 14f,
    var bold: Boolean = false,
    var italic: Boolean = false,
)
