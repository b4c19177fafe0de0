/*
 * Returns the reflected KType of Int for the text update's first number.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateTextFirstIntType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
