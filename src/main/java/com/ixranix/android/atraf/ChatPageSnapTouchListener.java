/*
 * Snaps a horizontal scroll view to whole pages: it records the scroll position on touch-down and,
 * on release, scrolls smoothly to the next page, the previous page, or back to the start page.
 */
package com.ixranix.android.atraf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

class ChatPageSnapTouchListener implements View.OnTouchListener {
    final AtrafChatView outer;
    int pageStartX=0;

    ChatPageSnapTouchListener(final AtrafChatView outer) {
        this.outer = outer;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consume = false;
        HorizontalScrollView svf = (HorizontalScrollView) v;
        // The right edge of the first page inside the content container is used as the width of
        // every page.
        int pageSize = ((ViewGroup) svf.getChildAt(0)).getChildAt(0).getRight();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pageStartX = svf.getScrollX();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A quarter page is the threshold. Example: with pageSize 800, a drag of 250 goes to
            // pageStartX+800, -250 goes to pageStartX-800, and 150 returns to pageStartX.
            if ((svf.getScrollX() - pageStartX) > pageSize / 4) {
                svf.smoothScrollTo(pageStartX + pageSize, 0);
                consume = true;
            }
            else if ((svf.getScrollX() - pageStartX) < -(pageSize / 4)) {
                svf.smoothScrollTo(pageStartX - pageSize, 0);
                consume = true;
            }
            else {
                svf.smoothScrollTo(pageStartX, 0);
                consume = true;
            }
        }

        // Only the release is consumed, which skips the scroll view's own fling; down and move
        // events return false so normal scrolling still works.
        return consume;
    }
}
