/*
 * Calls invalidate on every page canvas: the single-page canvas map when displayMode is "single",
 * otherwise each page entry's canvas.
 */
package expo.modules.pdfreader

internal suspend fun invalidateCanvases(view: ExpoPdfReaderView) {
    if (view.displayMode == "single") {
        for (canvas in view.singlePageCanvases.values) {
            canvas.invalidate()
        }
    } else {
        for (entry in view.pageEntries) {
            entry.canvasView.invalidate()
        }
    }
}
