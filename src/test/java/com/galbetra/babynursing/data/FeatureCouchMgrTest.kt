package com.galbetra.babynursing.data

import android.net.Uri
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.export.ExportCouchMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.vaccine.VaccineCouchMgr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeatureCouchMgrTest {
    private val babyId = UUID.randomUUID().toString()
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Before
    fun setUp() {
        StartApp.context = RuntimeEnvironment.getApplication()
        forgetDatabase()
    }

    /** CouchLiteMgr keeps the first database it opens for the whole process; the next test opens its own. */
    @After
    fun forgetDatabase() {
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun date(text: String): Date = format.parse(text)!!

    private fun saveNursing(baby: String, start: String): Nursing {
        val nursing = NursingCouchMgr.insertNursing(Nursing(baby))
        nursing.startTime = date(start)
        ModelMgr.save(nursing)
        return nursing
    }

    @Test
    fun savedNursingsComeBackInTimeOrderWithinTheRange() {
        val late = saveNursing(babyId, "2026-03-02 18:00")
        saveNursing(babyId, "2026-03-05 09:00")
        val early = saveNursing(babyId, "2026-03-01 07:30")
        saveNursing(babyId, "2026-02-28 23:59")
        saveNursing(UUID.randomUUID().toString(), "2026-03-01 12:00")

        val found = NursingCouchMgr.nursings(babyId, date("2026-03-01 00:00"), date("2026-03-03 00:00"))

        assertEquals(listOf(early.id, late.id), found.map { (it as Nursing).id })
    }

    @Test
    fun deletedNursingIsGone() {
        val kept = saveNursing(babyId, "2026-03-01 08:00")
        val deleted = saveNursing(babyId, "2026-03-01 10:00")

        ModelMgr.deleteModel(deleted)

        val found = NursingCouchMgr.nursings(babyId, date("2026-03-01 00:00"), date("2026-03-02 00:00"))
        assertEquals(listOf(kept.id), found.map { (it as Nursing).id })
        assertEquals(kept.id, NursingCouchMgr.latestNursing(babyId, date("2026-03-01 00:00"), date("2026-03-02 00:00"))?.id)
    }

    @Test
    fun vaccineExportFindsVaccinesInTheRangeAfterTheVaccineScreenQueried() {
        val vaccine = Vaccine(babyId)
        vaccine.startTime = date("2026-03-01 10:00")
        ModelMgr.save(vaccine)
        VaccineCouchMgr.isVaccineEmpty(babyId)

        val exported = ExportCouchMgr.getVaccineByDates(babyId, date("2026-02-01 00:00"), date("2026-04-01 00:00"))

        assertEquals(listOf(babyId), exported.map { it.vaccineBaby })
    }

    @Test
    fun recordingInsertedForAnEntryComesBackWithItsAudio() {
        val app = RuntimeEnvironment.getApplication()
        val entry = saveNursing(babyId, "2026-03-01 08:00")
        val file = File(app.cacheDir, "recording.3gp").apply { writeText("audio bytes") }
        val recording = BabyRecording().apply { recordingBaby = babyId; babyRecordingModel = babyId; uri = Uri.fromFile(file) }

        assertTrue(MediaCouchMgr.insertBabyRecording(recording, app, entry))
        ModelMgr.save(recording)
        file.delete()

        val found = MediaCouchMgr.baseEntityRecordings(entry)
        assertEquals(listOf(recording.id), found.map { it.id })
        assertEquals("audio bytes", File(found[0].uri!!.path!!).readText())
    }
}
