/*
 * Assigns the display mode to the view, with null written through directly.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetDisplayMode : Function2<ExpoPdfReaderView, String?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, displayMode: String?) {
    view.setDisplayMode(displayMode)
  }
}
