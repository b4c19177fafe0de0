/*
 * Returns the reflected KType of Int for the note update's first number.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateNoteFirstIntType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
