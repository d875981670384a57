package com.galbetra.babynursing.data

import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.types.TrackingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingSettingTest {
    @Test
    fun pagingBackAndForthStopsAtTheCurrentWeek() {
        val settings = TrackingSetting(TrackingType.TrackingTypeDiaper)
        settings.dateSelectionData = TrackingSetting.DATE_SELECTION_THIS_WEEK
        settings.syncDateSelection()

        settings.backDate()
        assertEquals("Last Week", settings.dateTitle)
        settings.nextDate()
        settings.nextDate()

        assertEquals("This Week", settings.dateTitle)
        assertNull(settings.endDateString())
    }
}
