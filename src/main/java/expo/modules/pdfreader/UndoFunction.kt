/*
 * Casts the first array element to the reader view and calls undo on it.
 */
package expo.modules.pdfreader

object UndoFunction : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    val view = args[0] as ExpoPdfReaderView
    view.undo()
  }
}
