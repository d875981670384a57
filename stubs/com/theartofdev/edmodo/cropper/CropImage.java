// Stand-in for the Android Image Cropper's CropImage: builds the crop request, starts
// CropImageActivity with it, and reads the result that activity returns.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_FIX_ASPECT = "CROP_IMAGE_EXTRA_FIX_ASPECT";
    static final String EXTRA_WINDOW = "CROP_IMAGE_EXTRA_WINDOW";
    static final String EXTRA_OVAL = "CROP_IMAGE_EXTRA_OVAL";

    private CropImage() {}

    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    /** The result CropImageActivity returned, or null when the intent carries none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_RESULT)) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_SOURCE), (Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int aspectX = 1;
        private int aspectY = 1;
        private boolean fixAspectRatio;
        private Rect initialWindow;
        private CropImageView.CropShape shape = CropImageView.CropShape.RECTANGLE;

        ActivityBuilder(Uri source) { this.source = source; }

        /** No rotate control exists in this cropper. */
        public ActivityBuilder setAllowRotation(boolean allow) { return this; }

        /** No flip control exists in this cropper. */
        public ActivityBuilder setAllowFlipping(boolean allow) { return this; }

        public ActivityBuilder setFixAspectRatio(boolean fix) { this.fixAspectRatio = fix; return this; }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
            this.aspectX = aspectRatioX;
            this.aspectY = aspectRatioY;
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setInitialCropWindowRectangle(Rect rect) { this.initialWindow = rect; return this; }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) { this.shape = cropShape; return this; }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_FIX_ASPECT, fixAspectRatio)
                    .putExtra(EXTRA_OVAL, shape == CropImageView.CropShape.OVAL);
            if (initialWindow != null) intent.putExtra(EXTRA_WINDOW, initialWindow);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Carries only the source and cropped uris, unlike the library's result, which also reports an
     * error, the crop rectangle and the rotation.
     */
    public static final class ActivityResult {
        private final Uri originalUri;
        private final Uri uri;

        ActivityResult(Uri originalUri, Uri uri) {
            this.originalUri = originalUri;
            this.uri = uri;
        }

        public Uri getOriginalUri() { return originalUri; }

        public Uri getUri() { return uri; }
    }
}
