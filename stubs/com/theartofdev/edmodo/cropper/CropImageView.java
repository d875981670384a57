// Stand-in for the Android Image Cropper's CropImageView: shows the picture being cropped; the crop
// window's shape is one of CropShape.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.widget.ImageView;

/**
 * Unlike the library's view, this draws no crop window.
 */
public class CropImageView extends ImageView {
    public enum CropShape { RECTANGLE, OVAL }

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }
}
