/*
 * Sets the view's italic flag only when a value arrives; null is ignored.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetTextItalic : Function2<ExpoPdfReaderView, Boolean?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, italic: Boolean?) {
    if (italic != null) view.setTextItalic(italic)
  }
}
