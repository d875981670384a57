/*
 * Runs each tracking module's Couchbase manager indexDB call once, in a fixed sequence on the
 * calling thread, and logs a debug line before and after. Each call must return before the next
 * one starts, so the "completed" message appears only after MainCouchMgr has finished. No state is
 * kept here; the companion object only groups the calls.
 */
package com.galbetra.babynursing.sync

import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.alarm.AlarmCouchMgr
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.birth.BirthCouchMgr
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.diaper.DiaperCouchMgr
import com.galbetra.babynursing.diary.DiaryCouchMgr
import com.galbetra.babynursing.doctor.VisitCouchMgr
import com.galbetra.babynursing.main.MainCouchMgr
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.measurement.MeasureCouchMgr
import com.galbetra.babynursing.medication.MedicationCouchMgr
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.solids.SolidsCouchMgr
import com.galbetra.babynursing.vaccine.VaccineCouchMgr

import timber.log.Timber

class SyncCouchMgr {
    companion object {

        /**
         * If any manager's indexDB throws, the remaining managers are not reached and the
         * completion log is skipped.
         */
        fun indexDatabase() {
            Timber.d("beginning index")

            NursingCouchMgr.indexDB()
            PumpingCouchMgr.indexDB()
            BathCouchMgr.indexDB()
            BottleCouchMgr.indexDB()
            SleepingCouchMgr.indexDB()
            DiaryCouchMgr.indexDB()
            DiaperCouchMgr.indexDB()
            CustomTypesCouchMgr.indexDB()
            ActivityCouchMgr.indexDB()
            SolidsCouchMgr.indexDB()
            MedicationCouchMgr.indexDB()
            VaccineCouchMgr.indexDB()
            VisitCouchMgr.indexDB()
            MediaCouchMgr.indexDB()
            MeasureCouchMgr.indexDB()
            BirthCouchMgr.indexDB()
            SettingsCouchMgr.indexDB()
            AlarmCouchMgr.indexDB()
            MainCouchMgr.indexDB()

            Timber.d("completed indexing")
        }
    }
}
