package expo.modules.haishinkit

import com.haishinkit.rtmp.RtmpConnection
import com.haishinkit.rtmp.RtmpStream

/**
 * 切断時に実行するRTMPリソースのクリーンアップ処理
 *
 * stream を mixer から外し、stream と connection を閉じて破棄してから closeJob をクリアする。
 */
internal class DisconnectCleanup(
    private val streamToClose: RtmpStream?,
    private val connectionToClose: RtmpConnection?,
    private val view: ExpoHaishinkitView,
) {
    fun run() {
        // A null stream or connection is skipped; closeJob is cleared only after every step
        // returns.
        streamToClose?.let { stream -> view.mixer?.unregisterOutput(stream) }
        streamToClose?.close()
        connectionToClose?.close()
        streamToClose?.dispose()
        connectionToClose?.dispose()
        view.closeJob = null
    }
}
