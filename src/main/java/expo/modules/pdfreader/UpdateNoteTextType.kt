/*
 * Returns the reflected KType of String for the note update's text argument.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateNoteTextType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
