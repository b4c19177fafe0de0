/*
 * Prepends earlier two-up rows in ascending order, then removes bottom rows until at most twenty
 * page entries remain. It scrolls down by the added height so the view stays steady.
 */
package expo.modules.pdfreader

fun ExpoPdfReaderView.applyPrevChunkTwoup(
    rows: List<LoadPrevChunkTwoupRowBmps>,
    viewWidth: Int,
    prevStart: Int
) {
    var insertedHeight = 0
    for (row in rows.reversed()) {
        prependTwoupRowToContainer(
            row.leftBmp, row.leftIdx, row.rightBmp,
            if (row.rightBmp != null) row.leftIdx + 1 else null,
            viewWidth
        )
        // Each row's height is taken from its left bitmap, plus a fixed 12.
        insertedHeight += row.leftBmp.height + 12
    }
    windowStart = prevStart
    renderedUpTo = windowStart + pageEntries.size - 1

    while (pageEntries.size > ExpoPdfReaderView.MAX_RENDERED) {
        pruneBottomTwoupOneRow()
    }

    scrollView.scrollBy(0, insertedHeight)
    forceLayoutScrollView()
}
