/*
 * Logs every uncaught coroutine exception it receives, with its stack trace, at error level under
 * the ExpoHaishinkitView tag. Placed in a coroutine context, it serves as that context's
 * CoroutineExceptionHandler element.
 */
package expo.modules.haishinkit

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * コルーチンスコープ内の未処理例外をログに出力する
 */
class ExpoHaishinkitExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        Log.e("ExpoHaishinkitView", "Coroutine exception", exception)
    }
}
