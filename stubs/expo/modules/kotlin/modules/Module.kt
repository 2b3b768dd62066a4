// Stand-in for the Expo host (expo-modules-core): the module base class and the definition DSL.
// The definition is kept so that a host can find the module's functions, its view, its props
// and its lifecycle handlers by name and call them.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

abstract class Module {
    /** Set by the host before it reads the definition. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

/** A function as the host calls it: with its JS arguments (a view function's first is the view). */
class FunctionDefinition(private val body: (List<Any?>, Promise) -> Unit) {
    fun call(args: List<Any?>, promise: Promise) {
        try {
            body(args, promise)
        } catch (e: Exception) {
            promise.reject("ERR_FUNCTION", e.message, e)
        }
    }
}

class ModuleDefinitionData(
    val name: String,
    val eventNames: List<String>,
    val functions: Map<String, FunctionDefinition>,
    val view: ViewDefinition<*>?,
    val onActivityEntersBackground: (() -> Unit)?,
    val onActivityEntersForeground: (() -> Unit)?,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name = ""
    private val eventNames = mutableListOf<String>()
    private val functions = mutableMapOf<String, FunctionDefinition>()
    private var view: ViewDefinition<*>? = null
    private var onBackground: (() -> Unit)? = null
    private var onForeground: (() -> Unit)? = null

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        eventNames += names
    }

    fun OnActivityEntersBackground(body: () -> Unit) {
        onBackground = body
    }

    fun OnActivityEntersForeground(body: () -> Unit) {
        onForeground = body
    }

    /** A function without a promise: what it returns resolves the call. */
    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = FunctionDefinition { _, promise -> promise.resolve(body()) }
    }

    fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
        view = ViewDefinitionBuilder(viewClass).apply(block).build()
    }

    internal fun build() =
        ModuleDefinitionData(name, eventNames.toList(), functions.toMap(), view, onBackground, onForeground)
}
