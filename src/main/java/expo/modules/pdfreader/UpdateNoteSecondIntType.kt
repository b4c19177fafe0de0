/*
 * Returns the reflected KType of Int for the note update's second number.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateNoteSecondIntType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
