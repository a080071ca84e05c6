/*
 * Shows one full-screen AtrafGalleryPic child per image URL on black and lets the user swipe
 * between them with fading and edge glows. The constructor stores the URLs, titles and starting
 * index and builds two EdgeEffects, and onAttachedToWindow creates the children once. The picture
 * that holds the swipe listener reports drags to onSwipe. On the first call of a gesture, onSwipe
 * finds that picture's neighbours, parks them one width to either side, then scrolls and fades all
 * three together. onSwipeDone either snaps back or animates to a neighbour and hands the listener
 * to it. A non-null currentPic marks a gesture in progress, and the animation end callbacks clear
 * it.
 */
package com.ixranix.android.atraf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

public class AtrafGallery extends FrameLayout implements AtrafGalleryPic.OnSwipeListener
{
    public AtrafGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AtrafGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AtrafGallery(Context context) {
        super(context);
    }

    /**
     * URL and title arrays are parallel by index; titles may be shorter, which the attach loop
     * checks.
     */
    String[] imgURL;
    String[] title;
    /**
     * Index of the child made visible and given the swipe listener when the gallery is first
     * attached.
     */
    int currentIndex;
    EdgeEffect edgeEffectCompatRight;
    EdgeEffect edgeEffectCompatLeft;
    /**
     * currentPic is set only during a gesture. prevPic and nextPic are its neighbours, null at
     * either end, and a null side is where the edge glow shows.
     */
    AtrafGalleryPic currentPic, prevPic, nextPic;
    public AtrafGallery(Context context, String[] imgURL, String[] p_title, int indx) {
        this(context);
        this.setBackgroundColor(0xFF000000);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.currentPic = this.nextPic = this.prevPic = null;

        this.imgURL = imgURL;
        this.title = p_title;
        currentIndex = indx;

        // Screen size is read once here and captured by the glow draw overrides below.
        final int height = context.getResources().getDisplayMetrics().heightPixels;
        final int width = context.getResources().getDisplayMetrics().widthPixels;

        // edge glows are drawn rotated so they appear on the left and right sides
        this.edgeEffectCompatLeft = new EdgeEffect(this.getContext()) {
            // Rotating by -90 and shifting by -height lays the glow along the left side; the
            // inverse steps restore the canvas for later drawing.
            public boolean draw(Canvas c) {
                c.rotate(-90f);
                c.translate(-height, 0);
                boolean r = super.draw(c);
                c.translate(height, 0);
                c.rotate(90f);
                return r;
            }
        };

        this.edgeEffectCompatRight = new EdgeEffect(this.getContext()) {
            public boolean draw(Canvas c) {
                c.rotate(90f);
                c.translate(0, -width);
                return super.draw(c);
            }
        };

        // Both glows are sized height by height because, once rotated, their width runs down the
        // screen side.
        this.edgeEffectCompatLeft.setSize(height, height);
        this.edgeEffectCompatRight.setSize(height, height);
    }

