/*
 * Sets the view's initial page, ignoring null so the prior page is kept.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetInitialPage : Function2<ExpoPdfReaderView, Int?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, page: Int?) {
    if (page != null) view.setInitialPage(page)
  }
}
