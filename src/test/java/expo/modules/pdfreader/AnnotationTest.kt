package expo.modules.pdfreader

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnotationTest {
    private val pdf3 by lazy { TestHost.makePdf(3) }

    private fun TestHost.pixel(x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }
    private fun hex(c: Int) = String.format("#%08X", c)

    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        for (mode in listOf("continuous", "single")) {
            val h = TestHost()
            h.open(pdf3, "displayMode" to mode)
            println("$mode blank pixel ${hex(h.pixel(500, 500))}")
            for (tool in listOf("pen", "highlighter", "marker")) {
                h.prop("tool", tool); h.prop("strokeColor", "#0000FF"); h.prop("strokeWidth", 6.0)
                h.drag(200f, 400f + 100 * listOf("pen", "highlighter", "marker").indexOf(tool), 900f, 400f + 100 * listOf("pen", "highlighter", "marker").indexOf(tool))
                h.settle()
                println("$mode $tool: ${h.last("onAnnotationChange")?.let { (it["annotations"] as List<*>).size }} undo=${h.last("onUndoRedoStateChange")} px=${hex(h.pixel(500, 400 + 100 * listOf("pen", "highlighter", "marker").indexOf(tool)))} y=${h.view.scrollView.scrollY}")
            }
            println("$mode ann: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>).first()}")
            h.prop("tool", "text"); h.prop("textContent", "Hello"); h.tap(200f, 900f); h.settle()
            h.prop("tool", "note"); h.tap(600f, 900f); h.settle()
            println("$mode text/note: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>).drop(3)} px=${hex(h.pixel(220, 920))} note=${hex(h.pixel(610, 890))}")
            h.prop("tool", null)
            h.tap(230f, 930f); h.settle(); println("$mode tap text: ${h.last("onTextPress")}")
            h.tap(612f, 886f); h.settle(); println("$mode tap note: ${h.last("onNotePress")}")
            h.call("updateText", 0.0, 0.0, "Changed text that is long enough to wrap around the box twice at least"); h.settle()
            println("$mode updateText: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>)[3]}")
            h.call("updateNote", 0.0, 0.0, "note!"); h.settle()
            h.call("updateNote", 0.0, 5.0, "nothing"); h.settle()
            println("$mode updateNote: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>)[4]}")
            h.longPressDrag(612f, 886f, 812f, 1086f); h.settle()
            println("$mode drag note: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>)[4]}")
            h.longPressDrag(812f, 1086f, 300f, 300f, cancel = true); h.settle()
            println("$mode cancel drag: ${(h.view.annotationMap[0]!![4]).bounds}")
            h.call("undo"); h.settle()
            println("$mode undo: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>).size} ${h.last("onUndoRedoStateChange")}")
            h.call("redo"); h.settle()
            println("$mode redo: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>).size} ${h.last("onUndoRedoStateChange")}")
            h.prop("tool", "eraser"); h.tap(500f, 400f); h.settle()
            println("$mode erase: ${(h.last("onAnnotationChange")!!["annotations"] as List<*>).size} ${h.last("onUndoRedoStateChange")} undo=${h.view.undoStack.size} px=${hex(h.pixel(500, 400))}")
            h.savePng(java.io.File("/tmp/ann-$mode.png"))
        }
    }
}
