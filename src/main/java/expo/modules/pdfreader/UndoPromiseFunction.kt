/*
 * Receives an argument array together with a promise, then calls undo on the reader view.
 */
package expo.modules.pdfreader

import expo.modules.kotlin.Promise

object UndoPromiseFunction : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val view = args[0] as ExpoPdfReaderView
    view.undo()
    promise.resolve(null)
  }
}
