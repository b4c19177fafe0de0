/*
 * Returns the reflected KType of ExpoPdfReaderView each time it is invoked.
 */
package expo.modules.pdfreader

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoPdfReaderViewType : Function0<KType> {
  override fun invoke(): KType = typeOf<ExpoPdfReaderView>()
}
