/*
 * Keeps an in-memory, newest-first list of one baby's photos and recordings for a gallery, headed
 * by the two string placeholders "empty" and "add", and turns those items into file paths or
 * displayable URIs. The list is filled from MediaCouchMgr at construction and again by
 * refreshMediaItems, both using SharedPresenter.tempBaby. The add, remove and profile methods edit
 * the list and persist through MediaCouchMgr and ModelMgr. Positions given by callers count the
 * two placeholders, which is why inserts go to index 2. A companion function loads a stored
 * document by id as the model class that matches its "type" property.
 */
package com.galbetra.babynursing.main

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.couchbase.lite.Document
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.birth.BirthPresenter
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.PhotoType
import timber.log.Timber

class PhotoGalleryFragmentPresenter {

    /**
     * Holds mixed types: the "empty" and "add" strings at indices 0 and 1, then BabyPhoto and
     * BabyRecording items.
     */
    private var mMediaItems: ArrayList<Any> = ArrayList()
    fun getMMediaItems() = mMediaItems
    var baby: Baby

    var modelList: ArrayList<BaseModel>? = null

    val baseModelList: ArrayList<BaseModel>
        get() {
            // Rebuilds and overwrites modelList on every read, keeping only BaseModel entries.
            // Capacity is the size minus the two placeholders; abs keeps it non-negative when the
            // list is shorter. For example, 5 entries give a capacity of 3.
            modelList = ArrayList(Math.abs(mMediaItems.size - 2))
            for (model in mMediaItems) {
                if (model is BaseModel) {
                    (modelList as ArrayList<BaseModel>).add(model)
                }
            }
            return modelList as ArrayList<BaseModel>
        }

    // Newest first; items without a creation date compare as equal
    val mediaComparator = Comparator<Any> { arg0, arg1 ->
        val arg0_date = if (arg0 is BabyRecording) arg0.createdTS else if (arg0 is BabyPhoto) arg0.createdTS else null
        // Any other type gets a null date. A null left-hand date makes the pair compare equal.
        // Negating compareTo turns ascending order into descending.
        val arg1_date = if (arg1 is BabyRecording) arg1.createdTS else if (arg1 is BabyPhoto) arg1.createdTS else null
        -(arg0_date?.compareTo(arg1_date) ?: 0)
    }

    /**
     * Sorting happens before the placeholders are inserted so they stay out of the date order.
     * Inserting "add" and then "empty" at index 0 leaves "empty" at 0 and "add" at 1.
     */
    init {
        baby = SharedPresenter.tempBaby
        val mediaMgr = MediaCouchMgr
        mMediaItems.addAll(mediaMgr.allBabyPhotos(baby))
        mMediaItems.addAll(mediaMgr.allBabyRecordings(baby))
        mMediaItems.sortWith(mediaComparator)
        mMediaItems.add(0, "add")
        mMediaItems.add(0, "empty")
        Timber.d("found " + mMediaItems.size + " media items related to " + baby.name)
    }

    /**
     * The position counts the placeholders. Positions 0 and 1 and any recording return null; an
     * index outside the list throws.
     */
    fun getImagePathForPosition(position: Int): String? {
        val item = mMediaItems[position]
        var imagePath: String? = null
        if (item is BabyPhoto) {
            imagePath = item.retrieveUri()?.path
        }
        return imagePath
    }

    /**
     * Prefers the path of a uri already set on the photo and only falls back to retrieveUri when
     * that uri or its path is null.
     */
    fun getImagePathForPosition(item: BaseModel?): String? {
        var imagePath: String? = null
        if (item != null && item is BabyPhoto) {
            imagePath = if (item.uri != null && item.uri!!.path != null) {
                item.uri!!.path
            } else {
                item.retrieveUri()?.path

            }
        }
        return imagePath
    }

