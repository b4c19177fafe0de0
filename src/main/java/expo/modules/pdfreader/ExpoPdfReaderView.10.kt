/*
 * Hosts a PDF reader as an Expo view whose behaviour switches on `activeTool`. When a tool is set,
 * both scrolling containers fall back to their default touch handling. When no tool is set, they
 * feed every event to a pinch detector, and once zoom passes 1.02 they take single-finger drags as
 * pans clamped to the view bounds. `ZoomRecyclerView` transforms only the first visible item using
 * its own scale and offsets, while `ZoomableScrollView` scales and moves the shared `container`
 * through `currentZoom`. The host sets the nullable function properties to receive tool-session,
 * snapshot, save and export results.
 */
package expo.modules.pdfreader

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView

class ExpoPdfReaderView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private var renderedPageIndices: Set<Int> = emptySet()
    var activeTool: String? = null
        set(value) {
            field = value
            // Only the bulk tools keep `selectedIndices`; switching to any other tool, or to null,
            // empties it before the tools and action bar are refreshed.
            if (!isBulkTool(value)) selectedIndices.clear()
            applyTools()
            updateActionBar()
        }
    var showToolbar: Boolean = true
        set(value) { field = value; applyToolbarVisibility() }
    var showSnapshotBar: Boolean = true
    var thumbnailQuality: String = "high"

    var onToolsSessionStart: ((Promise) -> Unit)? = null
    var onToolApply: ((ToolApplyEvent) -> Unit)? = null
    var onToolSessionEnd: ((Map<String, Any>?) -> Unit)? = null
    var onSnapshotExport: ((String?) -> Unit)? = null

    var documentId: String? = null
    var onDocumentSaved: ((Map<String, Any>) -> Unit)? = null
    var onExportPdf: ((String?) -> Unit)? = null

    /**
     * "remove", "delete" and "save" are treated as bulk tools; every other value, including null,
     * is not.
     */
    internal fun isBulkTool(tool: String?): Boolean =
        tool == "remove" || tool == "delete" || tool == "save"

    // ── Layout ────────────────────────────────────────────────────────────────────
    private var currentZoom = 1.0f
    /**
     * `ZoomableScrollView` scales and translates this layout, with `currentZoom` holding the scale
     * it applies.
     */
    private val container = LinearLayout(context)

    inner class ZoomRecyclerView(context: Context) : RecyclerView(context) {
        private var panX = 0f; private var panY = 0f
        // `tx` and `ty` hold the pan offset of the zoomed item and are kept at or below zero by
        // `clampAndApply`.
        var tx = 0f; var ty = 0f; var currentScale = 1.0f

        // The transform goes only to the first visible item, with a top-left pivot, so `tx` and
        // `ty` act as plain offsets from the item's origin.
        private fun applyToCurrentItem() {
            val lm = layoutManager as? LinearLayoutManager ?: return
            val pos = lm.findFirstVisibleItemPosition()
            if (pos < 0) return
            val child = lm.findViewByPosition(pos) ?: return
            child.pivotX = 0f; child.pivotY = 0f
            child.scaleX = currentScale; child.scaleY = currentScale
            child.translationX = tx; child.translationY = ty
        }

        // For example, with width 1000 and scale 1.5, scaledW is 1500, so `tx` is clamped into
        // -500..0; at scale 1 or less it resets to 0.
        internal fun clampAndApply() {
            val w = width.toFloat(); val h = height.toFloat()
            // Before layout the size is zero, so clamping is skipped and the current offsets are
            // applied unchanged.
            if (w > 0 && h > 0) {
                val scaledW = w * currentScale
                val scaledH = h * currentScale
                tx = if (scaledW > w) tx.coerceIn(w - scaledW, 0f) else 0f
                ty = if (scaledH > h) ty.coerceIn(h - scaledH, 0f) else 0f
            }
            applyToCurrentItem()
        }
        fun resetZoom() { currentScale = 1.0f; tx = 0f; ty = 0f; applyToCurrentItem() }

        private val zoomDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Scale factors multiply, so the total zoom is the product of every pinch step.
                currentScale *= detector.scaleFactor
                clampAndApply()
                return true
            }
        })

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.onInterceptTouchEvent(ev)
            // Multi-finger events are never intercepted, leaving them to normal dispatch;
            // `dispatchTouchEvent` has already fed them to the detector.
            if (ev.pointerCount > 1 || zoomDetector.isInProgress) return false
            // Above the 1.02 zoom threshold, every new touch is taken from the children so a drag
            // pans the page instead.
            if (currentScale > 1.02f && ev.action == MotionEvent.ACTION_DOWN) return true
            return super.onInterceptTouchEvent(ev)
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // Multi-touch and active pinches are consumed here; the scale detector handles them.
            if (ev.pointerCount >= 2 || zoomDetector.isInProgress) return true
            // While zoomed, ACTION_DOWN stops any fling and records an anchor, and each
            // ACTION_MOVE adds its delta to the offsets; returning true keeps RecyclerView from
            // scrolling.
            if (currentScale > 1.02f && activeTool == null) {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { stopScroll(); panX = ev.x; panY = ev.y }
                    MotionEvent.ACTION_MOVE -> { tx += ev.x - panX; ty += ev.y - panY; panX = ev.x; panY = ev.y; clampAndApply() }
                }
                return true
            }
            return super.onTouchEvent(ev)
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.dispatchTouchEvent(ev)
            // The detector sees every event before normal dispatch, so a pinch is tracked even
            // when a child consumes the touch.
            zoomDetector.onTouchEvent(ev)
            if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) stopScroll()
            if (ev.pointerCount > 1 || zoomDetector.isInProgress) {
                // During a pinch, ancestors are told not to intercept; the flag is released again
                // on ACTION_UP or ACTION_CANCEL.
                propagateDisallowInterceptFrom(this, true)
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                propagateDisallowInterceptFrom(this, false)
            }
            return super.dispatchTouchEvent(ev)
        }
    }

    // ── ScrollView ───────────────────────────────────────────────────────────────
    private inner class ZoomableScrollView(ctx: Context) : ScrollView(ctx) {
        private var panX = 0f; private var panY = 0f
        private val pinch = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // This updates the outer `currentZoom` field, so the zoom level lives on the view
                // rather than on the scroll view.
                currentZoom *= detector.scaleFactor
                container.scaleX = currentZoom
                container.scaleY = currentZoom
                clampContainerTranslationsInPlace()
                return true
            }
        })
        /**
         * Panning mode needs both no active tool and a zoom above 1.02, the same threshold that
         * `ZoomRecyclerView` uses.
         */
        private fun isZoomedForPan() = activeTool == null && currentZoom > 1.02f

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.onInterceptTouchEvent(ev)
            if (ev.pointerCount > 1 || pinch.isInProgress) return false
            if (isZoomedForPan() && ev.actionMasked == MotionEvent.ACTION_DOWN) return true
            return super.onInterceptTouchEvent(ev)
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.onTouchEvent(ev)
            if (pinch.isInProgress || ev.pointerCount > 1) return true
            return if (isZoomedForPan()) {
                when (ev.actionMasked) {
                    // Every pan action returns true, so a zoomed drag never reaches ScrollView's
                    // own scrolling.
                    MotionEvent.ACTION_DOWN -> { stopNestedScroll(); panX = ev.x; panY = ev.y; true }
                    MotionEvent.ACTION_MOVE -> {
                        container.translationX += ev.x - panX; container.translationY += ev.y - panY
                        panX = ev.x; panY = ev.y; clampContainerTranslationsInPlace(); true
                    }
                    else -> true
                }
            } else super.onTouchEvent(ev)
        }

        /**
         * While panning, scrolling is reported as impossible in both directions, so callers that
         * check scrollability treat the view as fixed.
         */
        override fun canScrollVertically(direction: Int): Boolean = if (isZoomedForPan()) false else super.canScrollVertically(direction)
        override fun canScrollHorizontally(direction: Int): Boolean = if (isZoomedForPan()) false else super.canScrollHorizontally(direction)

        /**
         * Same order as `ZoomRecyclerView`: feed the pinch detector first, stop scrolling when a
         * second finger lands, and block ancestor interception until the gesture ends.
         */
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (activeTool != null) return super.dispatchTouchEvent(ev)
            pinch.onTouchEvent(ev)
            if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) stopNestedScroll()
            if (pinch.isInProgress || ev.pointerCount > 1) {
                propagateDisallowInterceptFrom(this, true)
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                propagateDisallowInterceptFrom(this, false)
            }
            return super.dispatchTouchEvent(ev)
        }
    }
}
