/*
 * Drives a compact audio player bar with a play toggle, current and total time labels, and a seek
 * slider drawn by hand into a bitmap used as the slider view's background. onFinishInflate finds
 * the child views and wraps the timeline view in an AudioPlayerSlider, so the label, progress and
 * button setters need inflation to have finished. User taps and drags go out through the one
 * OnAudioPlayerViewChangeListener, and the host pushes playback state back in through the setters.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AudioPlayerView extends RelativeLayout {

    public AudioPlayerView(Context context) {
        super(context);
        init();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private ImageView playButton;
    private TextView currTime;
    private TextView totalTime;
    private AudioPlayerSlider timeLine;
    private OnAudioPlayerViewChangeListener audioPlayerListener;

    /**
     * Progress is a fraction of the track from 0 to 1. onPlayPressed gets the button's new
     * selected state.
     */
    public interface OnAudioPlayerViewChangeListener {
        void onProgressChanged(float progress, boolean fromUser);
        void onStartTrackingTouch();
        void onStopTrackingTouch(float progress);
        void onPlayPressed(boolean playing);
    }

    /**
     * Every constructor calls this, so callbacks are skipped until a listener is set.
     */
    public void init() {
        audioPlayerListener = null;
    }

    public void setOnAudioPlayerViewChangeListener(OnAudioPlayerViewChangeListener newListener) {
        audioPlayerListener = newListener;
    }

    @Override
    public void onFinishInflate() {
        playButton = (ImageView) findViewById(R.id.playButton);
        currTime = (TextView) findViewById(R.id.currTime);
        totalTime = (TextView) findViewById(R.id.totalTime);
        timeLine = new AudioPlayerSlider(findViewById(R.id.timeLine));
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is flipped before the listener is told, so it receives the state
                // after the press: a first press reports true.
                v.setSelected(!v.isSelected());
                if (audioPlayerListener != null)
                    audioPlayerListener.onPlayPressed(v.isSelected());
            }
        });
    }

    public void showTimeLabels() {
        currTime.setVisibility(View.VISIBLE);
        totalTime.setVisibility(View.VISIBLE);
    }

    /**
     * The null check lets clear run before inflation. The next render builds a fresh bitmap, so
     * setProgress after clear still draws.
     */
    public void clear() {
        if (timeLine != null)
            timeLine.clearSliderDrawable();
    }

    public void setTotalTime(String timeStr) {
        totalTime.setText(timeStr);
    }

    public void setCurrTime(String timeStr) {
        currTime.setText(timeStr);
    }

    public void setProgress(float perc) {
        timeLine.render(perc, timeLine.DRAW_STATE_NORMAL);
    }

    public void setPlayButtonState(boolean selected) {
        playButton.setSelected(selected);
    }

    /**
     * Whole seconds are split into seconds and minutes modulo 60, and the result holds only
     * minutes and seconds. For example, 3725000 ms gives 3725 s, so s = 5 and m = 62 % 60 = 2, and
     * the result is 02:05. A format failure is logged and returns an empty string.
     */
    public static String getFormattedTime(int ms) {
        float calcValue = (float)Math.floor(ms / 1000.0f);
        int s = (int)calcValue % 60;
        calcValue /= 60;
        int m = (int)calcValue % 60;
        int i = (int)(calcValue / 60);
        String ft = "";
        try {
            ft = String.format("%s%s",
                    m < 10 ? String.format("0%d:", m) : String.format("%02d:", m),
                    s < 10 ? String.format("0%d", s) : String.format("%02d", s)
            );
        }
        catch (Exception e) {
            Log.d("MSG", e.toString());
        }
        return ft;
    }

    /**
     * The track is inset by half a thumb width at each end, so the thumb, centred on the progress
     * point, stays inside the view at 0 and at 1.
     */
    public class AudioPlayerSlider {

        View sliderView;
        Canvas canvas;
        Paint paint;
        RectF trackerRect;
        RectF thumbRect;
        int thumbHeightNormal;
        int widthInset;

        int w;
        int h;

        public final int DRAW_STATE_NORMAL = 0;
        public final int DRAW_STATE_TRACKING = 1;

        public AudioPlayerSlider(View theView) {
            sliderView = theView;
            sliderView.setOnTouchListener(new View.OnTouchListener() {
                float x;
                float prog;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down only announces tracking, and progress is computed on move and up.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (audioPlayerListener != null)
                            audioPlayerListener.onStartTrackingTouch();
                    }
                    else
                    if (event.getAction() == MotionEvent.ACTION_MOVE ||
                            event.getAction() == MotionEvent.ACTION_UP) {
                        x = event.getX();
                        // x is clamped to the track ends, then mapped to 0..1 over the track width
                        // w - widthInset. With widthInset 24 and w 224, x 124 gives (124 - 12) /
                        // 200 = 0.56, and x 5 clamps to 12 and gives 0.
                        if (x < widthInset / 2)
                            x = widthInset / 2;
                        else
                        if (x > w - widthInset / 2)
                            x = w - widthInset / 2;
                        prog = (x - widthInset / 2) / ((float)w - widthInset);
                        // Up redraws in the normal state and ends tracking with the final
                        // progress. Move redraws in the tracking state and reports progress as
                        // user-driven.
                        render(prog, event.getAction() == MotionEvent.ACTION_UP ?
                                DRAW_STATE_NORMAL : DRAW_STATE_TRACKING);
                        if (audioPlayerListener != null) {
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                audioPlayerListener.onStopTrackingTouch(prog);
                            else
                            if (event.getAction() == MotionEvent.ACTION_MOVE)
                                audioPlayerListener.onProgressChanged(prog, true);
                        }
                    }
                    // Consuming every event, down included, keeps later move and up events coming
                    // to this listener.
                    return true;
                }
            });
            // The size comes from layout params, not from measurement, so the view needs a fixed
            // pixel width and height. These values size the bitmap, and Bitmap.createBitmap throws
            // on zero or negative sizes.
            w = sliderView.getLayoutParams().width;
            h = sliderView.getLayoutParams().height;
            paint = new Paint();
            int trackerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    3, AudioPlayerView.this.getContext().getResources().getDisplayMetrics());
            thumbHeightNormal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    12, AudioPlayerView.this.getContext().getResources().getDisplayMetrics());
            // The track is 3 dp tall and the thumb 12 dp across, both centred vertically.
            widthInset = thumbHeightNormal;
            trackerRect = new RectF(widthInset / 2, (h - trackerHeight) / 2,
                    w - widthInset / 2, (h + trackerHeight) / 2);
            thumbRect = new RectF(0, (h - thumbHeightNormal) / 2,
                    thumbHeightNormal, (h + thumbHeightNormal) / 2);
            render(0, 0);
        }

        public void clearSliderDrawable() {
            try {
                if (sliderView.getBackground() != null) {
                    ((BitmapDrawable)sliderView.getBackground()).getBitmap().recycle();
                    sliderView.setBackground(null);
                }
            }
            catch (Exception e) {
                Log.d("MSG", "clear dr: " + e.toString());
            }
        }

        public void createSliderDrawable() {
            BitmapDrawable bmpd = new BitmapDrawable(AudioPlayerView.this.getContext().getResources(),
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
            sliderView.setBackground(bmpd);
            canvas = new Canvas(bmpd.getBitmap());
        }

        // Draws the full track, the played part and the thumb into the background bitmap
        public void render(float perc, int state) {
            if (sliderView.getBackground() == null)
                createSliderDrawable();
            // Each call clears and redraws everything. The full black track comes first, then the
            // played part in grey over it from the same left edge.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            trackerRect.right = trackerRect.left + ((float)w - widthInset);
            paint.setColor(Color.BLACK);
            canvas.drawRect(trackerRect, paint);
            trackerRect.right = trackerRect.left + ((float)w - widthInset) * perc;
            paint.setColor(0xffbfbfbf);
            canvas.drawRect(trackerRect, paint);
            // The thumb is centred on the end of the played part.
            thumbRect.offsetTo(trackerRect.right - thumbHeightNormal / 2, (h - thumbHeightNormal) / 2);
            paint.setColor(0xffcfcfcf);
            canvas.drawOval(thumbRect, paint);
            sliderView.postInvalidate();
        }

    }

}
