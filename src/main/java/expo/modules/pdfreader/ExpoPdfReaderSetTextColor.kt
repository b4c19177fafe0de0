/*
 * Sets the view's text color, ignoring null so the previous color remains.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetTextColor : Function2<ExpoPdfReaderView, String?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, color: String?) {
    if (color != null) view.setTextColor(color)
  }
}
