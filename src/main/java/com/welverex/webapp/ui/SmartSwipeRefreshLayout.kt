/*
 * Extends SwipeRefreshLayout so that a drag judged horizontal is not intercepted and stays with
 * the child views. ACTION_DOWN records the start point, and each ACTION_MOVE measures the travel
 * from it. Once a gesture locks horizontal, its later moves return false without reaching the
 * superclass.
 */
package com.welverex.webapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * 水平滑动优先：手势判定为横向时不拦截触摸事件，
 * 避免下拉刷新在左右扫动时误触发。
 */
class SmartSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {

    private var downX = 0f
    private var downY = 0f
    private var lockedHorizontal = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lockedHorizontal = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (lockedHorizontal) return false
                val dx = abs(ev.x - downX)
                val dy = abs(ev.y - downY)
                // No choice is made until one axis passes 16 px. For example, dx 30 and dy 20
                // locks horizontal because 30 > 26, while dx 20 and dy 20 goes on to the
                // superclass.
                if (dx > 16f || dy > 16f) {
                    if (dx > dy * HORIZONTAL_BIAS) {
                        lockedHorizontal = true
                        return false
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lockedHorizontal = false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    companion object {
        private const val HORIZONTAL_BIAS = 1.3f
    }
}
