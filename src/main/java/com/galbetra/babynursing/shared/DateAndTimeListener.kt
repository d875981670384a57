/*
 * Callbacks for a screen that shows start, end and duration values, with update methods taking
 * display strings and tap handlers receiving the tapped View.
 */
package com.galbetra.babynursing.shared

import android.view.View

interface DateAndTimeListener {
    fun updateStartDateTextView(startDate: String)
    fun updateStartTimeTextView(startTime: String)

    fun updateEndDateTextView(endDate: String)
    fun updateEndTimeTextView(endTime: String)

    fun updateDurationTextView(duration: String)

    fun onDateTapped(v: View)
    fun onTimeTapped(v: View)


    fun onDurationTapped(v: View)

}
