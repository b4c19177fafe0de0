/*
 * Copies a non-null font size onto the view; null leaves the current size.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetTextFontSize : Function2<ExpoPdfReaderView, Double?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, size: Double?) {
    if (size != null) view.setTextFontSize(size)
  }
}
