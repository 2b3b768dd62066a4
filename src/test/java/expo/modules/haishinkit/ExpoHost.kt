package expo.modules.haishinkit

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The Expo host's part, played under Robolectric: an Activity on a device with a back camera
 * ("0") and a front camera ("1"), the module with its AppContext, and calls into the module's
 * definition by name. Events that views send are kept in [events] and handed to [onEvent].
 */
class ExpoHost(private val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity = controller.get()
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val appContext = AppContext(activity).apply {
        onViewEvent = { _, name, payload ->
            events += name to payload
            onEvent(name, payload)
        }
    }
    val module = ExpoHaishinkitModule().also { it.appContext = appContext }
    val definition: ModuleDefinitionData

    init {
        val cameras = shadowOf(activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
        definition = module.definition()
    }

    /** Calls a module function, or a view function when [args] starts with the view. */
    fun call(name: String, vararg args: Any?): Any? {
        val function = if (args.firstOrNull() is ExpoHaishinkitView) definition.view!!.functions else definition.functions
        var settled = false
        var result: Any? = null
        function.getValue(name).call(args.toList(), object : Promise {
            override fun resolve(value: Any?) {
                result = value
                settled = true
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                throw AssertionError("$name rejected: $code $message", cause)
            }
        })
        check(idleUntil { settled }) { "$name did not settle" }
        return result
    }

    /** Creates the view from the definition, shows it in the Activity and sets the props. */
    fun createView(props: Map<String, Any?>): ExpoHaishinkitView {
        val view = definition.view!!.createView(activity, appContext) as ExpoHaishinkitView
        activity.setContentView(view)
        props.forEach { (name, value) -> setProp(view, name, value) }
        idleUntil { view.mixer?.videoSources?.isNotEmpty() == true }
        return view
    }

    fun setProp(view: ExpoHaishinkitView, name: String, value: Any?) {
        definition.view!!.props.getValue(name)(view, value)
    }

    fun background() {
        controller.pause().stop()
        definition.onActivityEntersBackground!!()
    }

    fun foreground() {
        controller.start().resume()
        definition.onActivityEntersForeground!!()
    }

    /** The payload of the first event of that name after the [from]th, waiting for it. */
    fun awaitEvent(name: String, from: Int = 0): Map<String, Any?> {
        check(idleUntil { events.drop(from).any { it.first == name } }) { "no $name in $events" }
        return events.drop(from).first { it.first == name }.second
    }

    /** Runs the main looper until [condition] holds or [timeoutMs] passes. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
