/*
 * Places ImageViews over a tracked view inside an overlay FrameLayout, at positions given as
 * fractions of that view's size. update binds the tracked view and moves the layout-change
 * listener onto it, and add refuses to run before that. Every later layout change of the view
 * posts relayoutDrawables to the main thread, which resizes the overlay to the view's bounds and
 * repositions each stored drawable. Drawables are held in a map by key, so add, remove and
 * relayout all work from the same entries.
 */
package com.valsafen.android.internal.surface

import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.abs

internal class DrawableOverlay (private val overlay: FrameLayout) {

    private var view: View? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private data class DrawableData(
        val imageView: ImageView,
        val boundingBox: RectF,
    )

    /**
     * Keyed entries keep each bounding box, so relayout can recompute positions without the caller
     * supplying them again.
     */
    private val drawables = mutableMapOf<String, DrawableData>()
    /**
     * The posted block captures the view at the moment of the change and changes layout params
     * later on the main looper, not inside the listener callback itself.
     */
    private val onLayoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        view?.let {
            mainHandler.post {
                relayoutDrawables(it, overlay)
            }
        }
    }

    /**
     * boundingBox is a fraction of the tracked view's size, not pixels; the click callback
     * receives the key so one listener can serve several drawables.
     */
    fun add(drawable: Drawable, key: String, boundingBox: RectF, onClickListener: (String) -> Unit) {
        val view = this.view ?: run {
            throw IllegalStateException("View should be set first to add a drawable")
        }
        val imageView = ImageView(overlay.context).apply {
            setImageDrawable(drawable)
            layoutDrawable(this, view, boundingBox)
            isClickable = true
            scaleType = ImageView.ScaleType.FIT_XY
            setOnClickListener {
                onClickListener(key)
            }
        }
        // A drawable already under this key is replaced.
        remove(key)
        overlay.addView(imageView)
        drawables[key] = DrawableData(imageView, boundingBox)
    }

    fun remove(key: String) {
        overlay.removeView(drawables[key]?.imageView)
        drawables.remove(key)
    }

    fun update(view: View?) {
        if (this.view != view) {
            this.view?.removeOnLayoutChangeListener(onLayoutChangeListener)
            view?.addOnLayoutChangeListener(onLayoutChangeListener)
            this.view = view
        }
    }

    fun clear() {
        overlay.removeAllViews()
        drawables.clear()
    }

    fun relayoutDrawables(view: View, viewGroup: ViewGroup) {
        // The overlay is given the tracked view's size and left/top offset, so fractional
        // positions inside it line up with the view.
        val layoutParams = FrameLayout.LayoutParams(view.width, view.height)
        layoutParams.leftMargin = view.left
        layoutParams.topMargin = view.top
        viewGroup.layoutParams = layoutParams
        drawables.entries.forEach { (_, value) ->
            layoutDrawable(value.imageView, view, value.boundingBox)
        }
    }

    private fun layoutDrawable(imageView: ImageView, view: View, boundingBox: RectF) {
        val left = (view.width * boundingBox.left).toInt()
        val top = (view.height * boundingBox.top).toInt()
        // abs keeps width and height non-negative when the box's right or bottom is below its left
        // or top; the origin still comes from left and top. Example: a 1000x500 view and box (0.1,
        // 0.2, 0.5, 0.6) give margins 100 and 100, size 400x200, with toInt truncating fractions.
        val width = (view.width * abs(boundingBox.width())).toInt()
        val height = (view.height * abs(boundingBox.height())).toInt()
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.leftMargin = left
        layoutParams.topMargin = top
        imageView.layoutParams = layoutParams
    }
}
