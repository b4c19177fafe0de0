/*
 * Stand-in for Expo's module runtime (expo-modules-core): `val onReady by EventDispatcher()` on an
 * ExpoView gives a callback; calling it hands the event's name (the property's name) and its
 * payload to the host through the view's AppContext.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class ViewEventCallback<T>(private val name: String, private val view: ExpoView) {
    operator fun invoke(payload: T) = view.appContext.dispatchEvent(view, name, payload)
}

class EventDispatcher<T> {
    operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback<T>(property.name, thisRef)
}

/** An event whose payload is a map, the usual case. */
fun EventDispatcher() = EventDispatcher<Map<String, Any?>>()
