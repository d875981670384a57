/*
 * Holds one user's preferences for the tracker as a mutable model document: profile text, unit
 * choices, ordering numbers for tracking cells, export filters and per-category setting strings.
 * Jackson serializes the properties that lack @JsonIgnore. The ignored ones (parsed tracking
 * settings, change flags and tutorial state) exist only in memory. The companion keeps one shared
 * instance that callers read and replace through getInstance and setInstance, and replacing it
 * swaps the whole object. docType reports the DocType name for this kind of document.
 */
package com.galbetra.babynursing.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.ExportFormat
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TemperatureType
import com.galbetra.babynursing.types.VaccineType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.types.WeightType
import java.util.Date

class UserSettings : BaseModel() {
    var userName: String? = null
    var userAge: String? = null
    var userZip: String? = null

    var obtainLocationOnNewTracking: Boolean? = true

    var prefillWithLatest = true
    var mapOnRotation: Boolean? = false

    var diaperInventory= ArrayList<String>()
    /**
     * These enum choices are stored as ordinal Ints, so reordering the constants in VaccineType,
     * ExportFormat, SummaryType or MeasureType would change what a stored number means.
     */
    var vaccinationFilter = VaccineType.Upcoming.ordinal
    var exportFormat = ExportFormat.Html.ordinal
    var summaryType: Int? = SummaryType.MostRecent.ordinal
    var sizeSelectedType: Int? = MeasureType.Weight.ordinal

    /**
     * Units are stored as each enum's typeName string rather than as an ordinal, and the defaults
     * are pounds/ounces, inches, ounces and Fahrenheit.
     */
    var weightMetric: String = WeightType.LbOz.typeName
    var heightMetric: String = HeightType.In.typeName
    var headsizeMetric: String = HeadSizeType.In.typeName
    var volumeMetric: String = VolumeType.Oz.typeName
    var temperatureMetric: String = TemperatureType.F.typeName

    var hasDiaperInventory: Boolean = false

    /**
     * The defaults give the thirteen categories consecutive positions 1 through 13, with diary
     * first and activity last.
     */
    var diaryCellIndex: Int = 1
    var sizeCellIndex: Int = 2
    var nursingCellIndex: Int = 3
    var pumpingCellIndex: Int = 4
    var bottleCellIndex: Int = 5
    var diaperCellIndex: Int = 6
    var sleepingCellIndex: Int = 7
    var solidsCellIndex: Int = 8
    var bathTimeCellIndex: Int = 9
    var drVisitCellIndex: Int = 10
    var medicationCellIndex: Int = 11
    var vaccinationCellIndex: Int = 12
    var activityCellIndex: Int = 13

    /**
     * Every export flag starts false, so nothing is selected for export until the user turns it
     * on.
     */
    var exportAllEntries: Boolean = false
    var exportDiary: Boolean = false
    var exportHeight: Boolean = false
    var exportWeight: Boolean = false
    var exportHeadSize: Boolean = false
    var exportNursing: Boolean = false
    var exportPumping: Boolean = false
    var exportBottle: Boolean = false
    var exportSolids: Boolean = false
    var exportSleeping: Boolean = false
    var exportDiaper: Boolean = false
    var exportBathTime: Boolean = false
    var exportDrVisit: Boolean = false
    var exportMedication: Boolean = false
    var exportVaccination: Boolean = false
    var exportActivity: Boolean = false

    /**
     * The start and end dates stay null by default, while exportAllDateRange starts true.
     */
    var exportStartDate: Date? = null
    var exportEndDate: Date? = null
    var exportAllDateRange: Boolean = true

    /**
     * Each setting string defaults to empty.
     */
    var diarySetting: String = ""
    var sizeSetting: String = ""
    var nursingSetting: String = ""
    var pumpingSetting: String = ""
    var bottleSetting: String = ""
    var diaperSetting: String = ""
    var bathTimeSetting: String = ""
    var sleepingSetting: String = ""
    var solidsSetting: String = ""
    var activitySetting: String = ""

    var diaryAlarmSetting: String = ""
    var sizeAlarmSetting: String = ""
    var nursingAlarmSetting: String = ""
    var pumpingAlarmSetting: String = ""
    var bottleAlarmSetting: String = ""
    var solidsAlarmSetting: String = ""
    var sleepingAlarmSetting: String = ""
    var diaperAlarmSetting: String = ""
    var bathTimeAlarmSetting: String = ""
    var doctorVisitAlarmSetting: String = ""
    var vaccinationAlarmSetting: String = ""
    var activityAlarmSetting: String = ""

    /**
     * The parsed setting objects are kept out of JSON and stay null until other code assigns them;
     * pumping uses its own PumpingSetting type.
     */
    @JsonIgnore
    var nursingTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var pumpingTrackingSetting: PumpingSetting? = null
    @JsonIgnore
    var bottleTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var diaperTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var sleepingTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var diaryTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var solidsTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var bathTimeTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var sizeTrackingSetting: TrackingSetting? = null
    @JsonIgnore
    var activityTrackingSetting: TrackingSetting? = null

    // used for photo gallery
    var photoCellIndex: Int = 0
    @JsonIgnore var enablePhotoGalleryTutorial: Boolean? = false
    @JsonIgnore var photoGalleryTutorialHasShown: Boolean? = false

    /**
     * These flags are never serialized, so each new or deserialized instance starts with all of
     * them false.
     */
    @JsonIgnore
    var hasNursingSettingsChanged: Boolean = false
    @JsonIgnore
    var hasPumpingSettingsChanged: Boolean = false
    @JsonIgnore
    var hasBottleSettingsChanged: Boolean = false
    @JsonIgnore
    var hasDiaperSettingsChanged: Boolean = false
    @JsonIgnore
    var hasSleepingSettingsChanged: Boolean = false
    @JsonIgnore
    var hasSolidsActivityChanged: Boolean = false
    @JsonIgnore
    var hasBathSettingsChanged: Boolean = false
    @JsonIgnore
    var hasActivitySettingsChanged: Boolean = false
    @JsonIgnore
    var hasRearranged: Boolean = false

    /**
     * Returns the constant's name string rather than the enum itself.
     */
    override fun docType(): String {
        return DocType.DOC_TYPE_USER_SETTINGS.name
    }

    companion object {
        /**
         * The JvmName pair renames this property's Java accessors to currentInstance, so they
         * don't clash with the explicit getInstance and setInstance below, which would otherwise
         * have the same JVM signatures.
         */
        @JsonIgnore
        @get:JvmName("currentInstance") @set:JvmName("currentInstance")
        var instance = UserSettings()
        /**
         * Both functions use the same shared field, which starts as a fresh default UserSettings.
         */
        @JvmStatic fun getInstance(): UserSettings = instance
        @JvmStatic fun setInstance(settings: UserSettings) { instance = settings }

    }
}
