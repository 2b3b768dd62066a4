// Stand-in for HaishinKit (com.haishinkit): how a video fits its frame.
package com.haishinkit.graphics

enum class VideoGravity {
    /** The whole video shows inside the frame. */
    RESIZE_ASPECT,

    /** The video covers the frame; what overflows is cut. */
    RESIZE_ASPECT_FILL,
}
