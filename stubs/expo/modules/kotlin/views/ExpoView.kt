/*
 * Stand-in for Expo's module runtime (expo-modules-core): the base of every native view. It is a
 * ViewGroup that lays its children over its whole area and keeps the AppContext it was made with.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)
