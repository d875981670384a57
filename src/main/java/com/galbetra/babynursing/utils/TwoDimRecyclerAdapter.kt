/*
 * Flattens a list of collapsible sections into adapter positions, where each section gives one
 * header row plus its data rows while expanded. getItemCount caches the flat count in mCount, and
 * getRowItem caches resolved header positions in sectionIndexes. resetSectionState clears both
 * caches, so it has to run after any change to expansion or membership and before the adapter is
 * notified. toggleSection marks rows to expand or collapse, and animateRowToggle later animates a
 * row's height from those marks; on collapse it flips the section's flag only after the section's
 * last row finishes. The adapter also binds photo, video and audio icons through one shared
 * MediaPlayer, and owns a HandlerThread that killMediaThread shuts down.
 */
package com.galbetra.babynursing.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.SnackMan
import com.galbetra.babynursing.shared.TableViewItem
import com.galbetra.babynursing.types.PhotoType
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import timber.log.Timber

/**
 * Subclasses supply the section list and the activity listener, and every position here is derived
 * from getList() on each call.
 */
abstract class TwoDimRecyclerAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>(),
    HeaderItemDecoration.StickyHeaderInterface, SwipeHelper.ItemTouchHelperAdapter,
    ImageOverlayView.OnItemSelectedListener, SnackMan.SnackbarListener {
    abstract fun getList(): ArrayList<TableViewSection>?
    abstract fun getActivityListener(): ActivityListener
    /**
     * Cached flat row count, where -1 means stale and makes getItemCount recompute it; only
     * resetSectionState sets it back to -1.
     */
    private var mCount = -1
    /**
     * Maps a flat position already resolved to a header onto that header's index in the list, so
     * getRowItem can count forward from it instead of from the top.
     */
    private var sectionIndexes = HashMap<Int, Int>()
    /**
     * Set when toggleSection expands a section, and cleared once the delayed scroll after an
     * expand animation has been issued.
     */
    protected var willSmoothScroll = false
    protected var currentFloatingHeader: RecyclerView.ViewHolder? = null
    /**
     * Together with loadedRecording, records whether the player holds a prepared source and which
     * recording it belongs to.
     */
    private var hasAudioStarted = false
    private var loadedRecording: BabyRecording? = null
    /**
     * Index of the first GeneralTracking row inside the section being expanded, used as the scroll
     * amount.
     */
    protected var smoothScrollIndex = 0
        private set
    /**
     * Assigned only when toggleSection collapses a section, so reading it before any collapse
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var collapsingTableSection: TableViewSection
    var animateCounter = 0
    private val mMediaPlayer = MediaPlayer()
    private var mediaHandlerThread = HandlerThread("media_thread", Thread.NORM_PRIORITY)
    protected var mediaHandler: Handler
        private set
    val singleHourFormat: SimpleDateFormat = DateUtility.getSingleHourTimeFormat()

    /**
     * Ordinals of these values serve as view types, which isItemSwipeable compares against
     * getItemViewType.
     */
    enum class TrackingItemTypes {
        SummarySection, DailySection, Tracking, EmptySlot
    }

    /**
     * Linear search that returns the first section whose data contains the model, and falls back
     * to the section most recently marked for collapse.
     */
    fun findTableSectionForCollapsingModel(collapsingModel: TableViewItem): TableViewSection {
        val list = getList()
        if (list != null) {
            for (section in list) {
                if (section.sectionData.contains(collapsingModel)) {
                    return section
                }
            }
        }
        return collapsingTableSection
    }

    /**
     * The thread is started before its looper is read, because HandlerThread.getLooper returns
     * null for a thread that is not alive.
     */
    init {
        mediaHandlerThread.start()
        mediaHandler = Handler(mediaHandlerThread.looper)
        SnackMan.setSnackListener(this)
    }

    override fun getItem(position: Int): Any {
        return getRowItem(position)
    }

    /**
     * Counts one row per section header plus the rows of sections whose expanded flag is true; for
     * example, three sections with 4, 2 and 5 rows and only the second expanded give 3 + 2 = 5.
     */
    override fun getItemCount(): Int {
        var size: Int
        if (mCount != -1) {
            return mCount
        }
        // A null list returns 0 without caching, so the count is recomputed once a list appears.
        if (getList() == null) {
            return 0
        }
        val sections = getList() ?: ArrayList()
        size = sections.size
        for (section in sections) {
            if (section.expanded == true) {
                size += section.sectionData.size
            }
        }
        mCount = size
        return size
    }

    /**
     * Reads the expand or collapse mark that toggleSection left on the model and clears it at
     * once, so a rebind of the same row does not start the animation again. The expand branch
     * grows the height with the animation fraction from 0 to 1; for example, 0.5 with a
     * minimumHeight of 80 gives 40.
     */
    protected fun animateRowToggle(view: View, model: TableViewItem, collapsingTableSection: TableViewSection, position: Int) {
        val animator: ViewPropertyAnimator
        if (model.willExpand()) {
            model.setExpand(false)
            animator = view.animate().setUpdateListener { valueAnimator: ValueAnimator ->
                val params = view.layoutParams
                var value = valueAnimator.animatedValue as Float
                params.height = (value * view.minimumHeight).toInt()
                view.requestLayout()
            }
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}
                    override fun onAnimationEnd(animator: Animator) {
                        // The view's ViewPropertyAnimator is reused, so the update listener is
                        // removed to stop later animations on this view from resizing it, and the
                        // height is pinned to its full value.
                        view.animate().setUpdateListener(null)
                        view.layoutParams.height = view.minimumHeight
                        if (willSmoothScroll) {
                            // The scroll runs 50 ms later, and only while the activity is not
                            // finishing and is at least STARTED.
                            view.postDelayed({
                                val activityListener = getActivityListener()
                                val activity = activityListener as? AppCompatActivity
                                if (activity != null) {
                                    if (!activity.isFinishing &&
                                        activity.lifecycle.currentState.isAtLeast(
                                            Lifecycle.State.STARTED
                                        )
                                    ) {
                                        // The flag is checked again because an earlier posted
                                        // runnable may already have scrolled and cleared it.
                                        if (willSmoothScroll) {
                                            // Scrolls by at least 2: a smoothScrollIndex of 0
                                            // gives 2, and 5 gives 5.
                                            val amt = if (smoothScrollIndex >= 2) smoothScrollIndex else 2
                                            getActivityListener().smoothScrollYBy(amt)
                                            willSmoothScroll = false
                                        }
                                    }
                                }
                            }, 50)
                        }
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
                .setInterpolator(DecelerateInterpolator())
                .setDuration(350)
        } else if (model.willCollapse()) {
            // Shrinks the height by the inverse fraction; for example, 0.25 with a minimumHeight
            // of 80 gives 60.
            model.setCollapse(false)
            animator = view.animate()
                .setUpdateListener { valueAnimator: ValueAnimator ->
                    val params = view.layoutParams
                    val valueF = valueAnimator.animatedValue as Float
                    val value = valueF
                    params.height = ((1 - value) * view.minimumHeight).toInt()
                    view.requestLayout()
                }.setInterpolator(DecelerateInterpolator()).setListener(null)
                .setDuration(350)
            // Only the last row of the collapsing section gets an end listener, so the section
            // flag flips and the caches reset once, after the final row has shrunk.
            if (model == collapsingTableSection.sectionData[collapsingTableSection.sectionData.size - 1]) {
                animator.setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // The layout manager is flagged for the length of the collapse animation
                        // when it is a CenteredLinearLayoutManager.
                        val lm = getActivityListener().getRecyclerView().layoutManager
                        if (lm is CenteredLinearLayoutManager) {
                            lm.isAnimating = true
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        val activityListener = getActivityListener()
                        val activity = activityListener as? AppCompatActivity
                        if (activity != null) {
                            if (!activity.isFinishing &&
                                activity.lifecycle.currentState.isAtLeast(
                                    Lifecycle.State.STARTED
                                )
                            ) {
                                val lm = getActivityListener().getRecyclerView().layoutManager
                                if (lm is CenteredLinearLayoutManager) {
                                    lm.isAnimating = false
                                }
                                // The section stays expanded for counting until here, so its rows
                                // keep their positions while they animate shut.
                                collapsingTableSection.expanded = false
                                resetSectionState()
                                // The notify is posted to the RecyclerView so it runs after the
                                // current animation callback.
                                getActivityListener().getRecyclerView().post { notifyDataSetChanged() }
                            }
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
            }
        } else {
            // A row with neither mark set is left as it is.
            return
        }
        animator.start()
    }

    /**
     * Only daily section headers and tracking rows can be swiped.
     */
    override fun isItemSwipeable(position: Int): Boolean {
        val type = getItemViewType(position)
        return type == TrackingItemTypes.DailySection.ordinal || type == TrackingItemTypes.Tracking.ordinal
    }

    // Maps a flat adapter position to a section header or a row inside an expanded section,
    // starting from the nearest cached header position below it.
    protected fun getRowItem(position: Int): Any {
        val list = getList()!!
        var sectionIndex = 0
        var dataIndex = 0
        var index = position
        // Takes the largest cached header position strictly below the target. For example, with
        // the cache {0→0, 5→1}, position 7 starts at section 1 with index 2; if section 1 is
        // expanded, the loop lands on its row 1.
        val tableSectionIndex = sectionIndexes.keys.sortedDescending()
        for (key in tableSectionIndex) {
            if (key < position) {
                sectionIndex = sectionIndexes[key]!!
                index = position - key
                break
            }
        }
        while (sectionIndex < list.size) {
            val section = list[sectionIndex]
            // An index that has counted down to 0 means the position is this section's header.
            if (index <= 0) {
                dataIndex = -1
                break
            }
            index--
            if (section.expanded != false) {
                if (index < section.sectionData.size) {
                    dataIndex = index
                    break
                } else {
                    index -= section.sectionData.size
                }
            }
            sectionIndex++
            dataIndex = -1
        }
        return try {
            if (dataIndex == -1) {
                // Header hits are cached so that later lookups below them can start from this
                // position.
                sectionIndexes[position] = sectionIndex
                list[sectionIndex]
            } else {
                list[sectionIndex].sectionData[dataIndex]
            }
        } catch (e: Exception) {
            Timber.e(e.message)
            list[0]
        }
    }

    /**
     * quitSafely lets messages that are already due finish and drops later ones, and the player is
     * released, so audio playback cannot be used after this call.
     */
    fun killMediaThread() {
        mediaHandlerThread.quitSafely()
        mediaHandler.removeCallbacksAndMessages(null)
        mMediaPlayer.release()
    }

    protected fun toggleSectionExpansion(section: TableViewSection, position: Int) = toggleSection(section, position)
    protected fun getItemAt(position: Int) = getRowItem(position)
    /** The current adapter position of [item] itself, or null once it is no longer listed. */
    protected fun positionOf(item: Any) = (0 until itemCount).firstOrNull { getRowItem(it) === item }

    /**
     * On expand, every row is marked and the caches are reset at once so the new rows are counted.
     * On collapse, the rows are only marked and the section stays expanded until animateRowToggle
     * finishes the last row.
     */
    protected fun toggleSection(dailyTableSection: TableViewSection, position: Int) {
        var expandModel: GeneralTracking? = null
        if (dailyTableSection.expanded == false) {
            dailyTableSection.expanded = true
            willSmoothScroll = true
            for (o in dailyTableSection.sectionData) {
                val item = o as? TableViewItem
                item?.setExpand(true)
                if (expandModel == null && o is GeneralTracking) {
                    expandModel = o
                }
            }
            if (expandModel != null) {
                smoothScrollIndex = dailyTableSection.sectionData.indexOf(expandModel)
            }
            resetSectionState()
        } else {
            for (o in dailyTableSection.sectionData) {
                val item = o as? TableViewItem
                item?.setCollapse(true)
            }
            collapsingTableSection = dailyTableSection
        }
        notifyDataSetChanged()
    }

    protected fun onBindViewHolderForPhoto(photoImageView: ImageView, babyPhoto: BabyPhoto) {
        photoImageView.visibility = View.VISIBLE
        // The full uri is preferred over the thumbnail, loaded at 70×70 and center-cropped; a
        // click opens the viewer with this adapter as its item listener.
        Picasso.with(photoImageView.context).load(babyPhoto.uri ?: babyPhoto.thumbnailUri)
            .resize(70, 70).centerCrop().into(photoImageView)
        photoImageView.setOnClickListener {
            val context = photoImageView.context
            SharedPresenter.displayImageWith(context, this@TwoDimRecyclerAdapter, babyPhoto)
        }
    }

    protected fun onBindViewHolderForRecording(audioImageView: ImageView, babyRecording: BabyRecording) {
        audioImageView.visibility = View.VISIBLE
        audioImageView.setOnClickListener {
            // One player serves every row, so the completion listener is replaced on each click to
            // reset whichever icon was tapped last.
            mMediaPlayer.setOnCompletionListener {
                audioImageView.setImageDrawable(
                    audioImageView.context.getDrawable(R.drawable.btn_circle_play)
                )
                audioImageView.requestLayout()
            }
            // While the player is playing, a tap on any recording's icon pauses it.
            if (!mMediaPlayer.isPlaying) {
                // The data source is loaded on the first play and whenever a different recording
                // is tapped. Later plays of the same recording resume what the player holds.
                if (!hasAudioStarted || loadedRecording?.id != babyRecording.id) {
                    val uri = SharedPresenter.retrieveAudioData(babyRecording)
                    if (uri != null) {
                        mMediaPlayer.reset()
                        mMediaPlayer.setDataSource(audioImageView.context, uri)
                        mMediaPlayer.prepare()
                    } else {
                        // With no audio uri, the click does nothing and the player state is
                        // unchanged.
                        return@setOnClickListener
                    }
                    hasAudioStarted = true
                    loadedRecording = babyRecording
                }
                audioImageView.setImageDrawable(
                    audioImageView.context.getDrawable(R.drawable.btn_circle_stop)
                )
                audioImageView.requestLayout()
                mMediaPlayer.start()
            } else {
                mMediaPlayer.pause()
                audioImageView.setImageDrawable(
                    audioImageView.context.getDrawable(R.drawable.btn_circle_play)
                )
                audioImageView.requestLayout()
            }
            Timber.d("audio clicked")
        }
    }

    protected fun onBindViewHolderForVideo(videoImageView: ImageView, babyPhoto: BabyPhoto) {
        videoImageView.visibility = View.VISIBLE
        // The thumbnail is preferred over the full uri, and the click casts the context to
        // AppCompatActivity, so any other context throws.
        Picasso.with(videoImageView.context).load(babyPhoto.thumbnailUri ?: babyPhoto.uri)
            .resize(70, 70).centerCrop().into(videoImageView)
        videoImageView.setOnClickListener {
            val context = videoImageView.context
            SharedPresenter.displayVideoWith((context as AppCompatActivity), babyPhoto)
        }
    }

    override fun onItemSelectedPlayVideo(position: Int) {}
    /**
     * On API 29 and later, media is saved through MediaMgr by path; on older versions, videos go
     * through MediaMgr by uri and id, and photos through MediaStore.insertImage. Any exception,
     * including a null uri or path hitting !!, shows the failure toast.
     */
    override fun onItemSelectedAddToGallery(baseModel: BaseModel) {
        val activity = getActivityListener() as Context
        val babyPhoto = baseModel as? BabyPhoto

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (babyPhoto != null && babyPhoto.photoType == PhotoType.Video.ordinal) {
                    MediaMgr.saveVideoToDeviceQ(activity.contentResolver, babyPhoto.uri!!.path!!)
                } else {
                    MediaMgr.savePhotoToDeviceQ(activity.contentResolver, babyPhoto?.retrieveUri()?.path!!)
                }
            } else {
                if (babyPhoto != null && babyPhoto.photoType == PhotoType.Video.ordinal) {
                    MediaMgr.saveVideoFromUri(activity, babyPhoto.uri, babyPhoto.id)
                } else {
                    MediaStore.Images.Media.insertImage(activity.contentResolver, babyPhoto?.retrieveUri()?.path, "", "")
                }
            }
            Toast.makeText(activity, activity.getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onItemSelectedDelete(baseModel: BaseModel) {
        // The model is deleted through ModelMgr, and then every row is redrawn.
        ModelMgr.deleteModel(baseModel)
        notifyDataSetChanged()
        Timber.d("deleted image")
    }

    override fun onItemSelectedSetOrSaveMedia(baseModel: BaseModel) {
        val builder = AlertDialog.Builder((getActivityListener() as Context))
        builder.setTitle(R.string.open_menu_from_map_title)
        val animals = arrayOf<CharSequence>("Save to Library")
        // The dialog lists a single choice, and only index 0 saves the model to the gallery.
        builder.setItems(animals) { dialogInterface: DialogInterface?, position: Int ->
            if (position == 0) {
                onItemSelectedAddToGallery(baseModel)
            }
        }
        builder.show()
    }

    override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {}
    /**
     * Must run before notifying after any change to section membership or expansion, since
     * getItemCount and getRowItem both serve results from these caches.
     */
    protected fun resetSectionState() {
        mCount = -1
        animateCounter = 0
        sectionIndexes = HashMap()
    }

    /**
     * A GeneralTracking item is removed from every section holding it, and a TableViewSection is
     * removed from the list itself. Other types are left alone, and the same list is returned
     * after being changed in place.
     */
    protected fun removeItemFromSections(sections: ArrayList<TableViewSection>?, item: Any): ArrayList<TableViewSection>? {
        if (sections != null) {
            if (item is GeneralTracking) {
                for (s in sections) {
                    s.sectionData.remove(item)
                }
            }
            if (item is TableViewSection) {
                sections.remove(item)
            }
        }
        return sections
    }
}
