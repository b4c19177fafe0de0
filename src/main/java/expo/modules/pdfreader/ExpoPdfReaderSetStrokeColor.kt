/*
 * Sets the view's stroke color only for non-null input; null keeps the old color.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetStrokeColor : Function2<ExpoPdfReaderView, String?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, color: String?) {
    if (color != null) view.setStrokeColor(color)
  }
}
