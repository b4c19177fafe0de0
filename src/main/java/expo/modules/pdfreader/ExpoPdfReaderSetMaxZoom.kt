/*
 * Applies a non-null maximum zoom to the view; null keeps the current value.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetMaxZoom : Function2<ExpoPdfReaderView, Double?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, zoom: Double?) {
    if (zoom != null) view.setMaxZoom(zoom)
  }
}
