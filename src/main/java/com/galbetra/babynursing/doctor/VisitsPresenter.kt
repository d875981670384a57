/*
 * Builds the doctor visit list data for the current baby and handles media attached to visits.
 * getVisitData queries the visits and, when any exist, has getSectionList turn them into one
 * reversed list that mixes month headers and visit models. getLatestMediaItemFor gathers a visit's
 * photos and recordings so SharedPresenter can pick one to show. deleteMediaItems removes the
 * diagnosis and notes media stored under a visit id.
 */
package com.galbetra.babynursing.doctor

import android.view.View
import com.couchbase.lite.Document
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.shared.SharedPresenter
import timber.log.Timber
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class VisitsPresenter {

    // groups the visits under month headers
    private fun getSectionList(visitRecords: ArrayList<Document>): ArrayList<Any> {
        // Requires a non-empty list, because the first record is read before the loop;
        // getVisitData only calls this when records exist.
        val items = ArrayList<Any>()
        var current: String? = null
        var prev: String? = null
        val formatter: DateFormat = SimpleDateFormat("MMM, yyyy", Locale.US)
        var idx = 0
        var doc = visitRecords[idx]
        current = formatter.format((ModelMgr.docToModel(doc, DrVisit::class.java) as DrVisit).startTime)
        // Seeding prev with the first visit's month keeps the loop from adding a header before any
        // visit.
        prev = current

        while (idx < visitRecords.size) {
            doc = visitRecords[idx++]
            val visit = ModelMgr.docToModel(doc, DrVisit::class.java) as GeneralTracking
            current = formatter.format(visit.startTime)
            // When the month changes, a header for the month just finished is added, so it lands
            // after that month's visits; only consecutive visits of one month share a header.
            if (current != prev) {
                items.add(VisitsHeader(prev!!))
            }
            prev = current
            items.add(visit)
        }

        // The loop never closes the last month's run, so that header is added here.
        items.add(VisitsHeader(prev!!))

        // reverse list
        items.reverse()
        // Example: visits A and B in one month, then C in the next, give A, B, H1, C, H2 before
        // the reverse and H2, C, H1, B, A after it, so each header now comes before its visits.
        return items
    }

    // gets the latest photo or recording attached to this visit
    fun getLatestMediaItemFor(generalTracking: GeneralTracking): Any? {
        val mediaItems = ArrayList<BaseModel>()
        val visitPhotos = MediaCouchMgr.baseEntityPhotos(generalTracking)
        val visitRecordings = MediaCouchMgr.baseEntityRecordings(generalTracking)
        val diagnosisRecordings = MediaCouchMgr.diagnosisRecordings(generalTracking)
        val diagnosisPhotos = MediaCouchMgr.diagnosisPhotos(generalTracking)
        val notesRecordings = MediaCouchMgr.notesRecordings(generalTracking)
        val notesPhotos = MediaCouchMgr.notesPhotos(generalTracking)
        mediaItems.addAll(visitPhotos)
        mediaItems.addAll(visitRecordings)
        mediaItems.addAll(diagnosisRecordings)
        mediaItems.addAll(diagnosisPhotos)
        mediaItems.addAll(notesRecordings)
        mediaItems.addAll(notesPhotos)
        return SharedPresenter.sortMediaItemsAndGetLatest(mediaItems)
    }

    /**
     * Null or empty notes hide the notes view, and INVISIBLE still keeps its layout space, unlike
     * GONE.
     */
    fun getNotesVisibility(drVisit: DrVisit): Int {
        val len = drVisit.notesForDr?.length ?: 0
        return if (len == 0) View.INVISIBLE else View.VISIBLE
    }

    fun getVisitData(): ArrayList<Any> {
        val startMillis = System.currentTimeMillis()
        val visitRecords = VisitCouchMgr.getDoctorVisits(CurrentBaby.instance.id)

        // An empty result returns an empty list instead of calling getSectionList, which would
        // fail when it indexes the first record.
        val arrayList =
          if (visitRecords.size > 0) {
                getSectionList(visitRecords)
        } else {
            ArrayList()
        }
        // Logs the record count and the milliseconds spent querying and grouping.
        Timber.d("Query for returns " + visitRecords.size + " records in "
                + (System.currentTimeMillis() - startMillis) + " ms")
        return arrayList
    }

    fun deleteMediaItems(drVisitId: String) {

        // deletes the attached diagnosis and notes photos and recordings
        val photosAndRecordings = ArrayList<BaseModel>()
        val diagnosisRecordings = MediaCouchMgr.diagnosisRecordings(drVisitId)
        val diagnosisPhotos = MediaCouchMgr.diagnosisPhotos(drVisitId)
        val notesRecordings = MediaCouchMgr.notesRecordings(drVisitId)
        val notesPhotos = MediaCouchMgr.notesPhotos(drVisitId)
        photosAndRecordings.addAll(diagnosisRecordings)
        photosAndRecordings.addAll(diagnosisPhotos)
        photosAndRecordings.addAll(notesRecordings)
        photosAndRecordings.addAll(notesPhotos)
        // The visit-level photos and recordings from baseEntityPhotos and baseEntityRecordings are
        // not collected here, so they stay in place.
        for (item in photosAndRecordings) {
            ModelMgr.deleteModel(item)
        }
    }
}
