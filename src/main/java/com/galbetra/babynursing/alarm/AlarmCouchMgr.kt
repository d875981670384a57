/*
 * Reads and writes alarm settings, vaccines and doctor visits in the Couchbase Lite database
 * through the shared CouchLiteMgr instance. Two map views are set up on first use: one keys
 * alarm-setting documents by tracking type, and the other keys open vaccines by baby and by a due
 * date computed with getAgeDate. getAlarmSetting tries the id stored in UserSettings, then the
 * type view, then an empty AlarmSetting. getTimeAdjusted sets where getNextDrVisit starts its
 * search. indexDB runs both views so their indexes are built before the first lookup.
 */
package com.galbetra.babynursing.alarm

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.doctor.VisitCouchMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.AlarmSetting
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.IntervalType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import timber.log.Timber

class AlarmCouchMgr {
    companion object {
        /**
         * Creates a database document only to take its id, and fills in channel and defaults on
         * the model. No properties are written here, but update can later find the document,
         * because it looks it up by this id.
         */
        fun insertAlarmSetting(trackingType: Int): AlarmSetting {
            val doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            val returned = AlarmSetting(trackingType)
            returned.id = doc.id
            returned.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            returned.assignDefaults()
            return returned
        }

        private fun queryAlarmByType(): Query {
            val query = CouchLiteMgr.getInstance(StartApp.context).getView("AlarmByType")
            // The map is set only when the view has none yet. The version string passed with it
            // must change whenever the map body changes, or Couchbase Lite keeps serving the old
            // index.
            if (query.map == null) {
                query.setMap({ map, emitter ->
                    val docType = map["type"] as String
                    if (docType == DocType.DOC_TYPE_ALARM_SETTING.name) {
                        val deletedDoc = CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(map)
                        // Deleted documents are left out of the index, so no query on this view
                        // returns them.
                        if (deletedDoc == false) {
                            // The key is a one-element array, so range queries must also pass
                            // arrays, such as arrayOf(trackingType). The value is the document's
                            // stored documentID.
                            emitter.emit(arrayOf<Any?>(
                                    map["trackingType"]
                                 ),
                                    map["documentID"]
                            )

                        }
                    }
                }, "2")
            }
            return query.createQuery()
        }

        fun delete(id: String) {
            // An empty id is skipped without touching the database. A document that is missing or
            // fails to delete leaves nothing changed, and a failure is only logged.
            if (id != "") {
                val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
                if (doc != null) {
                    try {
                        doc.delete()
                    } catch (ex: Exception) {
                        Timber.e("Delete Error: " + ex.message)
                    }
                }
            }
        }

        /**
         * Offsets from the given birthday, by default CurrentBaby's. An unknown ageType returns the
         * birthday itself. Adding months clamps the day, so the 31st plus one month lands on the
         * last day of a shorter month.
         */
        fun getAgeDate(age: Int, ageType: Int, birthday: Date = CurrentBaby.instance.birthday): Date {
            val cal = Calendar.getInstance()
            cal.time = birthday

            if (ageType == DateIntervalType.Days.ordinal) {
                cal.add(Calendar.DAY_OF_MONTH, age)
            } else if (ageType == DateIntervalType.Weeks.ordinal) {
                cal.add(Calendar.WEEK_OF_YEAR, age)
            } else if (ageType == DateIntervalType.Months.ordinal) {
                cal.add(Calendar.MONTH, age)
            }
            return cal.time
        }


        fun getAlarm(id: String): AlarmSetting {
            val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
            // The caller never gets null. A missing document yields a blank AlarmSetting, which
            // callers can tell apart by its id.
            return if (doc != null) {
                ModelMgr.docToModel(doc, AlarmSetting::class.java) as AlarmSetting
            } else AlarmSetting()
        }

        fun getAlarmSetting(trackingType: Int): AlarmSetting {
            // The setting picked in UserSettings takes precedence over whatever the type view
            // returns first. The result is never null.
            var setting = alarmSettingFromUserSetting(trackingType)
            if (setting == null) {
                setting = alarmSettingByType(trackingType)
                if (setting == null) {
                    setting = AlarmSetting()
                }
            }
            return setting
        }

        private fun alarmSettingFromUserSetting(trackingType: Int): AlarmSetting? {
            // Each tracking type maps to one UserSettings field that holds a document id. An empty
            // id, an unlisted type, or the doctor-visit type returns null, which sends
            // getAlarmSetting on to the view query. Any exception is swallowed, and the value
            // assigned so far, usually null, is returned.
            var alarm: AlarmSetting? = null
            try {
                if (trackingType == TrackingType.TrackingTypeNursing.ordinal) {
                    if (UserSettings.instance.nursingAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.nursingAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypePumping.ordinal) {
                    if (UserSettings.instance.pumpingAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.pumpingAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeBottle.ordinal) {
                    if (UserSettings.instance.bottleAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.bottleAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeBath.ordinal) {
                    if (UserSettings.instance.bathTimeAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.bathTimeAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeDiaper.ordinal) {
                    if (UserSettings.instance.diaperAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.diaperAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeDiary.ordinal) {
                    if (UserSettings.instance.diaryAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.diaryAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeSize.ordinal) {
                    if (UserSettings.instance.sizeAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.sizeAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeActivity.ordinal) {
                    if (UserSettings.instance.activityAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.activityAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeDrVisit.ordinal) {
                    // Doctor visits have no UserSettings field, so their setting always comes from
                    // the type view.
                    return alarm
                } else if (trackingType == TrackingType.TrackingTypeSolids.ordinal) {
                    if (UserSettings.instance.solidsAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.solidsAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeVaccination.ordinal) {
                    if (UserSettings.instance.vaccinationAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.vaccinationAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                } else if (trackingType == TrackingType.TrackingTypeSleeping.ordinal) {
                    if (UserSettings.instance.sleepingAlarmSetting == "") return alarm
                    alarm = ModelMgr.modelForId(UserSettings.instance.sleepingAlarmSetting, AlarmSetting::class.java) as AlarmSetting
                }
            } catch (ex: Exception) {
            }
            return alarm
        }

        private fun alarmSettingByType(trackingType: Int): AlarmSetting? {
            var alarm: AlarmSetting? = null
            val queryAlarm = queryAlarmByType()
            queryAlarm.isDescending = false
            // Equal start and end keys give an exact match on the tracking type. Only the first
            // row in ascending order is used, so any further settings of the same type are ignored
            // here.
            queryAlarm.startKey = arrayOf(trackingType)
            queryAlarm.endKey = arrayOf(trackingType)
            val alarmQ = queryAlarm.run()
            if (alarmQ.hasNext()) {
                val doc = alarmQ.next().document as Document
                alarm = ModelMgr.docToModel(doc, AlarmSetting::class.java) as AlarmSetting
            }
            return alarm
        }

        fun getAlarmSettingList(): ArrayList<AlarmSetting> {
            val queryAlarm = queryAlarmByType()
            // 13 is only the initial capacity. The list grows to hold every row found.
            val alarmList : ArrayList<AlarmSetting> = ArrayList(13)
            // The key range [0]..[14] is inclusive at both ends, so every setting whose type lies
            // from 0 to 14 is collected in ascending type order.
            queryAlarm.startKey = arrayOf(0)
            queryAlarm.endKey = arrayOf(14)
            val alarmQ = queryAlarm.run()
            while (alarmQ.hasNext()) {
                val doc = alarmQ.next().document as Document
                val alarm = ModelMgr.docToModel(doc, AlarmSetting::class.java) as AlarmSetting
                alarmList.add(alarm);
            }
            return alarmList
        }

        private fun queryNextVaccine(): Query {
            val query = CouchLiteMgr.getInstance(StartApp.context).getView("VaccineNext")
            if (query.map == null) {
                query.setMap({ map, emitter ->

                    val docType = map["type"] as String
                    if (docType == DocType.DOC_TYPE_VACCINE.name) {
                        val deletedDoc = CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(map)
                        if (deletedDoc == false) {
                            //verify not ignored
                            val ignored = map["ignored"] as? Boolean
                            val vaccinated = map["vaccinated"] as? Boolean
                            if (ignored == false && vaccinated == false) {
                                val ageType = map["ageType"] as Int
                                val ageValue = map["ageValue"] as Int
                                // The due date is computed from the birthday of the vaccine's
                                // own baby. Editing a birthday writes the database, which re-indexes.
                                val baby = ModelMgr.modelForId(map["vaccineBaby"] as? String, Baby::class.java)
                                // Example: ageValue 2 with ageType Months and a birthday of 31
                                // March gives 31 May. With ageType Weeks, it gives 14 April.
                                val timeVal = getAgeDate(ageValue, ageType, baby?.birthday ?: CurrentBaby.instance.birthday)
                                // Rows sort by baby id first and then by date string. A range
                                // query from [babyId, d1] to [babyId, d2] therefore stays within
                                // one baby.
                                emitter.emit(arrayOf<Any?>(
                                        map["vaccineBaby"],
                                        CouchLiteMgr.getInstance(StartApp.context).convertToDateString(timeVal)
                                ),
                                        map["documentID"]
                                )
                            }
                        }
                    }
                }, "4")
            }
            return query.createQuery()
        }

        fun getNextDrVisit(babyId: String): GeneralTracking? {
            val mDrVisitView = VisitCouchMgr.queryDoctorVisits()
            mDrVisitView.setDescending(false)
            // The window runs from the adjusted time to ten years ahead. Visits before the
            // adjusted start are not returned.
            val d1 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(getTimeAdjusted())
            val d2 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(DateUtility.addYearsToDate(Date(), 10))
            mDrVisitView.setStartKey(arrayOf(babyId, d1))
            mDrVisitView.setEndKey(arrayOf(babyId, d2))
            // With ascending order and a limit of 1, only the earliest visit in the window is
            // read. The loop keeps the last row it sees, which is that single row, or leaves null
            // when there is none.
            mDrVisitView.setLimit(1)
            val rows = mDrVisitView.run()
            Timber.d("Next Doc Visit Count: ${rows.count}, StartDate=${getTimeAdjusted()}")
            var generalTracking: GeneralTracking? = null
            while (rows.hasNext()) {
                val document = rows.next().document as Document
                generalTracking = ModelMgr.docToModel(document, DrVisit::class.java) as GeneralTracking
            }
            return generalTracking
        }

        fun getNextVaccine(babyId: String): ArrayList<Vaccine> {
            val vaccines: ArrayList<Vaccine> = ArrayList()
            val mVisitView = queryNextVaccine()
            mVisitView.setDescending(false)
            // Unlike doctor visits, vaccines start from the current moment with no alarm offset
            // and no row limit. The result holds every open vaccine due within ten years, earliest
            // first, and is empty when none match.
            val d1 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date())
            val d2 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(DateUtility.addYearsToDate(Date(), 10))
            mVisitView.setStartKey(arrayOf(babyId, d1))
            mVisitView.setEndKey(arrayOf(babyId, d2))
            val rows = mVisitView.run()
            Timber.d("how many next vaccines " + rows.count)
            while (rows.hasNext()) {
                val document = rows.next().document as Document
                val vaccine = ModelMgr.docToModel(document, Vaccine::class.java) as Vaccine
                vaccines.add(vaccine)
            }
            return vaccines
        }

        /**
         * Returns now, unless a saved doctor-visit setting (non-empty id) has alarmType 1 and the
         * current baby has an upcoming visit. In that case the setting's interval is added.
         * Example: autoInterval 2 with type Hours gives now plus 2 hours and 1 minute. An unlisted
         * interval type adds only the minute.
         */
        fun getTimeAdjusted() : Date {
            val cal = Calendar.getInstance()
            val alarm = AlarmCouchMgr.getAlarmSetting(TrackingType.TrackingTypeDrVisit.ordinal)
            if (alarm.id != "" && alarm.alarmType == 1) {
                val doctorVisit = VisitCouchMgr.getUpcomingDoctorVisit(CurrentBaby.instance.id) as? DrVisit
                if (doctorVisit != null) {
                    val intervalValue = alarm.autoInterval.toInt()
                    val intervalType = alarm.autoIntervalType
                    if (intervalType == IntervalType.Minutes.ordinal) {
                        cal.add(Calendar.MINUTE, intervalValue)
                    } else if (intervalType == IntervalType.Hours.ordinal) {
                        cal.add(Calendar.HOUR, intervalValue)
                    } else if (intervalType == IntervalType.Days.ordinal) {
                        cal.add(Calendar.DAY_OF_MONTH, intervalValue)
                    } else if (intervalType == IntervalType.Weeks.ordinal) {
                        cal.add(Calendar.WEEK_OF_YEAR, intervalValue)
                    } else if (intervalType == IntervalType.Months.ordinal) {
                        cal.add(Calendar.MONTH, intervalValue)
                    } else if (intervalType == IntervalType.STD.ordinal) {
                        // The STD interval type is counted in years.
                        cal.add(Calendar.YEAR, intervalValue)
                    }

                    //add 1 minute
                    cal.add(Calendar.MINUTE, 1)
                }
            }
            return cal.time
        }

        fun save(alarmSetting: AlarmSetting): String {
            Timber.d("Save AlarmSetting")
            // The type field has to match the name checked by queryAlarmByType, or the saved
            // setting never shows up in the type view.
            alarmSetting.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            alarmSetting.type = DocType.DOC_TYPE_ALARM_SETTING.name
            val props = ModelMgr.modelToDoc(alarmSetting)
            // Each call creates a new document, so saving the same model twice stores two
            // settings. The model's own id is not changed; the new id is only returned.
            val doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            doc.putProperties(props)
            return doc.id
        }

        fun update(alarmSetting: AlarmSetting): String {
            Timber.d("Update alarmSetting doc: " + alarmSetting.id)
            val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(alarmSetting.id)
            if (doc != null) {
                // Properties are replaced as a whole from the model, and returning true saves the
                // new revision. If no document has this id, nothing is written, but the id is
                // still returned.
                doc.update { newRev ->
                    newRev.setProperties(ModelMgr.modelToDoc(alarmSetting))
                    true
                }
            }
            return alarmSetting.id
        }

        fun indexDB() {

            // Running a query brings its view index up to date. Calling this ahead of time
            // therefore does the indexing before the first real lookup.
            queryAlarmByType().run()

            queryNextVaccine().run()
        }
    }
}
