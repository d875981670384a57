/*
 * Backs a doctor-visit detail screen. It builds and saves baby size records stamped with a visit
 * time, and formats stored measures and temperatures as text in the units chosen in user settings.
 * It also keeps two in-memory media lists, one for diagnosis and one for notes. setupMediaItems
 * fills those lists from a visit's stored photos and recordings, the add methods append to them,
 * and saveMediaItems inserts and saves every item in both lists, including the loaded ones.
 * deleteModel removes a visit record together with its four kinds of attached media.
 */
package com.galbetra.babynursing.doctor

import android.content.Context
import android.net.Uri

import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Doctor
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility

import java.util.ArrayList
import java.util.Date

class VisitDetailPresenter {
    val reqCodeDoctorPhoto = 98
    val reqCodeDoctorVideo = 87
    val reqCodeDoctorGallery = 76

    /**
     * lateinit, so setupAdditionalInfoPresenter must run before this is read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var additionalInfoPresenter: AdditionalInfoPresenter
    /**
     * Holds BabyRecording and BabyPhoto items together, which is why it is typed Any.
     * saveMediaItems acts only on those two types and skips anything else.
     */
    val diagnosisMediaItems = ArrayList<Any>()
    val notesMediaItems = ArrayList<Any>()

    /**
     * The index is a count of eighths, so getFraction picks an entry by dividing a thousandths
     * value by 125.
     */
    private val fractions = arrayOf("0", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8")

    // Turns a value in thousandths into an eighths label, e.g. 375 -> " 3/8"
    private fun getFraction(value: Int?): String {
        return if (value != null) {
            val floatVal = value.toFloat()
            var toReturn = ""
            // Values below 125 or at 876 and above give no label. For example, 100 and 900 both
            // return "", and 875 / 125 = 7 gives " 7/8".
            if (125 <= floatVal && floatVal < 876) {
                toReturn = " " + fractions[(floatVal / 125).toInt()]
            }
            toReturn
        } else {
            ""
        }
    }

    fun addAudioItem(babyRecording: BabyRecording, isDiagnosis: Boolean) {
        if (isDiagnosis) diagnosisMediaItems.add(babyRecording) else notesMediaItems.add(babyRecording)
    }

    /**
     * Copies only the head-size fields from the given measure into a new record for the current
     * baby, with the given start time. It returns whatever VisitCouchMgr.saveBabySize returns.
     * addHeightRecord and addWeightRecord follow the same steps for their own fields.
     */
    fun addHeadSizeRecord(headSize: BabySize, startTime: Date): String {
        val babySize = BabySize(CurrentBaby.instance.id)
        babySize.startTime = startTime
        babySize.sizeType = 2
        babySize.measureType =MeasureType.HeadSize.ordinal
        babySize.headSize1 = headSize.headSize1
        babySize.headSize2 = headSize.headSize2
        babySize.headSizeType = headSize.headSizeType
        babySize.headsizeDrVisit = headSize.headsizeDrVisit

        // The new record takes the channel ids currently held by the CouchLiteMgr instance.
        babySize.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds

        return VisitCouchMgr.saveBabySize(babySize)
    }

    fun addHeightRecord(height: BabySize, startTime: Date): String {
        val babySize = BabySize(CurrentBaby.instance.id)
        babySize.startTime = startTime
        babySize.sizeType = 2
        babySize.measureType =MeasureType.Height.ordinal
        babySize.height1 = height.height1
        babySize.height2 = height.height2
        babySize.heightType =height.heightType
        babySize.heightDrVisit = height.heightDrVisit

        babySize.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds

        return VisitCouchMgr.saveBabySize(babySize)
    }

    /**
     * Wraps a picked or captured uri in a new BabyPhoto for the current baby. The photo is only
     * held in memory until saveMediaItems runs.
     */
    fun addMediaItem(uri: Uri, photoType: PhotoType, fromCamera: Boolean, isDiagnosis: Boolean) {
        val item = BabyPhoto(CurrentBaby.instance.id)
        item.uri = uri
        item.photoType = photoType.ordinal
        item.fromCamera = fromCamera
        if (isDiagnosis) diagnosisMediaItems.add(item) else notesMediaItems.add(item)
    }

    fun addMediaItem(babyPhoto: BabyPhoto, isDiagnosis: Boolean) {
        if (isDiagnosis) diagnosisMediaItems.add(babyPhoto) else notesMediaItems.add(babyPhoto)
    }

    fun addWeightRecord(weight: BabySize, startTime: Date): String {
        val babySize = BabySize(CurrentBaby.instance.id)
        babySize.startTime = startTime
        babySize.sizeType = 2
        babySize.measureType =MeasureType.Weight.ordinal
        babySize.weight1 = weight.weight1
        babySize.weight2 = weight.weight2
        babySize.weightType = weight.weightType
        babySize.weightDrVisit = weight.weightDrVisit

        babySize.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds

        return VisitCouchMgr.saveBabySize(babySize)
    }

    /**
     * The visit record is removed first, then its diagnosis and notes recordings and photos are
     * gathered into one list and deleted one at a time through ModelMgr.
     */
    fun deleteModel(drVisitId: String) {
        SharedPresenter.removeRecord(drVisitId)
        val itemsToDelete = ArrayList<BaseModel>()
        val mediaMgr = MediaCouchMgr
        itemsToDelete.addAll(mediaMgr.diagnosisRecordings(drVisitId))
        itemsToDelete.addAll(mediaMgr.diagnosisPhotos(drVisitId))
        itemsToDelete.addAll(mediaMgr.notesRecordings(drVisitId))
        itemsToDelete.addAll(mediaMgr.notesPhotos(drVisitId))

        for (item in itemsToDelete) ModelMgr.deleteModel(item)
    }

    /**
     * Mutates and returns the same DrVisit it was given. The date and time strings are joined with
     * a single space before DateUtility.stringToDate2 parses them, so the pair must match the
     * format that method expects.
     */
    fun fieldToDrVisit(drVisit: DrVisit, drName: String, startDate: String, startTime: String, notes: String): DrVisit {
        val combinedString = "$startDate $startTime"

        drVisit.drName = drName
        drVisit.startTime = DateUtility.stringToDate2(combinedString)
        drVisit.notes = notes

        return drVisit
    }

    fun getDoctors(): ArrayList<Doctor> {
        val outList = ArrayList<Doctor>()
        val docs = VisitCouchMgr.getDoctors(CurrentBaby.instance.id)
        val count = docs.size

        for (i in 0 until count) {
            val item = docs[i]
            // Each stored document for the current baby is turned into a Doctor model in the order
            // VisitCouchMgr returns them.
            val doctor = ModelMgr.docToModel(item, Doctor::class.java) as Doctor
            outList.add(doctor)
        }

        return outList
    }

    /**
     * Returns "" when the measure has no head-size type. Otherwise the unit comes from
     * UserSettings rather than from the measure, and an unknown setting yields "error". In inches,
     * headSize1 is the whole part and headSize2 is thousandths: 14 and 500 give "14 1/2 inches". A
     * null part counts as 0 or adds no fraction.
     */
    fun getHeadSize(measure: BabySize): String {
        if(measure.headSizeType == null) return ""
        val metricStr = UserSettings.instance.headsizeMetric
        return if (metricStr == HeadSizeType.In.typeName) {
            (measure.headSize1?.toInt() ?: 0).toString() + getFraction(measure.headSize2?.toInt()) + " inches"
        } else if (metricStr == HeadSizeType.Cm.typeName) {
            (measure.headSize1?.toInt() ?: 0).toString() + " cm"
        } else "error"
    }

    /**
     * For feet and inches, height1 = 2 and height2 = 3 give "2 feet 3 inches". For inches alone,
     * height2 is thousandths turned into eighths: 20 and 250 give "20 1/4 inches". Centimetres
     * show only the whole part height1.
     */
    fun getHeight(measure: BabySize): String {
        if(measure.heightType == null) return ""
        val metricStr = UserSettings.instance.heightMetric
        return if (metricStr == HeightType.FtIn.typeName) {
            (measure.height1?.toInt() ?: 0).toString() + " feet " + (measure.height2?.toInt() ?: 0).toString() + " inches"
        } else if (metricStr == HeightType.In.typeName) {
            (measure.height1?.toInt() ?: 0).toString() + getFraction(measure.height2?.toInt()) + " inches"
        } else if (metricStr == HeightType.Cm.typeName) {
            (measure.height1?.toInt() ?: 0).toString() + " cm"
        } else "error"
    }

    /**
     * Rounds to one decimal with the default locale's separator, so 98.64 with "F" gives "98.6
     * °F". If either argument is null the result is "".
     */
    fun getTemperature(temp: Number?, tempType: String?): String {
        return if(temp == null || tempType == null) ""
            else String.format("%.1f", temp) + " \u00B0" + tempType
    }

    fun getTemperatureNoSymbol(temp: Number?, tempType: String?): String {
        return if(temp == null || tempType == null) ""
            else String.format("%.1f", temp) + " " + tempType
    }

    /**
     * Lb and Oz join the two parts as text around a dot rather than adding them, so 7 and 25 give
     * "7.25 lbs" while 7 and 5 give "7.5 lbs". Kg treats weight2 as hundredths and adds it as a
     * float, so 3 and 45 give about 3.45 kg.
     */
    fun getWeight(measure: BabySize): String {
        if(measure.weightType == null) return ""
        val metricStr = UserSettings.instance.weightMetric
        return if (metricStr == WeightType.LbOz.typeName) {
            (measure.weight1?.toInt() ?: 0).toString() + " lbs " + (measure.weight2?.toInt() ?: 0).toString() + " oz"
        } else if (metricStr == WeightType.Lb.typeName) {
            (measure.weight1?.toInt() ?: 0).toString() + "." + (measure.weight2?.toInt() ?: 0).toString() + " lbs"
        } else if (metricStr == WeightType.Kg.typeName) {
            ((measure.weight1?.toFloat() ?: 0f) + ((measure.weight2?.toFloat() ?: 0f) * .01f)).toString() + " kg"
        } else if (metricStr == WeightType.Oz.typeName) {
            (measure.weight1?.toInt() ?: 0).toString() + "." + (measure.weight2?.toInt() ?: 0).toString() + " oz"
        } else "error"
    }

    /**
     * The boolean passed to the insert calls is true for diagnosis items and false for notes
     * items. A recording is saved only when insertDoctorRecording returns true, while a photo is
     * always saved after insertDoctorPhoto.
     */
    fun saveMediaItems(context: Context, generalTracking: GeneralTracking) {
        for (item in diagnosisMediaItems) {
            var inserted = false
            if (item is BabyRecording) inserted = MediaCouchMgr.insertDoctorRecording(item, context, generalTracking, true)
            else if (item is BabyPhoto) {
                MediaCouchMgr.insertDoctorPhoto(item, context, generalTracking, true)
                inserted = true
            }

            // The cast relies on both handled media types being BaseModel subclasses.
            if (inserted) ModelMgr.save(item as BaseModel)
        }

        for (item in notesMediaItems) {
            var inserted = false
            if (item is BabyRecording) inserted = MediaCouchMgr.insertDoctorRecording(item, context, generalTracking, false)
            else if (item is BabyPhoto) {
                MediaCouchMgr.insertDoctorPhoto(item, context, generalTracking, false)
                inserted = true
            }

            if (inserted) ModelMgr.save(item as BaseModel)
        }
    }

    fun setupAdditionalInfoPresenter(listener: AdditionalInfoPresenter.AdditionalInfoActivityListener, drVisit: GeneralTracking) {
        additionalInfoPresenter = AdditionalInfoPresenter(listener, drVisit)
    }

    /**
     * Appends photos first, then recordings, without clearing the lists first, so calling this
     * twice for a visit duplicates every item.
     */
    fun setupMediaItems(visitId: String) {
        val mediaMgr = MediaCouchMgr

        diagnosisMediaItems.addAll(mediaMgr.diagnosisPhotos(visitId))
        diagnosisMediaItems.addAll(mediaMgr.diagnosisRecordings(visitId))

        notesMediaItems.addAll(mediaMgr.notesPhotos(visitId))
        notesMediaItems.addAll(mediaMgr.notesRecordings(visitId))
    }

    /**
     * Sets startTime on the caller's own object before the update, so the caller sees the new time
     * too.
     */
    fun updateBabySize(babySize: BabySize, startTime: Date): String {
        babySize.startTime = startTime
        return VisitCouchMgr.updateBabySize(babySize)
    }
}
