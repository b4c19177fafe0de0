/*
 * Stand-in for Expo's module runtime (expo-modules-core), whose Android side needs React Native's
 * native runtime: the context handed to every view. It carries each view's events to the host.
 */
package expo.modules.kotlin

import android.view.View
import java.util.WeakHashMap

class AppContext {
    /** The host's receiver of view events: the view, the event's name and its payload. */
    var eventListener: ((View, String, Any?) -> Unit)? = null

    /** The events each view may send, as its module's view definition declares them. */
    internal val declaredEvents = WeakHashMap<View, Set<String>>()

    /** Hands a declared event of [view] to the host; an undeclared one goes nowhere. */
    internal fun dispatchEvent(view: View, name: String, payload: Any?) {
        if (declaredEvents[view]?.contains(name) == true) eventListener?.invoke(view, name, payload)
    }
}
