/*
 * Handler that, for any message it receives, jumps a horizontal scroll view so that the given page
 * is at its left edge.
 */
package com.ixranix.android.atraf;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

class ChatScrollToPageHandler extends Handler {
    final AtrafChatView outer;
    final HorizontalScrollView svf;
    final int indx;

    ChatScrollToPageHandler(final AtrafChatView outer, final HorizontalScrollView horizontalScrollView, final int page) {
        this.outer=outer;
        svf=horizontalScrollView;
        indx=page;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The page number counts from 1, so page 1 is child 0 of the content container.
        View view = ((ViewGroup) svf.getChildAt(0)).getChildAt(indx - 1);
        svf.scrollTo(view.getLeft(), 0);
    }
}
