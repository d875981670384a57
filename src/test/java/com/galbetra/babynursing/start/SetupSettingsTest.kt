/*
 * Checks that the first-run settings create a reminder for the measurement module.
 * SetupPresenter.setupSettings runs on a new UserSettings, and the alarm whose id it keeps in
 * sizeAlarmSetting is then read back through AlarmCouchMgr. The alarm stores its tracking type as
 * a number, so that number is compared with the ordinal of TrackingTypeSize, and its auto interval
 * type must be 3.
 */
package com.galbetra.babynursing.start

import com.galbetra.babynursing.alarm.AlarmCouchMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.setup.SetupPresenter
import com.galbetra.babynursing.types.TrackingType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupSettingsTest {

    /** A fresh install: Robolectric keeps statics between tests, so drop the database singleton. */
    @Before
    fun freshInstall() {
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun measurementReminderIsMadeForTheMeasurementModule() {
        val settings = SetupPresenter.setupSettings(UserSettings())
        val alarm = AlarmCouchMgr.getAlarm(settings.sizeAlarmSetting)
        assertEquals(TrackingType.TrackingTypeSize.ordinal, alarm.trackingType.toInt())
        assertEquals(3, alarm.autoIntervalType)
    }
}
