/*
 * Does the host app's part under Robolectric, as React Native and Expo's runtime do in an app: an
 * Activity shows the view that ExpoPdfReaderModule's definition creates, at a fixed phone size;
 * props are applied and functions called by name with JS-like values; every event is recorded.
 * Also makes the PDFs the tests read, with PDFBox.
 */
package expo.modules.pdfreader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.InputDevice
import android.view.ViewConfiguration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TestHost(width: Int = 1080, height: Int = 1920) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val appContext = AppContext()
    val definition = ExpoPdfReaderModule().definition().view!!
    val events = mutableListOf<Pair<String, Any?>>()
    val view = definition.createView(activity, appContext) as ExpoPdfReaderView

    init {
        appContext.eventListener = { _, name, payload -> events += name to payload }
        // The window lays the view out once the looper runs, after the first props, as in an app.
        activity.setContentView(view, FrameLayout.LayoutParams(width, height))
    }

    /** Lays the view out at a new size, as the host does when its layout changes. */
    fun resize(width: Int, height: Int) {
        view.layoutParams = FrameLayout.LayoutParams(width, height)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    fun prop(name: String, value: Any?) = definition.setProp(view, name, value)
    fun call(name: String, vararg args: Any?) = definition.callFunction(name, view, *args)

    fun payloads(name: String) = events.filter { it.first == name }.map { it.second as Map<*, *> }
    fun last(name: String) = payloads(name).lastOrNull()

    /** Runs the main looper with its clock moved on by [ms]. */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper, letting the clock move on, until [done] holds or 30 s pass. */
    fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            advance(10)
            if (done()) return true
            Thread.sleep(2)
        }
        return false
    }

    /**
     * Runs the looper until the view's pages, scroll and events have stayed the same for [ms], with
     * no chunk load in flight (one may render for longer than that without changing anything).
     */
    fun settle(ms: Long = 600) {
        fun state() = listOf(events.size, view.pageEntries.size, view.renderedUpTo, view.windowStart, view.chunkLoading,
            view.scrollView.scrollY, view.singlePageCanvases.keys.toList(), view.container.childCount)
        var seen = state()
        var quietSince = System.currentTimeMillis()
        runUntil {
            val now = state()
            if (now != seen || view.chunkLoading) { seen = now; quietSince = System.currentTimeMillis() }
            System.currentTimeMillis() - quietSince > ms
        }
    }

    /** Waits for onReady and, in single mode, for the current page's overlay, which renders after it. */
    fun awaitReady(orElse: () -> Boolean = { false }) = runUntil {
        orElse() || last("onReady") != null && (view.displayMode != "single" || view.currentPageIndex in view.singlePageCanvases)
    }

    /** Opens [pdf] through the url prop and waits for onReady. */
    fun open(pdf: File, vararg props: Pair<String, Any?>) = open(pdf.path, *props)

    fun open(url: String, vararg props: Pair<String, Any?>): Map<*, *> {
        props.forEach { (k, v) -> prop(k, v) }
        prop("url", url)
        check(awaitReady()) { "no onReady" }
        settle()
        return last("onReady")!!
    }

    /** A finger's touch, given in the view's own coordinates, dispatched from the top of the view. */
    fun touch(action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()) {
        val ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(ev)
        ev.recycle()
    }

    /** A drag from (x0, y0) to (x1, y1) in [steps] moves. */
    fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 8) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x0, y0, down)
        for (i in 1..steps) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, down)
        touch(MotionEvent.ACTION_UP, x1, y1, down)
    }

    fun tap(x: Float, y: Float) = drag(x, y, x, y, steps = 0)

    /** Holds a finger at (x0, y0) past the long-press timeout, then drags it to (x1, y1). */
    fun longPressDrag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 8, cancel: Boolean = false) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x0, y0, down)
        advance(ViewConfiguration.getLongPressTimeout() + 100L)
        for (i in 1..steps) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, down)
        touch(if (cancel) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP, x1, y1, down)
    }

    /** Two fingers about (cx, cy), moving apart (or together) from [fromSpan] to [toSpan] px. */
    fun pinch(cx: Float, cy: Float, fromSpan: Float, toSpan: Float, steps: Int = 10) {
        val down = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, span: Float, count: Int) {
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = cx + (if (i == 0) -span else span) / 2; y = cy; pressure = 1f; size = 1f } }
            val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
            advance(16)
        }
        send(MotionEvent.ACTION_DOWN, fromSpan, 1)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 2)
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * i / steps, 2)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan, 2)
        send(MotionEvent.ACTION_UP, toSpan, 1)
    }

    /** What the view shows. */
    fun shown(): Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    fun savePng(file: File) = file.outputStream().use { shown().compress(Bitmap.CompressFormat.PNG, 100, it) }

    companion object {
        /** A PDF of [pages] letter-size pages, each with its number and a coloured band. */
        fun makePdf(pages: Int, dir: File = File(System.getProperty("java.io.tmpdir"))): File {
            val file = File.createTempFile("doc$pages-", ".pdf", dir)
            PDDocument().use { doc ->
                repeat(pages) { i ->
                    val page = PDPage(PDRectangle.LETTER)
                    doc.addPage(page)
                    PDPageContentStream(doc, page).use { cs ->
                        cs.setNonStrokingColor(java.awt.Color((i * 53) % 256, 90, 200 - (i * 37) % 200))
                        cs.addRect(0f, 700f, 612f, 92f)
                        cs.fill()
                        cs.beginText()
                        cs.setFont(PDType1Font.HELVETICA_BOLD, 72f)
                        cs.setNonStrokingColor(java.awt.Color.BLACK)
                        cs.newLineAtOffset(200f, 400f)
                        cs.showText("Page ${i + 1}")
                        cs.endText()
                    }
                }
                doc.save(file)
            }
            return file
        }
    }
}
