/*
 * Groups two contracts for a bottom date bar: the activity receives view taps, and the presenter
 * steps the date and supplies the previous and next labels.
 */
package com.galbetra.babynursing.shared

import android.view.View

class BottomDateNavBar {
    interface ActivityInterface {
        fun remindersTapped(v: View)
        fun settingsTapped(v: View)
        fun chartTapped(v: View)
        fun prevDateTapped(v: View)
        fun nextDateTapped(v: View)
    }

    interface PresenterInterface {
        fun onPrevDateTapped()
        fun onNextDateTapped()
        fun prevDateString(): String?
        fun nextDateString(): String?
    }
}
