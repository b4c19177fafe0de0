/*
 * Unpacks the view, two numbers truncated to Int (2.7 becomes 2), and the text, then calls
 * updateNote.
 */
package expo.modules.pdfreader

object UpdateNoteFunction : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    val view = args[0] as ExpoPdfReaderView
    val arg1 = (args[1] as Number).toInt()
    val arg2 = (args[2] as Number).toInt()
    val arg3 = args[3] as String
    view.updateNote(arg1, arg2, arg3)
  }
}
