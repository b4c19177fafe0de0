/*
 * Applies a non-null note color to the view, leaving it unchanged on null.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetNoteColor : Function2<ExpoPdfReaderView, String?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, color: String?) {
    if (color != null) view.setNoteColor(color)
  }
}
