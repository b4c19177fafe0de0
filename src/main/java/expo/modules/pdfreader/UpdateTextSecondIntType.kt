/*
 * Returns the reflected KType of Int for the text update's second number.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateTextSecondIntType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
