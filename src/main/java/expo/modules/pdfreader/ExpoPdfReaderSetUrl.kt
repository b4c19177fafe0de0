/*
 * Assigns the incoming URL to the view, passing null through unchanged.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetUrl : Function2<ExpoPdfReaderView, String?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, url: String?) {
    view.setUrl(url)
  }
}
