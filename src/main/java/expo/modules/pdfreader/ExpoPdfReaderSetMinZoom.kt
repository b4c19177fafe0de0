/*
 * Applies a non-null minimum zoom to the view; null keeps the current value.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetMinZoom : Function2<ExpoPdfReaderView, Double?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, zoom: Double?) {
    if (zoom != null) view.setMinZoom(zoom)
  }
}
