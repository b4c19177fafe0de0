/*
 * Receives an argument array together with a promise, then calls undo on the reader view.
 */
package expo.modules.pdfreader

import expo.modules.kotlin.Promise

object UndoPromiseFunction : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The promise argument is treated as the view in this variant.
    val view = promise as ExpoPdfReaderView
    view.undo()
  }
}
