// Stand-in for the Expo host (expo-modules-core): a view event, used as a property delegate. The
// event's name is the property's; calling it hands the name and the payload on to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
    operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
        { payload -> thisRef.appContext.onViewEvent?.invoke(thisRef, property.name, payload) }
}
