// Stand-in for StfalconImageViewer: a full-screen dialog showing one image of the list at a time
// under the caller's overlay view; a tap on the image's left or right half steps back or forward.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StfalconImageViewer<T> {
    private final Builder<T> builder;
    private final Dialog dialog;
    private final ImageView imageView;
    private int position;

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(builder.context);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(builder.padding[0], builder.padding[1], builder.padding[2], builder.padding[3]);
        imageView = new ImageView(builder.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Every touch is consumed and only ACTION_UP acts, so there is no swipe paging,
        // swipe-to-dismiss or pinch zoom as in the library.
        imageView.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                setCurrentPosition(position + (e.getX() < v.getWidth() / 2f ? -1 : 1));
                v.performClick();
            }
            return true;
        });
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.overlayView != null) {
            if (builder.overlayView.getParent() instanceof ViewGroup) ((ViewGroup) builder.overlayView.getParent()).removeView(builder.overlayView);
            root.addView(builder.overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dialog.setContentView(root);
    }

    public int currentPosition() { return position; }

    /** Shows the image at the given index; indexes outside the list are ignored. */
    public void setCurrentPosition(int index) {
        if (index < 0 || index >= builder.images.size()) return;
        position = index;
        builder.loader.loadImage(imageView, builder.images.get(index));
        if (builder.changeListener != null) builder.changeListener.onImageChange(index);
    }

    public void dismiss() { dialog.dismiss(); }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private final int[] padding = new int[4];
        private View overlayView;
        private OnImageChangeListener changeListener;
        private int startPosition;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = new ArrayList<>(images);
            this.loader = imageLoader;
        }

        public Builder(Context context, T[] images, ImageLoader<T> imageLoader) {
            this(context, Arrays.asList(images), imageLoader);
        }

        public Builder<T> withContainerPaddingPixels(int start, int top, int end, int bottom) {
            padding[0] = start; padding[1] = top; padding[2] = end; padding[3] = bottom;
            return this;
        }

        public Builder<T> withOverlayView(View view) { this.overlayView = view; return this; }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) { this.changeListener = listener; return this; }

        public Builder<T> withStartPosition(int position) { this.startPosition = position; return this; }

        /** Opens the viewer at the start position (the first image if that is out of range). */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.setCurrentPosition(startPosition >= 0 && startPosition < images.size() ? startPosition : 0);
            viewer.dialog.show();
            return viewer;
        }
    }
}
