/*
 * Fades one view or a list of views between transparent and opaque by driving alpha from 0 to 1
 * with a decelerating curve. start() runs forward and makes the views VISIBLE as it begins, while
 * reverse() runs back and sets them INVISIBLE once it ends. The isReversing flag, set by those two
 * overrides, tells the shared start and end listeners which direction is running.
 */
package com.galbetra.babynursing.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

class FadeAnimator : ValueAnimator {

    private
    /**
     * True after reverse() until the next start(); the lifecycle listener reads it to choose
     * between showing and hiding the views.
     */
    var isReversing: Boolean = false
    var view: View? = null
    var viewList: ArrayList<View>? = null

    init {
        setFloatValues(0f, 1f)
        interpolator = DecelerateInterpolator()
        addUpdateListener { animation ->
            if (view != null) {
                view!!.alpha = animation.animatedValue as Float
            }
            if (viewList != null) {
                for (view in viewList ?: ArrayList()) {
                    // animatedFraction follows the same 0-to-1 curve as animatedValue here,
                    // because the float values are 0 and 1.
                    view.alpha = animatedFraction
                }
            }
        }
        addListener(object : Animator.AnimatorListener {

            override fun onAnimationStart(animation: Animator) {
                if (!isReversing) {
                    if (view != null) {
                        view!!.visibility = View.VISIBLE
                    }
                    for (view in viewList ?: ArrayList()) {
                        view.visibility = View.VISIBLE
                    }
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (isReversing) {
                    view?.visibility = View.INVISIBLE
                    for (view in viewList ?: ArrayList()) {
                        view.visibility = View.INVISIBLE
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
    }

    constructor() : super()

    constructor(v: View) : super() {
        view = v
    }

    constructor(list: ArrayList<View>) : super() {
        viewList = list
    }

    override fun reverse() {
        super.reverse()
        isReversing = true
    }

    override fun start() {
        isReversing = false
        super.start()
    }



}