    @Override
    public void draw(Canvas c)
    {
        // Glows are drawn after the children, and only while the current picture is offset, on a
        // side with no neighbour.
        super.draw(c);
        if (this.currentPic != null && currentPic.getScrollX() != 0) {
            if (this.edgeEffectCompatLeft != null && this.prevPic == null) {
                this.edgeEffectCompatLeft.draw(c);
            }

            if (this.edgeEffectCompatRight != null && this.nextPic == null) {
                this.edgeEffectCompatRight.draw(c);
            }
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The empty-children check keeps a second attach from inflating the pictures again.
        if(this.imgURL != null && this.getChildCount() == 0) {
            int i = 0;
            for(; i < this.imgURL.length; i++) {
                // Each pass inflates one picture into this layout, only on the first attach, so
                // child i matches URL i.
                AtrafGalleryPic.inflate(getContext(), this);
                AtrafGalleryPic gp = (AtrafGalleryPic)this.getChildAt(i);
                if(i == this.currentIndex) {
                    gp.setVisibility(View.VISIBLE);
                    // For the first 500 ms the gallery, not the starting picture, takes clicks;
                    // the posted runnable then swaps them.
                    this.setClickable(true);
                    gp.setClickable(false);
                    gp.postDelayed(new Runnable() {
                        public void run() {
                            gp.setClickable(true);
                            setClickable(false);
                        }
                    }, 500);
                    gp.setOnSwipeListener(this);
                }
                // Every picture starts loading on attach, not only the visible one.
                gp.LoadImage(this.imgURL[i]);
                if (i < this.title.length && this.title[i] != null && this.title[i].length() > 0)
                    gp.setTitle(this.title[i]);
            }

        }
    }

    /**
     * Positive distanceX scrolls content toward the next picture. The neighbour lookup runs only
     * when currentPic is null, which means once per gesture.
     */
    public void onSwipe(AtrafGalleryPic pic, float distanceX) {
        if (currentPic == null) {
            currentPic = pic;

            if (this.getChildCount() == 1) {
                this.prevPic = this.nextPic = null;
            }
            else {
                int index = 0;
                while (index < this.getChildCount() && this.getChildAt(index) != pic) index++;

                this.prevPic = index-1 > -1 ? (AtrafGalleryPic) this.getChildAt(index-1) : null;
                this.nextPic = index+1 < this.getChildCount() ? (AtrafGalleryPic) this.getChildAt(index+1) : null;

                if (this.prevPic != null) {
                    // A scrollX of +width shows prevPic one width to the left, and -width shows
                    // nextPic one width to the right, so scrolling all three by the same amount
                    // slides them as one strip.
                    this.prevPic.scrollTo(this.getWidth(), 0);
                    this.prevPic.setVisibility(View.VISIBLE);
                }
                if  (this.nextPic != null) {
                    this.nextPic.scrollTo(-this.getWidth(), 0);
                    this.nextPic.setVisibility(View.VISIBLE);
                }
            }
        }

        if (prevPic == null && distanceX < 0) {
            // Pull is the drag as a fraction of the width, e.g. width 1000 and distanceX -50 give
            // onPull(0.05).
            edgeEffectCompatLeft.onPull((-1 * distanceX) / this.getWidth());
            this.invalidate();
        }

        if (nextPic == null && distanceX > 0) {
            edgeEffectCompatRight.onPull(distanceX / this.getWidth());
            this.invalidate();
        }

        currentPic.scrollBy((int) distanceX, 0);
        // Fades trade off with the offset, e.g. width 1000 and scrollX 250 give the current
        // picture alpha 0.75 and its neighbours 0.25.
        currentPic.setAlpha(1.0f - (float) Math.abs(pic.getScrollX()) / (float) this.getWidth());

        if (nextPic != null)
        {
            nextPic.scrollBy((int)distanceX, 0);
            nextPic.setAlpha((float) Math.abs(pic.getScrollX()) / (float) this.getWidth());
        }

        if (prevPic != null)
        {
            prevPic.scrollBy((int)distanceX, 0);
            prevPic.setAlpha((float) Math.abs(pic.getScrollX()) / (float) this.getWidth());
        }
    }

    public void onSwipeDone(AtrafGalleryPic pic) {
        try {
            int animationDuration = 150;
            // Snaps back when the offset is at most 10% of the width or there is no neighbour in
            // the drag direction. With width 1000, scrollX 80 snaps back, while scrollX 150 with a
            // nextPic moves forward.
            if ((currentPic != null && (Math.abs(currentPic.getScrollX()) <= this.getWidth() * .1f)) ||
                    (currentPic.getScrollX() > 0 && nextPic == null) ||
                    (currentPic.getScrollX() < 0 && prevPic == null)) {

                // Glows on open ends are released so they fade out.
                if (prevPic == null) {
                    edgeEffectCompatLeft.onRelease();
                    this.invalidate();

                    edgeEffectCompatLeft.finish();
                    edgeEffectCompatLeft.isFinished();

                    this.invalidate();
                }

                if (nextPic == null) {
                    edgeEffectCompatRight.onRelease();
                    this.invalidate();

                    edgeEffectCompatRight.finish();
                    edgeEffectCompatRight.isFinished();

                    this.invalidate();
                }

                // Over 150 ms the current picture returns to 0 at full alpha and the neighbours
                // return to their parked positions at alpha 0. At the end the neighbours are
                // hidden and currentPic is cleared, so the next swipe looks them up again.
                AnimatorSet scrollAnim = new AnimatorSet();

                AnimatorSet.Builder builder = scrollAnim.play(ObjectAnimator.ofInt(currentPic, "scrollX", 0))
                        .with(ObjectAnimator.ofFloat(currentPic, "alpha", 1f));

                if (prevPic != null)
                    builder = builder.with(ObjectAnimator.ofInt(prevPic, "scrollX", this.getWidth()))
                            .with(ObjectAnimator.ofFloat(prevPic, "alpha", 0f));
                if (nextPic != null)
                    builder = builder.with(ObjectAnimator.ofInt(nextPic, "scrollX", -this.getWidth()))
                            .with(ObjectAnimator.ofFloat(nextPic, "alpha", 0f));

                scrollAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (prevPic != null)
                            prevPic.setVisibility(View.INVISIBLE);
                        if (nextPic != null)
                            nextPic.setVisibility(View.INVISIBLE);
                        currentPic = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                scrollAnim.setDuration(animationDuration);
                scrollAnim.start();
            } else {
                // This branch runs only when the offset exceeds 10% of the width, so it is nonzero
                // and sdir is +1 or -1.
                int sdir = currentPic.getScrollX() / (Math.abs(currentPic.getScrollX()));
                // Only newPic is set by the ternary, and positive scroll moves to the next
                // picture; oldPic is assigned below.
                final AtrafGalleryPic oldPic, newPic = sdir > 0 ? nextPic : prevPic;
                if (newPic == this.nextPic)
                    oldPic = this.prevPic;
                else oldPic = this.nextPic;

                // The neighbour on the far side is hidden at once and no longer reports swipes.
                if (oldPic != null)
                {
                    oldPic.setVisibility(INVISIBLE);
                    oldPic.setOnSwipeListener(null);
                }

                // The current picture slides a full width in the drag direction and fades out,
                // while the new one slides to 0 and fades in.
                AnimatorSet scrollAnim = new AnimatorSet();

                scrollAnim
                        .play(ObjectAnimator.ofInt(currentPic, "scrollX", sdir * this.getWidth()))
                        .with(ObjectAnimator.ofFloat(currentPic, "alpha", 0f))
                        .with(ObjectAnimator.ofInt(newPic, "scrollX", 0))
                        .with(ObjectAnimator.ofFloat(newPic, "alpha", 1f));

                scrollAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the animation ends, the old picture is hidden and loses the
                        // listener, the new one gains it, and clearing currentPic lets the next
                        // gesture start fresh; any exception here is ignored.
                        try {
                            if (currentPic != null) {
                                currentPic.setVisibility(View.INVISIBLE);
                                currentPic.setOnSwipeListener(null);
                                newPic.setOnSwipeListener(AtrafGallery.this);
                                currentPic = null;
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                scrollAnim.setDuration(animationDuration);
                scrollAnim.start();
            }
        }
        catch (Exception e)
        {
            // Any exception while deciding or starting the animation ends the call with nothing
            // animated.
            return;
        }
    }
}
