/*
 * Sets the view's bold flag, skipping null so the earlier value stays.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetTextBold : Function2<ExpoPdfReaderView, Boolean?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, bold: Boolean?) {
    if (bold != null) view.setTextBold(bold)
  }
}
