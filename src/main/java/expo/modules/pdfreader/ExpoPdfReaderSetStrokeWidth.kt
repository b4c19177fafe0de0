/*
 * Sets the view's stroke width only for non-null input; null keeps the old width.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetStrokeWidth : Function2<ExpoPdfReaderView, Double?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, width: Double?) {
    if (width != null) view.setStrokeWidth(width)
  }
}
