// Stand-in for the Expo host (expo-modules-core), which is not served as a JVM library: the
// host's context for a module, with the Android context and the host's receiver of view events.
package expo.modules.kotlin

import android.content.Context
import android.view.View

class AppContext(val reactContext: Context?) {
    /** Where the host takes view events: the view, the event's name and its payload. */
    var onViewEvent: ((View, String, Map<String, Any?>) -> Unit)? = null
}
