/*
 * Animates the layout height of a group of views between zero and a target height over 300 ms with
 * deceleration. Each call to start or reverse builds a new animator. When an expansion ends, each
 * view's original layout height is put back.
 */
package com.galbetra.babynursing.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

/**
 * start() grows the views from zero to their full height; reverse() shrinks them to zero and
 * then runs the callback (rows are removed from it). With willHide the views are GONE while shut.
 */
class ExpandingAnimator(private val views: Array<View>, private val callback: Runnable? = null) {
    constructor(view: View) : this(arrayOf(view))
    constructor(view: View, callback: Runnable) : this(arrayOf(view), callback)

    var willHide = false
    /**
     * Captured at construction, so the original layout height, often WRAP_CONTENT, can be restored
     * when an expansion ends. A view without layoutParams records WRAP_CONTENT.
     */
    private val layoutHeights = views.map { it.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT }

    fun start() {
        // Views are made visible first, so a view hidden by willHide can grow again.
        views.forEach { it.visibility = View.VISIBLE }
        animate(true)
    }

    fun reverse() = animate(false)

    private fun animate(expand: Boolean) {
        // Like the app's other row animations, a view opens to its minimumHeight; a view without
        // one opens to its measured height.
        val heights = views.map { view ->
            if (view.minimumHeight > 0) view.minimumHeight else if (view.height > 0) view.height else {
                // A view that has not been laid out is measured at most its parent's width, with
                // no height limit. A 400-pixel-wide parent makes text wrap within 400 px.
                view.measure(View.MeasureSpec.makeMeasureSpec((view.parent as? View)?.width ?: 0, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                view.measuredHeight
            }
        }
        // Reversing counts down, so the heights run from full to zero.
        val animator = if (expand) ValueAnimator.ofFloat(0f, 1f) else ValueAnimator.ofFloat(1f, 0f)
        animator.duration = 300
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { a ->
            views.forEachIndexed { i, view ->
                view.layoutParams.height = (heights[i] * (a.animatedValue as Float)).toInt()
                view.requestLayout()
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // After expanding, the stored layout height replaces the fixed pixel height so the
                // view can resize later. After collapsing, the height stays at 0.
                views.forEachIndexed { i, view ->
                    if (expand) view.layoutParams.height = layoutHeights[i]
                    else if (willHide) view.visibility = View.GONE
                }
                // The callback runs only after a collapse, once willHide has hidden the views.
                if (!expand) callback?.run()
            }
        })
        animator.start()
    }
}
