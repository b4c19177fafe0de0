/*
 * Unpacks the view, two numbers truncated to Int (3.9 becomes 3), and the text, then calls
 * updateText.
 */
package expo.modules.pdfreader

object UpdateTextFunction : Function1<Array<Any?>, Unit> {
  override fun invoke(args: Array<Any?>) {
    val view = args[0] as ExpoPdfReaderView
    val arg1 = (args[1] as Number).toInt()
    val arg2 = (args[2] as Number).toInt()
    val arg3 = args[3] as String
    view.updateText(arg1, arg2, arg3)
  }
}
