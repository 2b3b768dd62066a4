// Stand-in for the Expo host (expo-modules-core): the promise that settles a JS call.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
