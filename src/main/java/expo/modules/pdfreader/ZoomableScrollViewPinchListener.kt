/*
 * Pinch listener for the scroll-view mode. It only computes the clamped target zoom and hands it,
 * with the focal point, to applyZoom, which does the actual scaling. Like the recycler listener,
 * it ignores pinches while a tool is active and blocks parent touch interception for the length of
 * the gesture.
 */
package expo.modules.pdfreader

import android.view.ScaleGestureDetector

/** Pinch listener for [ExpoPdfReaderView.ZoomableScrollView]; feeds [ExpoPdfReaderView.applyZoom]. */
internal class ZoomableScrollViewPinchListener(
    private val pdfView: ExpoPdfReaderView,
    private val scrollView: ExpoPdfReaderView.ZoomableScrollView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (pdfView.activeTool != null) return false
        scrollView.stopNestedScroll()
        pdfView.propagateDisallowInterceptFrom(scrollView, true)
        scrollView.parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Checked again on each step, because a tool can become active after the pinch has begun.
        if (pdfView.activeTool != null) return false
        // Example: currentZoom 2 with factor 1.1 gives 2.2, which is then clamped between minZoom
        // and maxZoom.
        val target = (pdfView.currentZoom * detector.scaleFactor).coerceIn(pdfView.minZoom, pdfView.maxZoom)
        pdfView.applyZoom(target, detector.focusX, detector.focusY)
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        scrollView.parent?.requestDisallowInterceptTouchEvent(false)
        pdfView.propagateDisallowInterceptFrom(scrollView, false)
    }
}
