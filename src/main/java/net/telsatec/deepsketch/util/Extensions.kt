/*
 * View extensions: one stops the user from dragging an app bar, and the other tints a floating
 * action button.
 */
package net.telsatec.deepsketch.util

import android.content.res.ColorStateList
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton

fun AppBarLayout.disableDrag() {
    // Throws ClassCastException unless the bar is already a child of a CoordinatorLayout. The new
    // Behavior replaces any behavior set before.
    val params = this.layoutParams as CoordinatorLayout.LayoutParams
    val behavior = AppBarLayout.Behavior()
    behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
            return false
        }
    });
    params.behavior = behavior
}


fun FloatingActionButton.setNormalColor(color: Int) {
    // valueOf gives one colour for every state, so the pressed and disabled states get the same
    // tint.
    backgroundTintList = ColorStateList.valueOf(color)
}
