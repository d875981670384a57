/*
 * Fills a new UserSettings with default per-feature tracking settings and alarm settings, and
 * persists them. For each tracking type a settings object is created, stored on the UserSettings
 * together with its id, and later saved through ModelMgr. Alarm settings are created and saved in
 * a single step, and only their ids are kept. The same instance that was passed in is changed in
 * place and returned.
 */
package com.galbetra.babynursing.setup

import com.galbetra.babynursing.alarm.AlarmCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.types.TrackingType
import timber.log.Timber

class SetupPresenter {

    companion object {

        /**
         * Each call inserts fresh settings objects, so calling it twice for the same user creates
         * duplicates.
         */
        fun setupSettings(userSettings: UserSettings): UserSettings {

            /**Save default settings for each tracking type**/
            userSettings.diaryTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeDiary)
            // A null insert result leaves the id field as "", for example diarySetting becomes ""
            // while diaryTrackingSetting stays null.
            userSettings.diarySetting = userSettings.diaryTrackingSetting?.id ?: ""

            userSettings.nursingTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeNursing)
            userSettings.nursingSetting = userSettings.nursingTrackingSetting?.id ?: ""

            userSettings.diaperTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeDiaper)
            userSettings.diaperSetting = userSettings.diaperTrackingSetting?.id ?: ""

            userSettings.bottleTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeBottle)
            userSettings.bottleSetting = userSettings.bottleTrackingSetting?.id ?: ""

            userSettings.bathTimeTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeBath)
            userSettings.bathTimeSetting = userSettings.bathTimeTrackingSetting?.id ?: ""

            userSettings.sleepingTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeSleeping)
            userSettings.sleepingSetting = userSettings.sleepingTrackingSetting?.id ?: ""

            userSettings.solidsTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeSolids)
            userSettings.solidsSetting = userSettings.solidsTrackingSetting?.id ?: ""

            userSettings.activityTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeActivity)
            userSettings.activitySetting = userSettings.activityTrackingSetting?.id ?: ""

            userSettings.sizeTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeSize)
            userSettings.sizeSetting = userSettings.sizeTrackingSetting?.id ?: ""

            // Pumping uses its own insert function rather than the generic per-type one.
            userSettings.pumpingTrackingSetting = SettingsCouchMgr.insertPumpingTrackingSetting()
            userSettings.pumpingSetting = userSettings.pumpingTrackingSetting?.id ?: ""

            // Only the saves are guarded; an exception from an insert above reaches the caller. A
            // failing save skips every later save and alarm assignment, so those alarm id fields
            // keep their previous values.
            try {

                ModelMgr.save(userSettings.nursingTrackingSetting)

                ModelMgr.save(userSettings.pumpingTrackingSetting)

                ModelMgr.save(userSettings.diaryTrackingSetting)

                ModelMgr.save(userSettings.diaperTrackingSetting)

                ModelMgr.save(userSettings.bottleTrackingSetting)

                ModelMgr.save(userSettings.bathTimeTrackingSetting)

                ModelMgr.save(userSettings.activityTrackingSetting)

                ModelMgr.save(userSettings.sleepingTrackingSetting)

                ModelMgr.save(userSettings.solidsTrackingSetting)

                ModelMgr.save(userSettings.activityTrackingSetting)

                ModelMgr.save(userSettings.sizeTrackingSetting)

                //Save default alarm settings for each tracking type
                userSettings.pumpingAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypePumping.ordinal))?.id ?: ""
                // The alarm insert takes the TrackingType ordinal as an Int. The id comes from the
                // object ModelMgr.save returns, and falls back to "" when that is null. Doctor
                // visit and vaccination get alarms even though no tracking setting is created for
                // them.
                userSettings.activityAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeActivity.ordinal))?.id ?: ""
                userSettings.bathTimeAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeBath.ordinal))?.id ?: ""
                userSettings.bottleAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeBottle.ordinal))?.id ?: ""
                userSettings.diaperAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeDiaper.ordinal))?.id ?: ""
                userSettings.diaryAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeDiary.ordinal))?.id ?: ""
                userSettings.doctorVisitAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeDrVisit.ordinal))?.id ?: ""
                userSettings.nursingAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeNursing.ordinal))?.id ?: ""
                userSettings.sizeAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeSize.ordinal))?.id ?: ""
                userSettings.sleepingAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeSleeping.ordinal))?.id ?: ""
                userSettings.vaccinationAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeVaccination.ordinal))?.id ?: ""
                userSettings.solidsAlarmSetting = ModelMgr.save(AlarmCouchMgr.insertAlarmSetting(TrackingType.TrackingTypeSolids.ordinal))?.id ?: ""

            } catch (e: Exception) {
                // Only the message is logged, and the partly filled settings are still returned to
                // be saved by the caller.
                Timber.e("error when saving tracking settings, " + e.message)
            }
            // Returns the argument itself, so the caller's reference and the returned value are
            // the same object.
            return userSettings
        }
    }
}
