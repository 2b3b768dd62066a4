// Stand-in for the Expo host (expo-modules-core): marks a view as styled by the host's CSS props,
// which the host's renderer applies; the stand-in only records the mark.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() {
    usesCSSProps = true
}
