package com.ixranix.android.atraf;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView whose calls are moved onto the thread of AtrafMain.nonUiHandler. Each override posts a
 * Runnable that calls a Safe_ helper, which calls super. Most overrides return before the posted
 * call has run; getSettings and onTouchEvent wait for it, since they return its result.
 */
public class SafeWebView extends WebView {

    public SafeWebView(Context context) {
        super(context);
        init();
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SafeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SafeWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private boolean postInflate;

    public void init() {
        postInflate = false;
    }

    /**
     * Builds the view on the handler thread and blocks the caller until the view exists, waiting
     * on the handler thread's Thread object, which that thread notifies once it has set the view.
     * It must not be called from the handler's thread, since that thread would then never run the
     * post.
     */
    public static SafeWebView newInstance(final Context context) {
        final SafeWebView[] newInstance = new SafeWebView[1];
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                SafeWebView swv = new SafeWebView(context);
                synchronized (AtrafMain.nonUiHandler.getLooper().getThread()) {
                    newInstance[0] = swv;
                    try {
                        AtrafMain.nonUiHandler.getLooper().getThread().notifyAll();
                    } catch (Exception e) {
                        Log.d("MSG", e.toString());
                    }
                }
            }
        });
        synchronized (AtrafMain.nonUiHandler.getLooper().getThread()) {
            try {
                while (newInstance[0] == null)
                    AtrafMain.nonUiHandler.getLooper().getThread().wait();
            } catch (Exception e) {
                Log.d("MSG", e.toString());
            }
        }
        return newInstance[0];
    }

    /**
     * Safe_ helpers give the posted Runnable a route to the WebView implementation instead of back
     * into the override.
     */
    private void Safe_setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        // Only the first call after onFinishInflate runs directly on the caller's thread. The flag
        // is then cleared, so every later call is posted.
        if (!postInflate)
            AtrafMain.nonUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Safe_setLayoutParams(params);
                }
            });
        else {
            postInflate = false;
            super.setLayoutParams(params);
            Log.d("MSG", "postInflate");
        }
    }

    private void Safe_onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Safe_onAttachedToWindow();
            }
        });
    }

    private void Safe_onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Safe_onVisibilityChanged(changedView, visibility);
            }
        });
    }

    private WebSettings Safe_getSettings() {
        return super.getSettings();
    }

    @Override
    public WebSettings getSettings() {
        final WebSettings[] ws = new WebSettings[1];
        final boolean[] done = new boolean[1];
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ws[0] = Safe_getSettings();
                } finally {
                    Safe_Notify(done);
                }
            }
        });
        Safe_Wait(done);
        return ws[0];
    }

    private void Safe_setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Safe_setWebChromeClient(client);
            }
        });
    }

    private void Safe_setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Safe_setWebViewClient(client);
            }
        });
    }

    private void Safe_loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(final String url) {
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Safe_loadUrl(url);
            }
        });
    }

    private boolean Safe_onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean[] res = new boolean[1];
        final boolean[] done = new boolean[1];
        // A copy, since the caller recycles the event once dispatch returns.
        final MotionEvent copy = MotionEvent.obtain(event);
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    res[0] = Safe_onTouchEvent(copy);
                } finally {
                    copy.recycle();
                    Safe_Notify(done);
                }
            }
        });
        Safe_Wait(done);
        return res[0];
    }

    private void Safe_requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        AtrafMain.nonUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Safe_requestChildFocus(child, focused);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        // Marks the next setLayoutParams call to run directly.
        postInflate = true;
        super.onFinishInflate();
    }

    /**
     * Notify and wait use the handler thread's Thread object as the monitor, the same one
     * newInstance waits on. Notify marks done[0] and wakes every waiter; wait returns once done[0]
     * is set, so a notify that comes before the wait is not lost. Wait must not be called from the
     * handler's thread.
     */
    public void Safe_Notify(boolean[] done) {
        synchronized (AtrafMain.nonUiHandler.getLooper().getThread()) {
            try {
                done[0] = true;
                AtrafMain.nonUiHandler.getLooper().getThread().notifyAll();
            } catch (Exception e) {
                Log.d("MSG", e.toString());
            }
        }
    }

    private void Safe_Wait(boolean[] done) {
        synchronized (AtrafMain.nonUiHandler.getLooper().getThread()) {
            try {
                while (!done[0])
                    AtrafMain.nonUiHandler.getLooper().getThread().wait();
            } catch (Exception e) {
                Log.d("MSG", e.toString());
            }
        }
    }

}
