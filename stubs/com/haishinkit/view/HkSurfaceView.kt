// Stand-in for HaishinKit (com.haishinkit): the preview view of a mixer. It draws nothing.
package com.haishinkit.view

import android.content.Context
import android.view.SurfaceView
import com.haishinkit.graphics.VideoGravity
import com.haishinkit.media.MediaMixer
import java.lang.ref.WeakReference

class HkSurfaceView(context: Context) : SurfaceView(context) {
    var videoGravity = VideoGravity.RESIZE_ASPECT_FILL
    var dataSource: WeakReference<MediaMixer>? = null
}