    /**
     * Returns at most one URI per photo or recording, so its indices line up with modelList only
     * when no photo is skipped. Videos use the thumbnail, then the video uri, then a white volume
     * icon resource. Other photos are skipped when retrieveUri is null. Other model types add
     * nothing.
     */
    fun getUriList(activity: Activity, modelList: ArrayList<BaseModel>): ArrayList<Uri> {
        val uriList = ArrayList<Uri>(modelList.size)
        for (baseModel in modelList) {
            if (baseModel is BabyPhoto) {
                val babyPhoto = baseModel as BabyPhoto
                if (babyPhoto.photoType == PhotoType.Video.ordinal) {
                    var uri = babyPhoto.thumbnailUri
                    if (uri == null)
                        uri = babyPhoto.uri
                    if (uri != null) {
                        uriList.add(uri)
                        continue
                    }
                    // No thumbnail or video uri: fall back to the volume icon resource
                    val resources = activity.resources
                    val imageUri_string = String.format("%s://%s/%s/%s",
                            ContentResolver.SCHEME_ANDROID_RESOURCE,
                            resources.getResourcePackageName(R.drawable.ic_volume_up_white_80dp),
                            resources.getResourceTypeName(R.drawable.ic_volume_up_white_80dp),
                            resources.getResourceEntryName(R.drawable.ic_volume_up_white_80dp))
                    uriList.add(Uri.parse(imageUri_string))
                } else {
                    val uri = babyPhoto.retrieveUri()
                    uri?.let { uriList.add(it) }
                }
            } else if (baseModel is BabyRecording) {
                // Recordings have no image of their own, so each one gets the ic_volume_up
                // drawable as its URI.
                val resources = activity.resources
                val imageUri_string = String.format("%s://%s/%s/%s",
                        ContentResolver.SCHEME_ANDROID_RESOURCE,
                        resources.getResourcePackageName(R.drawable.ic_volume_up),
                        resources.getResourceTypeName(R.drawable.ic_volume_up),
                        resources.getResourceEntryName(R.drawable.ic_volume_up))

                val drawable_uri = Uri.parse(imageUri_string)
                uriList.add(drawable_uri)

                // This string only goes to the log. It describes the white 80dp icon with an .xml
                // suffix, not the URI added above.
                val debugString = String.format("Uri for volume up icon: %s://%s/%s/%s.xml",
                        ContentResolver.SCHEME_ANDROID_RESOURCE,
                        resources.getResourcePackageName(R.drawable.ic_volume_up_white_80dp),
                        resources.getResourceTypeName(R.drawable.ic_volume_up_white_80dp),
                        resources.getResourceEntryName(R.drawable.ic_volume_up_white_80dp))
                Timber.d(debugString)
            }
        }
        return uriList
    }

    fun refreshMediaItems() {
        baby = SharedPresenter.tempBaby
        // Swaps in a new list instance, so a list obtained earlier through getMMediaItems keeps
        // its old contents.
        mMediaItems = ArrayList(mMediaItems.size + 1)
        val mediaMgr = MediaCouchMgr
        mMediaItems.addAll(mediaMgr.allBabyPhotos(baby))
        mMediaItems.addAll(mediaMgr.allBabyRecordings(baby))
        mMediaItems.sortWith(mediaComparator)
        mMediaItems.add(0, "add")
        mMediaItems.add(0, "empty")
    }

    /**
     * Builds the photo for CurrentBaby's id rather than for the baby field, and appends it at the
     * end of the list instead of at index 2. It then stores it through both MediaCouchMgr and
     * ModelMgr.
     */
    fun addMediaItem(context: Context, uri: Uri, photoType: PhotoType, fromCamera: Boolean) {
        val mediaItem = BabyPhoto(CurrentBaby.getInstance().id)
        mediaItem.uri = uri
        mediaItem.photoType = photoType.ordinal
        mediaItem.fromCamera = fromCamera
        mMediaItems.add(mediaItem)
        MediaCouchMgr.insertBabyPhoto(mediaItem, context)
        ModelMgr.save(mediaItem)
    }

