/*
 * Returns the reflected KType of ExpoPdfReaderView for the text update's view argument.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object UpdateTextViewArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<ExpoPdfReaderView>()
}
