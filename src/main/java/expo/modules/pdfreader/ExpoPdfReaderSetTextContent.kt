/*
 * Writes non-null text content to the view; a null value leaves the existing content.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetTextContent : Function2<ExpoPdfReaderView, String?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, content: String?) {
    if (content != null) view.setTextContent(content)
  }
}
