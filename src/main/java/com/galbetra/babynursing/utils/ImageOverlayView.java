/*
 * Provides the controls drawn over a full-screen StfalconImageViewer of baby photos, videos and
 * recordings: a caption, an "n of m" counter, a play/stop icon, and buttons to close, set or save,
 * and delete. The host must hand in the model list, activity, listener and viewer; setImageViewer
 * immediately calls onImageChange, so the list must be set before it. onImageChange picks the
 * caption and button states from the current model's type and photo type. Play taps on photos go
 * to the host, while recordings play and pause in this view's own MediaPlayer. When the viewer's
 * ViewPager is found, play icon visibility changes wait until a swipe settles.
 */
package com.galbetra.babynursing.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.galbetra.babynursing.R;
import com.galbetra.babynursing.diary.DiaryPresenter;
import com.galbetra.babynursing.main.PhotoGalleryFragmentPresenter;
import com.galbetra.babynursing.model.Baby;
import com.galbetra.babynursing.model.BabyPhoto;
import com.galbetra.babynursing.model.BabyRecording;
import com.galbetra.babynursing.model.BaseModel;
import com.galbetra.babynursing.model.CurrentBaby;
import com.galbetra.babynursing.model.GeneralTracking;
import com.galbetra.babynursing.types.PhotoType;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;

import java.util.ArrayList;
import java.util.Date;

import timber.log.Timber;

/**
 * Registered with the viewer as its image change listener, so onImageChange receives the index of
 * each newly shown page.
 */
public class ImageOverlayView extends RelativeLayout implements OnImageChangeListener {

    /**
     * Callbacks through which the overlay hands user actions to the host, which does the actual
     * saving, playing and deleting.
     */
    public interface OnItemSelectedListener {
        void onItemSelectedSetOrSaveMedia(BaseModel baseModel);

        /**
         * Receives the list position rather than the model, unlike the other callbacks.
         */
        void onItemSelectedPlayVideo(int index);

        void onItemSelectedAddToGallery(BaseModel baseModel);

        void onItemSelectedDelete(BaseModel baseModel);
    }

    /**
     * Position of the shown item in mBaseModelList; written by onImageChange and setIndexOfPhoto
     * and read by play taps.
     */
    private int mIndex;
    /**
     * Model that set/save and delete act on; kept in step with mIndex by onImageChange and
     * setIndexOfPhoto, or set directly through setBaseEntity.
     */
    private BaseModel mBaseModel;
    /**
     * Set only in setImageViewer; when non-null, setPlayIconVisibility defers its change instead
     * of applying it at once.
     */
    private ViewPager pager;
    /**
     * Indexed by onImageChange without a null check, so it must be set before the viewer starts
     * reporting pages.
     */
    private ArrayList<BaseModel> mBaseModelList;
    private ImageButton mExitPhotosButton, mSetOrSavePhotoButton, mDeletePhotoButton;
    private ImageView mPlayIconImageView;
    private TextView mIndexOfPhotosTextView, mDateOfPhotoTextView;
    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Stays null until setImageViewer; the close button and the delete confirmation both dismiss
     * it.
     */
    private StfalconImageViewer<Uri> mImageViewer = null;
    /**
     * Supplies drawables and the MediaPlayer data source, so it must be set before a recording is
     * played or finishes.
     */
    private AppCompatActivity activity;
    /**
     * One player per overlay, reused for every recording by resetting it before each new playback.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private float screenWidth = 0;
    private float originalX = -1;
    /**
     * Pending play icon visibility, applied by the pager listener once scrolling goes idle.
     */
    private boolean isPlayIconVisible = false;

    /**
     * Each constructor runs init, so the child views and click handlers exist however the view is
     * created.
     */
    public ImageOverlayView(Context context) {
        super(context);
        init(context);
    }

