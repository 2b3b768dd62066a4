// Stand-in for the Expo host (expo-modules-core): the base of native views, a LinearLayout that
// keeps its AppContext.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
