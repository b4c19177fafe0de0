/*
 * Pinch-to-zoom for the recycler, which keeps its own scale and translation rather than relying on
 * scrolling. It declines the gesture while an annotation tool is active. From begin to end it
 * stops parents from intercepting touches, so the pinch is not stolen by an enclosing scroller.
 */
package expo.modules.pdfreader

import android.view.ScaleGestureDetector

/**
 * Two-finger pinch-to-zoom listener for [ExpoPdfReaderView.ZoomRecyclerView].
 */
internal class ZoomRecyclerViewScaleListener(
    private val pdfView: ExpoPdfReaderView,
    private val recycler: ExpoPdfReaderView.ZoomRecyclerView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // Returning false makes the detector ignore this pinch, leaving the touches to the active
        // tool.
        if (pdfView.activeTool != null) return false
        // Stops any fling so scrolling does not fight the zoom.
        recycler.stopScroll()
        pdfView.propagateDisallowInterceptFrom(recycler, true)
        recycler.parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Zoom is always centered on the focal point (detector.focusX/focusY)
        // so that pinch "anchors" the content under the fingers rather than the
        // top-left corner of the recycler view.
        val targetMag = (recycler.currentScale * detector.scaleFactor).coerceIn(pdfView.minZoom, pdfView.maxZoom)
        val deltaScale = targetMag / recycler.currentScale
        // Example: with scale 1, tx 0, focusX 100 and factor 2, deltaScale is 2 and tx becomes
        // -100, so content at x 100 stays under the finger. At the maximum zoom deltaScale is 1
        // and nothing shifts.
        recycler.tx = detector.focusX - (detector.focusX - recycler.tx) * deltaScale
        recycler.ty = detector.focusY - (detector.focusY - recycler.ty) * deltaScale
        recycler.currentScale = targetMag
        // The scale and both offsets are all set before clampAndApply is called, so it sees a
        // consistent state.
        recycler.clampAndApply()
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        recycler.parent?.requestDisallowInterceptTouchEvent(false)
        pdfView.propagateDisallowInterceptFrom(recycler, false)
    }
}
