/*
 * One drawn path of an ink annotation: its points in PDF points, in drawing order.
 */
package expo.modules.pdfreader

import android.graphics.PointF

data class AnnPath(val points: MutableList<PointF>)
