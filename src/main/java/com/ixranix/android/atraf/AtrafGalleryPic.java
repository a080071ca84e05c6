package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One picture page of AtrafGallery, the root of R.layout.atrafgallerypic: a picture with an
 * optional caption. Its content moves with scrollX, and horizontal drags go to the swipe listener.
 * The children are looked up in onFinishInflate, so LoadImage and setTitle need inflation to have
 * finished.
 */
public class AtrafGalleryPic extends FrameLayout {

    public interface OnSwipeListener {
        public void onSwipe(AtrafGalleryPic pic, float distanceX);
        public void onSwipeDone(AtrafGalleryPic pic);
    }

    public AtrafGalleryPic(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the gallery's current picture is made visible. Every picture takes touches; the
        // gallery makes the first one unclickable for its first 500 ms.
        setVisibility(View.INVISIBLE);
        setClickable(true);
        gestureDetector = new GestureDetector(context, gestureListener);
        // A finger held still before dragging must still swipe.
        gestureDetector.setIsLongpressEnabled(false);
    }

    private ImageView picImage;
    private TextView picTitle;
    private OnSwipeListener onSwipeListener = null;
    private boolean swiping = false;
    private GestureDetector gestureDetector;

    /**
     * Appends one picture as the last child of parent.
     */
    public static View inflate(Context context, ViewGroup parent) {
        return inflate(context, R.layout.atrafgallerypic, parent);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        picImage = (ImageView) findViewById(R.id.galleryPicImage);
        picTitle = (TextView) findViewById(R.id.galleryPicTitle);
    }

    /**
     * With a null listener the picture does not swipe.
     */
    public void setOnSwipeListener(OnSwipeListener l) {
        onSwipeListener = l;
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {return true;}

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is positive when the finger moves left, towards the next picture.
            if (onSwipeListener == null) return false;
            swiping = true;
            onSwipeListener.onSwipe(AtrafGalleryPic.this, distanceX);
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the picture is not clickable the touch is left to the gallery.
        if (!isClickable()) return false;

        gestureDetector.onTouchEvent(ev);
        // Lifting or cancelling after a drag ends the swipe.
        if ((ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) && swiping) {
            swiping = false;
            if (onSwipeListener != null) onSwipeListener.onSwipeDone(this);
        }
        return true;
    }

    /**
     * Shows a loading indicator until the picture arrives, then the picture fit to the page. A
     * failed load leaves the indicator.
     */
    public void LoadImage(String url) {
        final AnimationDrawable loadingIndicatorDrawable = AtrafMain.createLoadingIndicatorDrawable(getContext(), 18);
        picImage.setScaleType(ImageView.ScaleType.CENTER);
        picImage.setImageDrawable(loadingIndicatorDrawable);
        loadingIndicatorDrawable.start();

        new PageLoader.asyncImgLoad() {
            @Override
            protected void onPostExecute(Drawable imgDrawable) {
                if (imgDrawable != null) {
                    loadingIndicatorDrawable.stop();
                    picImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    picImage.setImageDrawable(imgDrawable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void setTitle(String title) {
        picTitle.setText(title);
        picTitle.setVisibility(View.VISIBLE);
    }
}
