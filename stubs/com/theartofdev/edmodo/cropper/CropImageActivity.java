// Stand-in for the Android Image Cropper's CropImageActivity: shows the picture with Crop and
// Cancel. Crop cuts the initial window (clamped to the picture) to the asked aspect ratio around its
// centre, saves it as a JPEG in the cache dir and returns both uris; Cancel returns nothing.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private Uri source;
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        CropImageView image = new CropImageView(this);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        image.setImageBitmap(picture);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    /**
     * Unlike the library's activity, the user cannot drag or resize the crop window here; the
     * result is always the clamped initial window trimmed to the ratio.
     */
    private void crop() {
        Bitmap bitmap = picture;
        if (bitmap == null) {
            Toast.makeText(this, "The picture could not be read", Toast.LENGTH_LONG).show();
            // The library reports a failed load or save with its own error result code and an
            // exception; this stub returns RESULT_CANCELED with no data, so getActivityResult
            // gives null.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent in = getIntent();
        Rect window = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect asked = in.getParcelableExtra(CropImage.EXTRA_WINDOW);
        if (asked != null && !window.intersect(asked)) window.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
            int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            int w = window.width(), h = window.height();
            if ((long) w * ay > (long) h * ax) w = (int) ((long) h * ax / ay); else h = (int) ((long) w * ay / ax);
            int left = window.centerX() - w / 2, top = window.centerY() - h / 2;
            window.set(left, top, left + Math.max(w, 1), top + Math.max(h, 1));
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Exception e) {
            Toast.makeText(this, "The cropped picture could not be saved", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(CropImage.EXTRA_SOURCE, source)
                .putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        finish();
    }
}
