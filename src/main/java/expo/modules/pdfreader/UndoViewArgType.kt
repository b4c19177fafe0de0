/*
 * Returns the reflected KType of ExpoPdfReaderView for the undo call's argument.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UndoViewArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<ExpoPdfReaderView>()
}
