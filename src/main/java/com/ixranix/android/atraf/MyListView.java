package com.ixranix.android.atraf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView inflated from XML that tells its listener when it is attached, detached and resized.
 * The listener is called after the list's own handling.
 */
public class MyListView extends ListView {

    public interface Listener {
        public void onMyListViewAttached();
        public void onMyListViewDetached();
        public void onMyListViewSizeChanged();
    }

    private Listener listener = null;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyListViewListener(Listener l) {
        listener = l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) listener.onMyListViewAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) listener.onMyListViewDetached();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) listener.onMyListViewSizeChanged();
    }
}
