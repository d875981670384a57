/*
 * Robolectric tests of the TimerMgr object, run against a baby saved through CouchLiteMgr and
 * loaded as the current baby. Passing time is simulated by moving TimerMgr.lastTimerRunTime back
 * before a performTimer tick, and stored results are read back through ModelMgr by the live
 * record's id. TimerMgr keeps its state across tests, so each test ends by killing it.
 */
package com.galbetra.babynursing.utils

import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Nursing
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimerMgrTest {
    private val app = RuntimeEnvironment.getApplication()
    private val baby: Baby = CouchLiteMgr.getInstance(app).saveBaby("Ada", false, Date(1_700_000_000_000), "O+")
        .also { CurrentBaby.instance.load() }

    /**
     * Stops the shared timer so a test never starts with another test's timer still ticking.
     */
    @After fun stopTicking() = TimerMgr.kill()

    @Test fun nursingTimerCountsUntilPausedAndStoresItsDuration() {
        assertTrue(TimerMgr.startNursingTimer(baby, true, app))
        val nursing = TimerMgr.liveNursing(baby.id)!!
        // Moving the last tick 25 minutes back makes the next performTimer count 25 × 60 s = 1500
        // s, shown as 25:00 and stored as duration 1500.
        TimerMgr.lastTimerRunTime = Date(System.currentTimeMillis() - 25 * 60_000)   // 25 minutes pass
        TimerMgr.performTimer(app)
        TimerMgr.pauseNursingTimer(baby, app)
        assertEquals("25:00", TimerMgr.nursingDurationString(baby.id))
        assertTrue(TimerMgr.isLiveNursingPaused(baby))

        TimerMgr.stopNursingTimer(baby, app)
        val saved = ModelMgr.modelForId(nursing.id, Nursing::class.java)!!
        assertEquals(1500, saved.duration.toInt())
        assertFalse(saved.liveNursing)
        assertFalse(TimerMgr.hasLiveNursing(baby.id))
    }

    @Test fun liveNursingFoundOlderThanTwoHoursAtStartIsStoredEndingAfterTwoHours() {
        TimerMgr.startNursingTimer(baby, true, app)
        val nursing = TimerMgr.liveNursing(baby.id)!!
        // A live record whose start is three hours back stands for one left running from an
        // earlier session; loadLiveRecords closes it with end = start + 2 h = 7,200,000 ms.
        nursing.startTime = Date(System.currentTimeMillis() - 3 * 3_600_000L)
        ModelMgr.save(nursing)
        TimerMgr.loadLiveRecords(app)
        val saved = ModelMgr.modelForId(nursing.id, Nursing::class.java)!!
        assertFalse(saved.liveNursing)
        assertEquals(7_200_000L, saved.endTime.time - saved.startTime.time)
    }

    @Test fun nursingStoppedWithinAMinuteIsStoredAsOneMinute() {
        TimerMgr.startNursingTimer(baby, false, app)
        val nursing = TimerMgr.liveNursing(baby.id)!!
        TimerMgr.stopNursingTimer(baby, app)
        val saved = ModelMgr.modelForId(nursing.id, Nursing::class.java)!!
        // Stopped at once, yet stored as 60 s with its end one minute after its start, so short
        // sessions are raised to a minute.
        assertEquals(60, saved.duration.toInt())
        assertEquals(60_000L, saved.endTime.time - saved.startTime.time)
    }
}
