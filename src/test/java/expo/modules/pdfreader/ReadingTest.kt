/*
 * Checks how pages are laid out and loaded in each display mode, using TestHost at 1080 x 1920. In
 * continuous mode a window of twenty pages is kept, with ten loaded ahead of the scroll and ten
 * pruned behind it; single mode pages through a pager on settled swipes; the two-up modes put two
 * pages per row. Further tests cover initialPage jumps, night mode, pinch zoom limits, resizing
 * and the exact scroll offset where the reported page changes. Expected scroll offsets are built
 * from row, a 1409 px full-width page, and halfRow, a 710 px two-up row.
 */
package expo.modules.pdfreader

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    /**
     * Forty-five pages is more than the twenty-page window can hold, so chunk loading and pruning
     * have to happen.
     */
    private val pdf45 by lazy { TestHost.makePdf(45) }
    /** A letter page 1080 px wide is 1397 px tall, plus its 6 px margins. */
    private val row = 1397 + 12
    /** Half as wide in two-up rows. */
    private val halfRow = 698 + 12

    private fun TestHost.pages() = view.pageEntries.map { it.canvasView.pageIndex }
    private fun TestHost.scrollTo(y: Int) { view.scrollView.scrollTo(0, y); settle() }
    private fun TestHost.pageChange() = last("onPageChange")?.get("currentPage")
    /** The page under the middle of the viewport in continuous mode, from the scroll position. */
    private fun TestHost.middlePage() = view.windowStart + (view.scrollView.scrollY + view.height / 2) / row
    /**
     * Single mode shows its pages in exactly one ZoomRecyclerView child, which this finds among
     * the view's children.
     */
    private fun TestHost.pager() = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<ExpoPdfReaderView.ZoomRecyclerView>().single()

    @Test
    fun continuousScrollReportsPagesAndLoadsChunksKeepingTheVisiblePage() {
        val host = TestHost()
        host.open(pdf45)
        assertEquals((0..19).toList(), host.pages())
        // The footer stays while pages remain below the window.
        assertNotNull(host.view.loadingFooter)

        host.scrollTo(row * 17)
        assertEquals(17, host.pageChange())
        assertEquals(45, host.last("onPageChange")!!["totalPage"])
        assertEquals("next ten loaded, top ten pruned", (10..29).toList(), host.pages())
        // After the top ten are pruned, the scroll is shifted so the same page stays under the
        // viewport's middle.
        assertEquals(17, host.middlePage())

        host.scrollTo(row * 2)
        assertEquals("ten above loaded, bottom ten pruned", (0..19).toList(), host.pages())
        assertEquals(12, host.middlePage())

        // Each scrollTo past the bottom is clamped by the scroll view, so four jumps walk the
        // window to the document's end.
        repeat(4) { host.scrollTo(host.view.container.height) }
        assertEquals((25..44).toList(), host.pages())
        assertEquals(44, host.view.renderedUpTo)
        // Once page 44 has been rendered there is nothing left to load, so the footer is removed.
        assertNull(host.view.loadingFooter)
    }

    @Test
    fun singleModePagesOnASettledSwipe() {
        val host = TestHost()
        host.open(pdf45, "displayMode" to "single")
        assertEquals(View.GONE, host.view.scrollView.visibility)
        // A 1200 px upward swipe in six moves, settled, turns one page forward.
        host.drag(540f, 1500f, 540f, 300f, 6)
        host.settle()
        assertEquals(1, host.pageChange())
        assertTrue("page 1 bound with its overlay", 1 in host.view.singlePageCanvases)
        host.drag(540f, 300f, 540f, 1500f, 6)
        host.settle()
        assertEquals(0, host.pageChange())
    }

    @Test
    fun twoupShowsEveryPageInRowsOfTwoWithALoneLastPageOnTheLeft() {
        val host = TestHost()
        host.open(TestHost.makePdf(5), "displayMode" to "twoup")
        assertEquals((0..4).toList(), host.pages())
        // Five pages make three rows: (0, 1), (2, 3) and page 4 alone.
        assertEquals(3, host.view.container.childCount)
        val last = host.view.container.getChildAt(2) as LinearLayout
        assertEquals(4, (last.getChildAt(0) as FrameLayout).getChildAt(1).let { (it as ExpoPdfReaderView.AnnotationCanvasView).pageIndex })
        assertFalse("a spacer fills the right half", last.getChildAt(1) is FrameLayout)
        // Each page takes half of the 1080 px width.
        assertEquals(540, last.getChildAt(0).width)
        assertEquals(4, host.view.renderedUpTo)
        assertNull(host.view.loadingFooter)

        val many = TestHost()
        many.open(pdf45, "displayMode" to "twoup")
        many.prop("initialPage", 20.0)
        many.settle()
        // Page 20 sits in row 10, so the row's top is at 10 * 710 = 7100 px.
        assertEquals("the row of pages 20 and 21 at the top", halfRow * 10, many.view.scrollView.scrollY)
        many.scrollTo(halfRow * 4)
        // (2840 + 960) / 710 is 5, so row 5 with pages 10 and 11 is under the middle of the view.
        val probeRow = (halfRow * 4 + many.view.height / 2) / halfRow
        assertTrue("a page of the row under the probe", many.pageChange() in listOf(probeRow * 2, probeRow * 2 + 1))
    }

    @Test
    fun twoupContinuousLoadsRowsBelowEachPageOnceAndRowsAbove() {
        val host = TestHost()
        host.open(TestHost.makePdf(41), "displayMode" to "twoupcontinuous")
        assertEquals((0..19).toList(), host.pages())
        // The container has one child besides the ten rows of two pages.
        assertEquals(10, host.view.container.childCount - 1)

        host.prop("initialPage", 30.0)
        host.settle()
        // Forty-one pages make an odd count, so the last row holds page 40 alone.
        assertEquals("rebuilt from 25; landing near its top loads the rows above, the bottom is pruned to 20",
            (15..34).toList(), host.pages())
        host.scrollTo(0)
        assertEquals((5..24).toList(), host.pages())

        repeat(4) { host.scrollTo(host.view.container.height) }
        assertEquals("the lone last page counts as rendered", (5..40).toList(), host.pages())
        assertEquals(40, host.view.renderedUpTo)
        assertNull(host.view.loadingFooter)
    }

    @Test
    fun initialPageScrollsWithinTheWindowOrRebuildsItAroundThePage() {
        val host = TestHost()
        host.open(pdf45)
        host.prop("initialPage", 12.0)
        host.settle()
        // Page 12 is inside the loaded window, so the view just scrolls to 12 * 1409 px.
        assertEquals(row * 12, host.view.scrollView.scrollY)
        assertEquals(12, host.pageChange())

        host.prop("initialPage", 40.0)
        host.settle()
        assertEquals((35..44).toList(), host.pages())
        // Page 40 is outside the window, which is rebuilt as 35 to 44, putting page 40 five rows
        // down.
        assertEquals(row * 5, host.view.scrollView.scrollY)
        assertEquals(40, host.pageChange())

        val events = host.events.size
        // Index 45 is one past the last page.
        host.prop("initialPage", 45.0)
        host.settle()
        assertEquals("out of range is ignored", events, host.events.size)

        val single = TestHost()
        single.open(pdf45, "displayMode" to "single")
        single.prop("initialPage", 7.0)
        single.settle()
        assertEquals(7, single.pageChange())
        assertTrue(7 in single.view.singlePageCanvases)
    }

    @Test
    fun nightModeRebuildsTheWindowWithInvertedPages() {
        val host = TestHost()
        host.open(pdf45, "displayMode" to "night")
        host.prop("initialPage", 30.0)
        host.settle()
        assertEquals((25..44).toList(), host.pages())
        // The probe lies on the page's white paper, which night mode shows as black.
        assertEquals("white paper shows black", Color.BLACK, host.shown().getPixel(50, 700))
    }

    @Test
    fun pinchZoomsAboutTheFocusWithinMinAndMaxZoomAndPansWhenZoomed() {
        val host = TestHost()
        host.open(pdf45, "maxZoom" to 3.0, "minZoom" to 0.5)
        val c = host.view.container
        // Spreading the fingers from 300 to 750 px scales by 2.5, well inside the 0.5 to 3 limits.
        host.pinch(540f, 960f, 300f, 750f)
        val zoom = host.view.currentZoom
        assertTrue(zoom > 1.5f && zoom < 3f)
        // Zoom is about the focus: translation is focus - focus * zoom, so the point under (540,
        // 960) stays where it was.
        assertEquals("content under the focus stays put", 540f - 540f * zoom, c.translationX, 1f)
        assertEquals(960f - 960f * zoom, c.translationY, 1f)
        // A further 3x spread would pass maxZoom, so the zoom is clamped at exactly 3.
        host.pinch(540f, 960f, 300f, 900f)
        assertEquals(3f, host.view.currentZoom, 0.001f)
        assertEquals(3f, c.scaleX, 0.001f)

        val tx = c.translationX
        host.drag(300f, 1000f, 500f, 1000f)
        assertEquals("a drag pans the zoomed page", tx + 200f, c.translationX, 1f)
        // The drag pans the zoomed container, not the scroll view.
        assertEquals(0, host.view.scrollView.scrollY)

        host.prop("tool", "pen")
        host.pinch(540f, 960f, 900f, 300f)
        assertEquals("no pinch while a tool is set", 3f, host.view.currentZoom, 0.001f)
        host.prop("tool", null)
        // Two strong pinches inward are clamped at minZoom 0.5, where the horizontal translation
        // is expected to be 0.
        repeat(2) { host.pinch(540f, 960f, 1000f, 300f) }
        assertEquals(0.5f, host.view.currentZoom, 0.001f)
        assertEquals(0f, c.translationX, 0f)

        val single = TestHost()
        single.open(pdf45, "displayMode" to "single")
        val pager = single.pager()
        single.pinch(540f, 960f, 300f, 750f)
        assertEquals(540f - 540f * pager.currentScale, pager.tx, 1f)
        single.pinch(540f, 960f, 200f, 1000f)
        // With no maxZoom prop the pager clamps at 5.
        assertEquals("default maxZoom", 5f, pager.currentScale, 0.001f)
        single.prop("initialPage", 3.0)
        single.settle()
        assertEquals("moving to another page resets the zoom", 1f, pager.currentScale, 0f)
    }

    @Test
    fun hostWidthChangeRerendersAtTheNewWidth() {
        val host = TestHost()
        host.open(pdf45)
        // At 720 px wide a letter page renders 720 * 792 / 612 = 931 px tall, and onReady fires a
        // second time.
        host.resize(720, 1280)
        host.settle()
        assertEquals(720 * 792 / 612, host.view.pageEntries[0].bmpHeight)
        assertEquals(2, host.payloads("onReady").size)
        // A change of 4 px in width is below the threshold, so nothing is rendered again.
        host.resize(724, 1280)
        host.settle()
        assertEquals("4 px or less is ignored", 720 * 792 / 612, host.view.pageEntries[0].bmpHeight)
    }

    @Test
    fun pageDetectionMovesToTheNextRowOnlyPastTheRowsBottomEdge() {
        val host = TestHost()
        host.open(pdf45)
        // At scrollY 449 the viewport's middle is at 1409 px, exactly the first row's bottom edge,
        // so page 0 is still reported; one more pixel moves it to page 1.
        host.scrollTo(row - 960)
        assertEquals(0, host.pageChange())
        host.scrollTo(row - 959)
        assertEquals(1, host.pageChange())

        val two = TestHost()
        two.open(pdf45, "displayMode" to "twoupcontinuous")
        two.scrollTo(halfRow * 2 - 960)
        // At scrollY 460 the middle is at 1420 px, the bottom edge of the row (2, 3), whose later
        // page is reported; one pixel further reports the next row's later page, 5.
        assertEquals("row (2, 3)", 3, two.pageChange())
        two.scrollTo(halfRow * 2 - 959)
        assertEquals("row (4, 5)", 5, two.pageChange())
    }
}
