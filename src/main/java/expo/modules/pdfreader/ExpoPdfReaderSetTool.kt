/*
 * Assigns the active tool to the view, passing null through without a check.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetTool : Function2<ExpoPdfReaderView, String?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, tool: String?) {
    view.setTool(tool)
  }
}
