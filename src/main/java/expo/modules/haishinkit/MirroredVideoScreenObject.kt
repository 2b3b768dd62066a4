/*
 * The sign flips run after super.layout on each pass, so they act on the matrix the base layout
 * has just produced rather than being overwritten by it.
 */
package expo.modules.haishinkit

import com.haishinkit.screen.Renderer
import com.haishinkit.screen.VideoScreenObject

/**
 * フロントカメラの左右反転（左右のみ）用の VideoScreenObject。
 *
 * [VideoScreenObject.layout] でモデル行列の要素 0, 4, 8, 12 を負にし、+X 方向を反転して左右のみミラーする。
 */
class MirroredVideoScreenObject : VideoScreenObject() {
    override fun layout(renderer: Renderer) {
        super.layout(renderer)
        // 左右のみ反転（+X 軸反転）
        matrix[0] = -matrix[0]
        matrix[4] = -matrix[4]
        matrix[8] = -matrix[8]
        matrix[12] = -matrix[12]
    }
}
