// Stand-in for the Expo host (expo-modules-core): a view's definition, with its props, events and
// functions, and how the host creates the view.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.FunctionDefinition
import kotlin.reflect.KClass

class ViewDefinition<T : View>(
    private val viewClass: KClass<T>,
    val props: Map<String, (View, Any?) -> Unit>,
    val eventNames: List<String>,
    val functions: Map<String, FunctionDefinition>,
    val usesCSSProps: Boolean,
) {
    fun createView(context: Context, appContext: AppContext): T =
        viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
            .newInstance(context, appContext)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
    private val props = mutableMapOf<String, (View, Any?) -> Unit>()
    private val eventNames = mutableListOf<String>()
    private val functions = mutableMapOf<String, FunctionDefinition>()
    internal var usesCSSProps = false

    fun Events(vararg names: String) {
        eventNames += names
    }

    fun <V> Prop(name: String, body: (T, V) -> Unit) {
        props[name] = { view, value -> body(view as T, value as V) }
    }

    fun AsyncFunction(name: String, body: (T, Promise) -> Unit) {
        functions[name] = FunctionDefinition { args, promise -> body(args[0] as T, promise) }
    }

    /**
     * Unlike Expo, which converts JS arguments to the declared types and rejects mismatches, this
     * stub casts them unchecked, so a wrong type fails only where the body uses it.
     */
    fun <P0> AsyncFunction(name: String, body: (T, P0, Promise) -> Unit) {
        functions[name] = FunctionDefinition { args, promise -> body(args[0] as T, args[1] as P0, promise) }
    }

    internal fun build() =
        ViewDefinition(viewClass, props.toMap(), eventNames.toList(), functions.toMap(), usesCSSProps)
}