    fun addMediaItem(context: Context, mediaItem: BabyPhoto) {
        // Index 2 is the first slot after the placeholders, which is where the newest item
        // belongs. It throws if the placeholders are absent.
        mMediaItems.add(2, mediaItem)
        MediaCouchMgr.insertBabyPhoto(mediaItem, context)
        ModelMgr.save(mediaItem)
    }

    fun removeMediaItem(context: Context, babyId: String, item: BaseModel) {
        // The list check only guards the in-memory removal and the cover-photo cleanup.
        // deleteModel below runs even when the item is not in the list.
        if (mMediaItems.contains(item)) {
            mMediaItems.remove(item)
            if (item is BabyPhoto) {
                val babyPhoto = item as BabyPhoto
                // A null photoType is treated as 1. Only a profile photo triggers cover-photo
                // deletion, and a failure there is only logged.
                val type = babyPhoto.photoType ?: 1
                if (type == PhotoType.Profile.ordinal
                        && !BirthPresenter.deleteCoverPhoto(context, babyId)) {
                    Timber.e("coverPhoto does not exist")
                }
            }
        }
        ModelMgr.deleteModel(item)
    }

    fun addRecording(context: Context, babyRecording: BabyRecording) {
        // Persists first and then inserts right after the placeholders, matching the newest-first
        // order.
        MediaCouchMgr.insertBabyRecording(babyRecording, context)
        ModelMgr.save(babyRecording)
        mMediaItems.add(2, babyRecording)
    }

    fun updateProfilePicture(babyPhoto: BabyPhoto) {
        // Demotes every listed profile photo to an ordinary photo and saves each one. Photos not
        // in mMediaItems are left untouched. If babyPhoto is already the listed profile photo, it
        // is demoted and saved, then promoted and saved again.
        for (item in mMediaItems) {
            if (item is BabyPhoto) {
                val mediaItem = item as BabyPhoto
                if (mediaItem.photoType == PhotoType.Profile.ordinal) {
                    mediaItem.photoType = PhotoType.Photo.ordinal
                    ModelMgr.save(mediaItem)
                }
            }
        }

        babyPhoto.photoType = PhotoType.Profile.ordinal
        ModelMgr.save(babyPhoto)
    }

    companion object {
        /**
         * Returns null when no document has this id or when its "type" is not one of the DocType
         * names listed. The matched class then tells ModelMgr.modelForId which model to build for
         * the same id.
         */
        fun mediaBaseEntityConverted(baseEntity: String): BaseModel? {
            val mgr: Document? = CouchLiteMgr.getInstance(StartApp.context).getDocument(baseEntity)
            if (mgr != null) {
                val theClassType = mgr.getProperty("type")
                val type: Class<out BaseModel> = when (theClassType) {
                    DocType.DOC_TYPE_BABY.name -> Baby::class.java
                    DocType.DOC_TYPE_DIARY_RECORD.name -> Diary::class.java
                    DocType.DOC_TYPE_DIAPER.name -> Diaper::class.java
                    DocType.DOC_TYPE_BATH_TIME.name -> BathTime::class.java
                    DocType.DOC_TYPE_PUMPING.name -> Pumping::class.java
                    DocType.DOC_TYPE_NURSING.name -> Nursing::class.java
                    DocType.DOC_TYPE_BOTTLE.name -> Bottle::class.java
                    DocType.DOC_TYPE_SOLIDS.name -> Solids::class.java
                    DocType.DOC_TYPE_VACCINE.name -> Vaccine::class.java
                    DocType.DOC_TYPE_DR_VISIT.name -> DrVisit::class.java
                    DocType.DOC_TYPE_ACTIVITY.name -> com.galbetra.babynursing.model.Activity::class.java
                    DocType.DOC_TYPE_SLEEPING.name -> Sleeping::class.java
                    DocType.DOC_TYPE_BABY_SIZE.name -> BabySize::class.java
                    DocType.DOC_TYPE_MEDICATION.name -> Medication::class.java
                    else -> return null
                }
                return ModelMgr.modelForId(baseEntity, type)
            }
            return null
        }
    }
}
