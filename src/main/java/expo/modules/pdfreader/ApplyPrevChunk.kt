/*
 * Prepends an earlier chunk of pages, keeps at most twenty, and shifts the scroll so the visible
 * page stays in place.
 */
package expo.modules.pdfreader

fun ExpoPdfReaderView.applyPrevChunk(
    pages: List<PageBmp>,
    prevStart: Int
) {
    var insertedHeight = 0
    // Pages are prepended in reverse, so the chunk ends up in ascending order above the existing
    // pages.
    for ((bmp, idx, pdfW, pdfH) in pages.reversed()) {
        prependPageFrame(bmp, idx, pdfW, pdfH)
        insertedHeight += bmp.height + 12
    }
    windowStart = prevStart
    renderedUpTo = maxOf(renderedUpTo, windowStart + pageEntries.size - 1)

    val excess = pageEntries.size - ExpoPdfReaderView.MAX_RENDERED
    if (excess > 0) pruneBottomPages(excess)

    scrollView.scrollBy(0, insertedHeight)
    forceLayoutScrollView()
}