    public ImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Captions recent photos by relative day and older ones by full date, e.g. a photo taken today
     * becomes "Today, " plus the hour format and one from yesterday "Yesterday, " plus the hour
     * format.
     */
    private String getDateString(BabyPhoto photo) {
        Date createdDate = photo.getCreatedTS();
        String date = "";
        if (DateUtility.Companion.isToday(createdDate)) {
            date = String.format("Today, %s", DateUtility.Companion.getSingleHourTimeFormat().format(createdDate));
        } else if (DateUtility.Companion.isYesterday(createdDate)) {
            date = String.format("Yesterday, %s", DateUtility.Companion.getSingleHourTimeFormat().format(createdDate));
        } else {
            date = DateUtility.Companion.getPrettyDateFormat().format(createdDate);
        }
        return date;
    }

    public ImageView getPlayIcon() { return mPlayIconImageView; }

    /**
     * Inflates the overlay layout into this view, then looks up each child and attaches its click
     * handling; every handler reads fields that the setters fill later.
     */
    public void init(Context context) {
        // Start by inflating the overlay layout
        View view = inflate(getContext(), R.layout.view_image_overlay, this);


        {

            mDateOfPhotoTextView = view.findViewById(R.id.date_of_photo_text_view);
            mIndexOfPhotosTextView = view.findViewById(R.id.index_of_photos_text_view);
            mPlayIconImageView = view.findViewById(R.id.play_icon_image_view);
            // Returns the icon to play when a recording ends, so the next tap starts it again.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayIconImageView.setImageDrawable(activity.getDrawable(R.drawable.btn_circle_play));
                }
            });
            // The index is checked against the list size before lookup; photos and recordings are
            // handled differently below.
            mPlayIconImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIndex < mBaseModelList.size()) {
                        BaseModel model = mBaseModelList.get(mIndex);
                        if (model != null) {
                            if (model instanceof BabyPhoto) {
                                BabyPhoto photo = (BabyPhoto) model;
                                // Video playback for photos is left to the host, which receives
                                // the list position.
                                mOnItemSelectedListener.onItemSelectedPlayVideo(mIndex);
                            } else if (model instanceof BabyRecording) {
                                BabyRecording mediaRecord = (BabyRecording) model;
                                // A paused player is not playing either, so a tap after pausing
                                // resets and reloads the recording and starts it again from the
                                // beginning rather than resuming.
                                if (!mMediaPlayer.isPlaying()) {
                                    mMediaPlayer.reset();
                                    try {
                                        Uri uri = mediaRecord.getUri();
                                        // With a null URI no source is loaded; any exception from
                                        // loading is only printed, and the icon change and start
                                        // below still run.
                                        if (uri != null) {
                                            mMediaPlayer.setDataSource(activity, uri);
                                            mMediaPlayer.prepare();
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Timber.d("settings icon to stop");
                                    // While playing, the icon shows stop so the next tap reaches
                                    // the pause branch.
                                    mPlayIconImageView.setImageDrawable(activity.getDrawable(R.drawable.btn_circle_stop));
                                    mPlayIconImageView.requestLayout();
                                    mMediaPlayer.start();
                                } else {
                                    // Tapping during playback pauses and shows play again.
                                    mMediaPlayer.pause();
                                    mPlayIconImageView.setImageDrawable(activity.getDrawable(R.drawable.btn_circle_play));
                                    mPlayIconImageView.requestLayout();
                                }
                            }
                        }
                    }
                }
            });
        }

        {
            // Closing dismisses the viewer, so setImageViewer must have been called first.
            mExitPhotosButton = view.findViewById(R.id.exit_photos_button);
            mExitPhotosButton.setImageResource(R.drawable.ic_close_white_24dp);
            mExitPhotosButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImageViewer.dismiss();
                }
            });
        }

        {
            mSetOrSavePhotoButton = view.findViewById(R.id.set_or_save_photo_button);
            mSetOrSavePhotoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the current model; for recordings the button is made unclickable in
                    // onImageChange, so this is reached only for photos.
                    mOnItemSelectedListener.onItemSelectedSetOrSaveMedia(mBaseModel);
                }
            });
        }

        {
            mDeletePhotoButton = view.findViewById(R.id.delete_photo_button);
            mDeletePhotoButton.setImageResource(R.drawable.ic_delete_white_24dp);
            mDeletePhotoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Deletion goes through a confirmation dialog; only the positive button
                    // reaches the listener.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle("Deleting");
                    builder.setMessage("Are you sure?");

                    builder.setPositiveButton("Delete",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The listener is told first, then the viewer is closed so the
                                    // deleted item is no longer shown.
                                    mOnItemSelectedListener.onItemSelectedDelete(mBaseModel);
                                    mImageViewer.dismiss();
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog deleteConfirmationDialog = builder.create();

                    // The dialog buttons can be fetched only after show, so their text colors are
                    // set afterward: black for cancel, light red for delete.
                    deleteConfirmationDialog.show();
                    deleteConfirmationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
                    deleteConfirmationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_light));

                }
            });
        }
	}

    /**
     * Records the index and model, then fills the caption, play icon and set/save state from the
     * model's type; other model types only update the index and model.
     */
    @Override
    public void onImageChange(int index) {
        mIndex = index;

        BaseModel entity = mBaseModelList.get(index);
        mBaseModel = entity;


        if (entity instanceof BabyPhoto) {
            BabyPhoto photo = (BabyPhoto)entity;
            Number photoType = photo.getPhotoType();
            ArrayList<String> photoEntityJsonList = photo.getPhotoBaseEntity();

            // A caption is built only when the photo carries at least one attached entity JSON
            // string; just the first one is parsed.
            if (photoEntityJsonList.size() > 0) {
                if (photoType != null) {
                    // The stored number is compared with the enum's ordinal, so the stored values
                    // depend on the PhotoType declaration order.
                    boolean isProfile = photoType.intValue() == PhotoType.Profile.ordinal();

                    String jsonString = photoEntityJsonList.get(0);
                    BaseModel entity1 = PhotoGalleryFragmentPresenter.Companion.mediaBaseEntityConverted(jsonString);

                    GeneralTracking gt = null;

                    if (entity1 instanceof GeneralTracking) {
                        gt = (GeneralTracking) entity1;
                    }

                    String date = "";

                    // Profile photos take priority, then Baby entities, then tracking entries; if
                    // none matches, setDateOfPhoto is not called and the previous item's caption
                    // stays on screen.
                    if (isProfile) {
                        date = String.format("%s: %s!", DateUtility.Companion.getPrettyDateFormat().format(CurrentBaby.Companion.getInstance().getBirthday()), CurrentBaby.Companion.getInstance().getName());
                        setDateOfPhoto(date);
                    } else if (entity1 instanceof Baby) {
                        date = getDateString(photo);
                        setDateOfPhoto(date);
                    } else if (gt != null) {
                        // Tracking captions join the entry's start time and its diary text with a
                        // colon.
                        date = String.format("%s:%s", DateUtility.Companion.getSingleHourTimeFormat().format(gt.getStartTime()), DiaryPresenter.Companion.getDiaryString(gt));
                        setDateOfPhoto(date);
                    }
                } else {
                    Timber.e("photo type is null");
                }
            }

            // Among photos, only those typed as video show the play icon.
            if(photoType != null && photoType.intValue() == PhotoType.Video.ordinal()) {
                setPlayIconVisibility(true);
            } else {
                setPlayIconVisibility(false);
            }

            setSetOrSaveButtonClickable(true);

        } else if (entity instanceof BabyRecording) {
            BabyRecording rec = (BabyRecording)entity;
            String photoJsonString = rec.getRecordingsBaseEntity();
            String date = "";
            // Recordings with an attached entity JSON are captioned from a tracking entry; without
            // one they fall back to the current baby's birthday and name, as profile photos are.
            if (photoJsonString != null) {
                entity = PhotoGalleryFragmentPresenter.Companion.mediaBaseEntityConverted(photoJsonString);
                if (entity instanceof GeneralTracking) {
                    GeneralTracking generalTracking = (GeneralTracking) entity;
                    date += String.format("%s:%s", DateUtility.Companion.getSingleHourTimeFormat().format(generalTracking.getStartTime()), DiaryPresenter.Companion.getDiaryString(generalTracking));
                    setDateOfPhoto(date);
                }
            } else {
                date = String.format("%s: %s!", DateUtility.Companion.getPrettyDateFormat().format(CurrentBaby.Companion.getInstance().getBirthday()), CurrentBaby.Companion.getInstance().getName());
                setDateOfPhoto(date);
            }

            // Every recording shows the play icon and greys out set/save.
            setPlayIconVisibility(true);
            setSetOrSaveButtonClickable(false);
        }
    }

    public BaseModel returnBaseEntity() {return mBaseModel;}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any playing recording and frees its media; the next tap prepares it again.
        mMediaPlayer.reset();
        // The icon is also reset to play, matching the reset player if the overlay is attached
        // again.
        mPlayIconImageView.setImageResource(R.drawable.btn_circle_play);
    }

    public void setActivity(AppCompatActivity activity) {this.activity = activity;}

    public void setBaseEntity(BaseModel baseEntity) { mBaseModel = baseEntity; }

    public void setBaseModelList(ArrayList<BaseModel> modelList) { mBaseModelList = modelList;}

    public void setDateOfPhoto(String date) {
        mDateOfPhotoTextView.setText(date);
    }

    /**
     * Stores the viewer, then searches the root view for the viewer's pager, which is found only
     * once this overlay is attached to the same hierarchy.
     */
    public void setImageViewer(StfalconImageViewer<Uri> imageViewer) {

        mImageViewer = imageViewer;
        try {

            pager = getRootView().findViewById(R.id.imagesPager);
            if (pager == null) {
                Timber.d("pager is null");
            } else {
                Timber.d("pager is not null %s", pager.getClass().getSimpleName());
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Apply the pending play icon visibility once the swipe has settled
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            mPlayIconImageView.setVisibility((isPlayIconVisible) ? VISIBLE : INVISIBLE);
                        }
                    }
                });
            }
            // Brings the overlay in line with the viewer's current item; any exception here,
            // including one from an unset model list, is only printed.
            onImageChange(mImageViewer.currentPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The counter is 1-based: index 2 with 5 items shows "3 of 5". The model is updated only when
     * the list is set and the index is in range, and the caption is left as it is.
     */
    public void setIndexOfPhoto(int index, int photoSize) {

        mIndex = index;
        mIndexOfPhotosTextView.setText(index + 1 + " of " + photoSize);

        if (mBaseModelList != null && index < mBaseModelList.size()) {
            BaseModel model = mBaseModelList.get(index);
            mBaseModel = model;
        }
    }

    public void setIndexVisibility(boolean isVisible) {
        mIndexOfPhotosTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * With a pager, the value only takes effect at the pager's next idle scroll state; without one
     * it is applied immediately.
     */
    public void setPlayIconVisibility(boolean visible) {

        if (pager != null) {
            isPlayIconVisible = visible;
        } else {
            mPlayIconImageView.setVisibility((visible) ? VISIBLE : INVISIBLE);
        }


    }

    /**
     * Tints the button white when clickable and dark gray when not, so its look matches whether
     * taps are accepted.
     */
    public void setSetOrSaveButtonClickable(boolean isClickable) {
        mSetOrSavePhotoButton.setClickable(isClickable);
        mSetOrSavePhotoButton.setColorFilter(ContextCompat.getColor(getContext(), isClickable ? R.color.white : R.color.darkGray));
    }
}
