package expo.modules.haishinkit

import com.haishinkit.rtmp.RtmpConnection
import com.haishinkit.rtmp.RtmpStream

/**
 * 切断時に実行するRTMPリソースのクリーンアップ処理
 *
 * stream を mixer から外し、connection を閉じてから closeJob をクリアする。
 */
internal class DisconnectCleanup(
    private val streamToClose: RtmpStream?,
    private val connectionToClose: RtmpConnection?,
    private val view: ExpoHaishinkitView,
) {
    fun run() {
        // A null stream or connection is skipped; closeJob is cleared only after both steps
        // return.
        streamToClose?.let { stream -> view.mixer?.unregisterOutput(stream) }
        connectionToClose?.close()
        view.closeJob = null
    }
}
