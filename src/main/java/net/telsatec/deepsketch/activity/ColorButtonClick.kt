/*
 * On each color button click, logs a color_button event with the activity's current state bundle
 * and then toggles that button.
 */
package net.telsatec.deepsketch.activity

import android.view.View

import org.jetbrains.anko.info

class ColorButtonClick(private val activity: StyleActivity,
                       private val button: StyleActivity.ColorButton) {

    fun invoke(view: View?) {
        button.info("fab clicked!!")
        activity.firebaseAnal.logEvent("color_button", activity.getCurrentState())
        button.toggle()
    }
}
