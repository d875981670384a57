/*
 * A RecyclerView that never intercepts touch or hover events, leaving them to its child views.
 * Each constructor tells it that adapter changes do not alter its own size.
 */
package com.galbetra.babynursing.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class NonScrollableRecyclerView : RecyclerView {
    constructor(context: Context) : super(context) {
        setHasFixedSize(true)
    }
    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet, 0) { setHasFixedSize(true) }
    constructor(context: Context, attrSet: AttributeSet, defStyle: Int): super(context, attrSet, defStyle) { setHasFixedSize(true) }
    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean { return false }
    override fun onInterceptHoverEvent(event: MotionEvent?): Boolean { return false }
}
