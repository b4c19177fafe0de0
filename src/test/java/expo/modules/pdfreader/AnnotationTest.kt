/*
 * Exercises annotation editing end to end through TestHost: tool and style props are set, drags,
 * taps and long presses are sent in screen pixels, and each test checks the onAnnotationChange
 * payload in PDF points, the view's annotationMap, the undo state and the pixels the view draws.
 * The helpers s, sx and sy convert between PDF points and page 0's screen pixels for a letter page
 * 1080 px wide, so most expected values are written as points divided or multiplied by s. Every
 * test opens its own three-page PDF and reads events through TestHost.last, so only the latest
 * payload of each event counts.
 */
package expo.modules.pdfreader

import android.graphics.Color
import android.graphics.RectF
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnotationTest {
    private val pdf3 by lazy { TestHost.makePdf(3) }
    /** Screen pixels per PDF point for a letter page 1080 px wide. */
    private val s = 1080f / 612f
    private val blue = Color.BLUE

    /** Page 0's screen point for a PDF point, in continuous mode (the page starts 6 px down). */
    private fun sx(px: Double) = (px * s).toFloat()
    /**
     * PDF y grows upward, so it is flipped against the page's 792 pt height before scaling; for
     * example py 505 gives 6 + 287 * 1.7647, about 512.5 px.
     */
    private fun sy(py: Double, top: Int = 6) = (top + (792 - py) * s).toFloat()

    /**
     * Coordinates are truncated to whole pixels, so the probe lands on the pixel containing the
     * point.
     */
    private fun TestHost.pixel(x: Float, y: Float) = shown().getPixel(x.toInt(), y.toInt())
    @Suppress("UNCHECKED_CAST")
    private fun TestHost.annotations() = last("onAnnotationChange")!!["annotations"] as List<Map<String, Any?>>
    private fun TestHost.undoState() = last("onUndoRedoStateChange")
    private fun bounds(x: Double, y: Double, w: Double, h: Double) = mapOf("x" to x, "y" to y, "width" to w, "height" to h)
    private fun ann(type: String, x: Double, y: Double, w: Double, h: Double, vararg more: Pair<String, Any?>) =
        mapOf("type" to type, "page" to 0.0, "bounds" to bounds(x, y, w, h)) + more

    /**
     * Draws one horizontal stroke from x 200 to x 900 at screen y, then settles so the commit, its
     * events and the redraw have all happened before the caller asserts.
     */
    private fun TestHost.pen(y: Float) {
        prop("tool", "pen"); prop("strokeColor", "#0000FF"); prop("strokeWidth", 6.0)
        drag(200f, y, 900f, y)
        settle()
    }

    @Test
    fun drawingCommitsTheStrokeInPdfPointsAndDrawsIt() {
        val host = TestHost()
        host.open(pdf3)
        // Screen y 406 is 400 px below page 0's top at 6 px, which is why the expected y below
        // uses 400 / s.
        host.pen(406f)
        val ann = host.annotations().single()
        assertEquals("pen", ann["type"])
        assertEquals("#0000FF", ann["color"])
        @Suppress("UNCHECKED_CAST")
        val points = (ann["paths"] as List<List<Map<String, Double>>>).single()
        // 200 px over s is about 113.33 pt from the page's left edge.
        assertEquals(200.0 / s, points.first()["x"]!!, 0.01)
        assertEquals("PDF y grows upward", 792.0 - 400.0 / s, points.first()["y"]!!, 0.01)
        assertEquals(900.0 / s, points.last()["x"]!!, 0.01)
        val b = ann["bounds"] as Map<*, *>
        // A horizontal stroke has zero height, so its bounds are just the path's box grown by 3 pt
        // (half of width 6) on each side, for example x 113.33 - 3 and height 6.
        listOf("x" to 200.0 / s - 3, "y" to 792.0 - 400.0 / s - 3, "width" to 700.0 / s + 6, "height" to 6.0).forEach { (k, v) ->
            assertEquals("bounds padded by half the stroke width: $k", v, b[k] as Double, 0.01)
        }
        assertEquals(mapOf("canUndo" to true, "canRedo" to false), host.undoState())
        assertEquals(blue, host.pixel(500f, 406f))
        assertEquals("scrolling is held while drawing", 0, host.view.scrollView.scrollY)

        host.prop("tool", "highlighter")
        host.drag(200f, 606f, 900f, 606f)
        // Only the tool changes here, so the same blue stroke is expected to show lighter over the
        // white page.
        assertEquals("highlighter ink is translucent", Color.rgb(0x99, 0x99, 0xFF), host.pixel(500f, 606f))
        host.prop("tool", "marker")
        host.drag(200f, 806f, 900f, 806f)
        assertEquals("any other tool name draws", blue, host.pixel(500f, 806f))
        host.prop("tool", "line")
        // A diagonal drag of eight moves still yields a single path of exactly two points for the
        // line tool.
        host.drag(200f, 1006f, 900f, 1106f)
        @Suppress("UNCHECKED_CAST")
        assertEquals("a line keeps its two ends", 2, (host.annotations().last()["paths"] as List<List<*>>).single().size)
    }

    @Test
    fun singleModeDrawsOnThePagesOverlayWithoutPagingAndUndoRedrawsIt() {
        val host = TestHost()
        host.open(pdf3, "displayMode" to "single")
        // In single mode the 1397 px page is centred in the 1920 px view, so its top is at 261 px.
        val top = (1920 - 1397) / 2
        host.prop("tool", "pen"); host.prop("strokeColor", "#0000FF"); host.prop("strokeWidth", 6.0)
        host.drag(540f, 500f, 540f, 1500f)
        host.settle()
        // A 1000 px vertical drag would otherwise count as a swipe; with a tool set it has to draw
        // and leave the page where it is.
        assertNull("no paging while a tool is set", host.last("onPageChange"))
        @Suppress("UNCHECKED_CAST")
        val first = (host.annotations().single()["paths"] as List<List<Map<String, Double>>>).single().first()
        // Screen y 500 is 239 px into the page, so the first point sits at 792 - 239 / 1.7647,
        // about 656.6 pt.
        assertEquals(792.0 - (500 - top) / s, first["y"]!!, 0.01)
        assertEquals(blue, host.pixel(540f, 1000f))
        host.call("undo")
        assertEquals(Color.WHITE, host.pixel(540f, 1000f))
    }

    @Test
    fun tappingWithTextOrNotePlacesThemWithTheCurrentStyle() {
        val host = TestHost()
        host.open(pdf3)
        // The text tool takes its contents and style from these props at the moment of the tap,
        // not from the annotation itself.
        host.prop("tool", "text"); host.prop("textContent", "Hi there"); host.prop("textColor", "#FF0000")
        host.prop("textFontSize", 20.0); host.prop("textBold", true); host.prop("textItalic", true)
        host.tap(200f, 906f)
        val text = host.annotations().single()
        assertEquals(mapOf("type" to "text", "contents" to "Hi there", "color" to "#FF0000", "fontSize" to 20.0, "bold" to true, "italic" to true),
            text.filterKeys { it in setOf("type", "contents", "color", "fontSize", "bold", "italic") })
        // The box is expected to be 180 screen px wide, stored in points as about 102 pt.
        assertEquals(180.0 / s, (text["bounds"] as Map<*, *>)["width"] as Double, 0.01)
        val shown = host.shown()
        // Scans a region for a strongly red pixel rather than one exact pixel, since glyph edges
        // are blended with the white page.
        assertTrue("the text is drawn", (200..500).any { x -> (906..946).any { y -> Color.red(shown.getPixel(x, y)) > 200 && Color.green(shown.getPixel(x, y)) < 100 } })

        host.prop("tool", "note"); host.prop("noteColor", "#00FF00")
        host.tap(600f, 906f)
        val note = host.annotations().last()
        assertEquals("note", note["type"])
        // No note-specific contents prop exists, so the note takes the textContent still set from
        // the text step.
        assertEquals("Hi there", note["contents"])
        assertEquals(Color.GREEN, host.pixel(604f, 890f))
        assertEquals(mapOf("canUndo" to true, "canRedo" to false), host.undoState())
    }

    @Test
    fun erasingRemovesTouchedAnnotationsAndPurgesTheirUndoEntries() {
        val host = TestHost()
        host.open(pdf3)
        host.pen(406f)
        host.pen(806f)
        host.prop("tool", "eraser")
        // A tap on the first stroke's line is enough to erase it; no drag across it is needed.
        host.tap(500f, 406f)
        host.settle()
        assertEquals(1, host.annotations().size)
        assertEquals(Color.WHITE, host.pixel(500f, 406f))
        assertEquals(1, host.view.undoStack.size)
        host.call("undo")
        // Had the erased stroke's entry stayed on the stack, this undo would target an annotation
        // that is already gone.
        assertEquals("undo takes the remaining stroke, not the erased one", emptyList<Any>(), host.annotations())
        assertEquals(mapOf("canUndo" to false, "canRedo" to true), host.undoState())
    }

    @Test
    fun undoAndRedoFunctionsRemoveAndRestoreTheLastAnnotation() {
        val host = TestHost()
        host.open(pdf3)
        host.pen(406f)
        host.call("undo")
        assertEquals(emptyList<Any>(), host.annotations())
        assertEquals(mapOf("canUndo" to false, "canRedo" to true), host.undoState())
        assertEquals(Color.WHITE, host.pixel(500f, 406f))
        host.call("redo")
        assertEquals(1, host.annotations().size)
        assertEquals(mapOf("canUndo" to true, "canRedo" to false), host.undoState())
        assertEquals(blue, host.pixel(500f, 406f))
        val resolved = mutableListOf<Any?>()
        // Calls UndoPromiseFunction directly with a Promise that only records resolve values, to
        // check that it both undoes and resolves with null.
        UndoPromiseFunction(arrayOf(host.view), object : Promise { override fun resolve(value: Any?) { resolved += value } })
        // Both results are compared as one pair, so a single assertion covers the annotation list
        // and the resolved values.
        assertEquals("the promise form undoes too, and settles", emptyList<Any>() to listOf(null), host.annotations() to resolved)
    }

    @Test
    fun annotationsPropReplacesTheSetAndDrawsIt() {
        val host = TestHost()
        host.open(pdf3)
        val pen = ann("pen", 100.0, 500.0, 300.0, 10.0, "color" to "#0000FF", "strokeWidth" to 4.0,
            "paths" to listOf(listOf(mapOf("x" to 100.0, "y" to 505.0), mapOf("x" to 400.0, "y" to 505.0))))
        val note = ann("note", 400.0, 300.0, 20.0, 20.0, "contents" to "n") + ("page" to 1.0)
        host.prop("annotations", listOf(pen, note))
        // Bounds map to RectF(x, y, x + width, y + height) in points, so 100, 500, 300, 10 gives
        // (100, 500, 400, 510) with y as the rect's top.
        assertEquals(RectF(100f, 500f, 400f, 510f), host.view.annotationMap[0]!!.single().bounds)
        assertEquals("note", host.view.annotationMap[1]!!.single().type)
        // The path's midpoint, 250 pt across and 505 pt up, is probed through sx and sy.
        assertEquals(blue, host.pixel(sx(250.0), sy(505.0)))

        val kept = host.view.annotationMap[0]!!.single()
        host.prop("annotations", listOf(note, pen))
        // assertSame demands the very same annotation object, so a prop holding the same entries
        // in another order must not rebuild them.
        assertSame("the same list again, in any order, changes nothing", kept, host.view.annotationMap[0]!!.single())

        host.prop("annotations", listOf(note))
        // Removing page 0's only annotation removes the page's key from annotationMap, not just
        // its entries.
        assertNull(host.view.annotationMap[0])
        assertEquals(Color.WHITE, host.pixel(sx(250.0), sy(505.0)))
    }

    @Test
    fun annotationsParsingSkipsIncompleteEntriesAndFallsBackToTheToolValues() {
        val host = TestHost()
        host.open(pdf3)
        host.prop("strokeColor", "#123456"); host.prop("strokeWidth", 7.0)
        // The first three entries each lack page, type or bounds and are skipped; only the ink
        // entry survives, with no color or width of its own.
        host.prop("annotations", listOf(
            mapOf("type" to "pen", "bounds" to bounds(0.0, 0.0, 1.0, 1.0)),
            mapOf("page" to 0.0, "bounds" to bounds(0.0, 0.0, 1.0, 1.0)),
            mapOf("type" to "pen", "page" to 0.0),
            ann("ink", 10.0, 20.0, 5.0, 5.0, "paths" to listOf(listOf("bad", mapOf("x" to 1.0, "y" to 2.0)), emptyList<Any>())),
        ))
        val only = host.view.annotationMap[0]!!.single()
        assertEquals("ink", only.type)
        // Bounds 10, 20, 5, 5 become RectF(10, 20, 15, 25).
        assertEquals(RectF(10f, 20f, 15f, 25f), only.bounds)
        // With no color or strokeWidth in the entry, the strokeColor and strokeWidth props set
        // above are used.
        assertEquals("#123456", only.color)
        assertEquals(7f, only.strokeWidth)
        assertEquals("points that are not maps and empty paths are dropped", listOf(listOf(1f to 2f)),
            only.paths.map { p -> p.points.map { it.x to it.y } })
    }

    @Test
    fun updateTextAndUpdateNoteChangeContentsByIndexAmongTheirType() {
        val host = TestHost()
        host.open(pdf3)
        // Notes and texts are interleaved, so index 1 among texts is list position 3 and index 1
        // among notes is position 2.
        host.prop("annotations", listOf(ann("note", 10.0, 10.0, 20.0, 20.0), ann("text", 50.0, 100.0, 100.0, 20.0),
            ann("note", 10.0, 50.0, 20.0, 20.0), ann("text", 50.0, 300.0, 100.0, 20.0)))
        host.call("updateText", 0.0, 1.0, "Second text box")
        val second = host.view.annotationMap[0]!![3]
        assertEquals("Second text box", second.contents)
        // The expected width is 756 px (70% of 1080) over s, about 428.4 pt, within half a point.
        assertEquals("resized to its text, wrapping at 70% of the view", (1080 * 0.7f - 16f + 16f) / s, second.bounds.width(), 0.5f)
        assertEquals("anchored at left and top", 50f, second.bounds.left)
        assertEquals(300f, second.bounds.top)
        assertNotEquals(20f, second.bounds.height())
        assertEquals("Second text box", host.annotations()[3]["contents"])

        host.call("updateNote", 0.0, 1.0, "B")
        assertEquals("B", host.view.annotationMap[0]!![2].contents)
        // Changing a note's contents leaves its bounds as they were, unlike a text box.
        assertEquals(RectF(10f, 50f, 30f, 70f), host.view.annotationMap[0]!![2].bounds)

        val events = host.events.size
        host.call("updateText", 0.0, 2.0, "none")
        host.call("updateNote", 2.0, 0.0, "none")
        // Page 0 has only two texts, and page 2 has no annotations at all, so neither call changes
        // anything or fires an event.
        assertEquals("an index out of range changes nothing", events, host.events.size)
    }

    @Test
    fun tapWithNoToolReportsTheTextOrNoteUnderTheFinger() {
        val host = TestHost()
        host.open(pdf3)
        host.prop("annotations", listOf(ann("note", 400.0, 600.0, 20.0, 20.0, "contents" to "N"), ann("text", 100.0, 600.0, 200.0, 40.0, "contents" to "T")))
        host.tap(sx(200.0), sy(620.0))
        // The payload gives page and index as Ints and bounds in points as Doubles, matching the
        // annotations prop format.
        assertEquals(mapOf("page" to 0, "index" to 0, "bounds" to bounds(100.0, 600.0, 200.0, 40.0), "contents" to "T"), host.last("onTextPress"))
        host.tap(sx(410.0), sy(610.0))
        assertEquals(mapOf("page" to 0, "index" to 0, "bounds" to bounds(400.0, 600.0, 20.0, 20.0), "contents" to "N"), host.last("onNotePress"))
        val events = host.events.size
        // A tap on empty page area fires no press event.
        host.tap(sx(500.0), sy(100.0))
        assertEquals(events, host.events.size)
    }

    @Test
    fun longPressDragMovesATextOrNoteWithinThePageAndCancelPutsItBack() {
        val host = TestHost()
        host.open(pdf3)
        host.prop("annotations", listOf(ann("note", 400.0, 600.0, 20.0, 20.0)))
        val note = host.view.annotationMap[0]!!.single()
        // A long press on the note's centre picks it up, and the 100 px drag right and down moves
        // it by 100 / s, about 56.7 pt, with y falling because PDF y grows upward.
        host.longPressDrag(sx(410.0), sy(610.0), sx(410.0) + 100f, sy(610.0) + 100f)
        host.settle()
        assertEquals(RectF(400f + 100f / s, 600f - 100f / s, 420f + 100f / s, 620f - 100f / s).toShortString(), note.bounds.toShortString())
        assertEquals((400.0 + 100.0 / s), (host.annotations().single()["bounds"] as Map<*, *>)["x"] as Double, 0.01)
        // Scrolling is held while an annotation is being dragged.
        assertEquals(0, host.view.scrollView.scrollY)

        // Dragging to the right edge and far below the page clamps the 20 pt note inside the page:
        // right edge at 612 and bottom at y 0.
        host.longPressDrag(sx(410.0) + 100f, sy(610.0) + 100f, 1079f, sy(-500.0))
        assertEquals("kept on the page", RectF(592f, 0f, 612f, 20f), note.bounds)
        val before = RectF(note.bounds)
        // The press starts on the clamped note's centre (602, 10); ACTION_CANCEL instead of
        // ACTION_UP has to restore the bounds it had before the press.
        host.longPressDrag(sx(600.0), sy(10.0), 100f, 300f, cancel = true)
        assertEquals(before, note.bounds)
    }
}
