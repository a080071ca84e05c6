/*
 * Builds and shows a full-screen modal that hosts web content such as member profiles, chat rooms
 * or saved messages over the activity's own content. createMemberProfileView inflates the layout
 * and wires a WebViewClient that routes marked URLs to the browser, a purchase dialog, nested
 * profiles, a chat view or a photo gallery. It also wires a chrome client that fills the title,
 * then loads a black marker page whose finish triggers the real URL. showModal reports the screen
 * name, can run a background image animation, and builds a three-page ViewPager when setProfileArr
 * supplied a profile list, so setName and setProfileArr must come before it. Picture lists reach
 * Java through a JavaScript interface object, profilePicDataJS, which the gallery code reads. On
 * each swipe the three WebViews rotate, and ViewPagerProfScrollListener moves clients and picture
 * data with them.
 */
package com.ixranix.android.atraf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds one modal view and the state its web pages share; the anonymous clients in
 * createMemberProfileView reach these fields through fmemberProfile, and the pager classes reach
 * them directly.
 */
public class AtrafModalView
{
    /**
     * Root of the modal; it is added to the activity's content in showModal and removed in
     * dismissModal.
     */
    View view;
    Activity activity;
    /**
     * When non-null, element 0 is cast to BitmapDrawable and shown behind the page while it loads;
     * setActive sets it back to null, and onPageFinished tests it to choose between showing the
     * page at once or fading it in.
     */
    public Object[] bgLoaderImg;
    /**
     * Built in showModal; it is cancelled and set to null on detach and at the end of the page
     * fade-in.
     */
    public AnimatorSet imgWindowAnimSet;
    private String screenName;
    /**
     * Both main clients are kept so cycleViews can reattach them to whichever WebView becomes the
     * middle page.
     */
    WebChromeClient mainWebChromeClient;
    WebViewClient mainWebViewClient;
    /**
     * Set for 500 ms after a gallery link is handled, so a second tap inside that window is
     * ignored.
     */
    boolean doubleClickLock;
    /**
     * Picture data of the page in the middle; cycleViews swaps it with the side pages' data.
     */
    profilePicDataJS ppdjs;
    /**
     * Position in profArr of the profile in the middle page; nextIndex and prevIndex wrap it at
     * both ends.
     */
    int profIndex = 0;
    /**
     * Null keeps the modal a single page with no swiping; set through setProfileArr.
     */
    PageLoader profArr = null;
    /**
     * Only setViewPager creates it, so it stays null for single-page modals.
     */
    ViewPagerProfScrollListener vpProfScrollListener = null;

    /**
     * Applies the bold typeface to whichever of the two title ids the layout has, and the
     * back-button image to whichever of the two back-button ids it has, the first match winning in
     * each case; any failure in that block, including a null view, is caught.
     */
    public AtrafModalView(Activity in_activity, View in_view)
    {   activity = in_activity;
        view = in_view;
        doubleClickLock = false;
        ppdjs = new profilePicDataJS();

        // The detach listener is registered only when there is a view to watch.
        if(view != null)
        {   view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {  public void onViewAttachedToWindow(View v) {}
               // Runs when the modal leaves the window, for example after dismissModal, so the
               // long image animation stops and the pager's bitmap is released.
               public void onViewDetachedFromWindow(View v)
               {   if(imgWindowAnimSet != null)
                   {   imgWindowAnimSet.cancel();
                       imgWindowAnimSet = null;
                   }
                   // protect from memory leak
                   if(profArr != null)
                   {   try
                       {   Bitmap bmap = ((BitmapDrawable)((ImageView)(profViewsArr[1].getChildAt(1))).getDrawable()).getBitmap();
                           ((ImageView)(profViewsArr[1].getChildAt(1))).setImageDrawable(null);
                           // The drawable is cleared from the ImageView before recycle, so the
                           // view never draws a recycled bitmap; the ImageView sits at child 1
                           // because setViewPager inserts the WebView at index 0 after it.
                           bmap.recycle();
                       }
                       catch (Error | Exception e) {}
                   }
               }
            });
        }

        // Must be assigned after construction and before showModal for the background image path
        // to run.
        bgLoaderImg = null;
        try
        {   int viewIdWebTitle = -1;
            if(view.findViewById(R.id.webViewTitleView) != null)
            viewIdWebTitle = R.id.webViewTitleView;
            else if(view.findViewById(R.id.profileTitleView) != null)
            viewIdWebTitle = R.id.profileTitleView;
            if(viewIdWebTitle != -1)
            ((TextView)view.findViewById(viewIdWebTitle)).setTypeface(AtrafMain.tfAlmoniBlack);
            // Same first-match lookup as for the title, for the back button.
            int viewIdBBButton = -1;
            if(view.findViewById(R.id.webViewBackButton) != null)
            viewIdBBButton = R.id.webViewBackButton;
            else if(view.findViewById(R.id.profileBackButton) != null)
            viewIdBBButton = R.id.profileBackButton;
            if(viewIdBBButton != -1)
            AtrafMain.setBackButtonImage(activity, view.findViewById(viewIdBBButton));
        }
        catch (Exception e) {}
    }

    protected void finalize()
    {   try { super.finalize(); }
        catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Runs the steps in this order: report, optional image setup, optional pager, attach, then
     * start the animation. The animation starts only after addContentView so it runs on an
     * attached view. Returns this so a call can be chained onto createMemberProfileView.
     */
    public AtrafModalView showModal()
    {   ((AtrafMain)activity).GASend(screenName);

        // Cleared so a set from an earlier showModal is never restarted.
        imgWindowAnimSet = null;

        ViewGroup sc = (ViewGroup)((ViewGroup)view).findViewById(R.id.profSwipeContainer);

        // The swipe container is removed from its parent before fl.addView below, since a view
        // with a parent cannot be added to another one.
        if(bgLoaderImg != null)
        {   imgWindowAnimSet = new AnimatorSet();
            ((ViewGroup)sc.getParent()).removeView(sc);

            final ImageView img = (ImageView)((ViewGroup)view).findViewById(R.id.bgLoaderImg);
            BitmapDrawable imgdr = (BitmapDrawable)bgLoaderImg[0];
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Fade animator for the image; it is kept final so the start listener can cancel it on
            // its own.
            final ObjectAnimator fadeIn = ObjectAnimator.ofInt(img, "imageAlpha", 77, 1074);

            // The three animators play together as one set; its duration is set only when it
            // starts.
            imgWindowAnimSet.play(ObjectAnimator.ofFloat(img, "scaleX", 1.0f, 1.0f))
                    .with(ObjectAnimator.ofFloat(img, "scaleY", 1.0f, 1.0f))
                    .with(fadeIn);

            imgWindowAnimSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The fade is cancelled 2 seconds after start while the rest of the set keeps
                    // running for its full 10 seconds.
                    img.postDelayed(new Runnable() {public void run() { fadeIn.cancel(); } }, 2000);
                }
                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            img.setImageDrawable(imgdr);
            // The swipe container now lives inside the loader frame, so the pages appear above the
            // background image.
            FrameLayout fl = (FrameLayout)(((ViewGroup)view).findViewById(R.id.loader));
            fl.addView(sc);
        }

        // Built after the container has moved and before the view is attached, so the pager is in
        // place on first layout.
        if(profArr != null)
        setViewPager();

        // AbsListView.LayoutParams is a ViewGroup.LayoutParams, so the modal fills the content
        // area both ways.
        activity.addContentView(view, new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The first-time swipe hint is shown only on this path, that is, only when a background
        // image was given.
        if(bgLoaderImg != null)
        {   imgWindowAnimSet.setDuration(10000);
            imgWindowAnimSet.start();
            showProfSwipeInfo();
        }

        return this;
    }

    /**
     * Must only be called while the modal is attached, since getParent is null otherwise; the
     * removal fires the detach listener set in the constructor.
     */
    public void dismissModal()
    {   ((ViewGroup)view.getParent()).removeView(view);
    }

    /**
     * Sets the text only when the id resolves to a TextView, ignoring failures, and attaches the
     * listener when one is given; returns this for chaining.
     */
    public AtrafModalView setData(int id, String msg, View.OnClickListener listener)
    {   try { ((TextView)view.findViewById(id)).setText(msg); } catch(Exception e) {}
        if (listener != null)
        view.findViewById(id).setOnClickListener(listener);
        return this;
    }

    /**
     * Returns the modal without showing it. The real URL is not loaded here: a black page marked
     * with id='clearWV' is loaded 150 ms later, and its onPageFinished loads url after a network
     * check. A null title lets onReceivedTitle fill in the page's own title.
     */
    public static AtrafModalView createMemberProfileView(final Activity activity, String title, final String url, String screenName)
    {
        LinearLayout memberProfileView = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so the view gets layout params only when showModal adds it.
        try { memberProfileView = (LinearLayout) inflater.inflate(R.layout.modalwebview, null); }
        catch (Error|Exception e) { }

        // Only member_profile hides the underline and pins the height.
        if(screenName.compareTo("member_profile") == 0)
        {   memberProfileView.findViewById(R.id.titleUnderline).setVisibility(View.GONE);
            // Records the first measured height and restores it whenever a later layout is
            // shorter; for example, a first height of 1200 followed by a layout of 800 sets the
            // height back to 1200, while a taller layout is left as it is.
            memberProfileView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                int memHeight = -1;
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (memHeight == -1) {memHeight = ((bottom - top) );}
                    else {
                        if (memHeight > (bottom - top))
                            v.getLayoutParams().height = memHeight;
                    }
                }
            });
        }

        final AtrafModalView memberProfile = new AtrafModalView(activity, memberProfileView);
        // Same object as memberProfile; this final name is what the anonymous clients below
        // capture.
        final AtrafModalView fmemberProfile = memberProfile;

        // The clients below read the screenName parameter itself, while showModal reads the field
        // set here; both hold the same value.
        memberProfile.setName(screenName);

        ((WebView)memberProfile.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);

        // The loader and its progress animation stay visible until onPageFinished hides them.
        final View loaderView = memberProfile.view.findViewById(R.id.loader);
        loaderView.setVisibility(View.VISIBLE);
        loaderView.findViewById(R.id.progressBar1).startAnimation(((AtrafMain) activity).loaderAnimation);

        final WebView webView = (WebView)memberProfile.view.findViewById(R.id.modalWebViewContent);
        webView.setVisibility(View.INVISIBLE); // made visible in onPageFinished


        // create WebViewClient
        final Activity thisActivity = activity;
        final Context factivity = activity;
        // The page script calls setPicData on this object under the name profilePicDataJS.
        webView.addJavascriptInterface(memberProfile.ppdjs, "profilePicDataJS");
        final String furl = url;

        // The assignment inside the call keeps the client in a field so it can be put back later.
        webView.setWebViewClient(fmemberProfile.mainWebViewClient = new WebViewClient()
        {
            // Once set true it stays true for this client, so every later page finish clears the
            // title, except on the three screens excluded below.
            boolean chatButtonOff = false;

            // Any URL containing ".js" as a substring, which also matches ".json", is fetched here
            // on another handler, and the data is placed into a response that starts empty. Every
            // other request returns null and loads normally.
            public WebResourceResponse shouldInterceptRequest (final WebView view, final WebResourceRequest request)
            {
                if(request.getUrl().toString().contains(".js"))
                {
                    // The MIME type and encoding are fixed, whatever the server sends.
                    final WebResourceResponse response = new WebResourceResponse("text/javascript", "UTF-8", null);
                    final String urlStr = request.getUrl().toString();
                    // Each request waits on its own response; waiting[0] is cleared when the wait
                    // ends, so a fetch that comes later no longer sets the data.
                    final boolean[] waiting = {true};
                    // The fetch runs on nonUiHandler's thread, so this thread stays free to wait
                    // with a timeout.
                    AtrafMain.nonUiHandler.post(new Runnable() {public void run() {
                    try
                    {   URL url = new URL (urlStr);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        InputStream data = urlConnection.getInputStream();
                        // The lock is on the same response object the waiter holds, so setting
                        // data, notifying and clearing waiting[0] cannot interleave.
                        synchronized (response) {
                            if (waiting[0]) response.setData(data); else data.close();
                            response.notify();
                        }
                    }
                    catch(Exception e)
                    {   Log.d("MSG", e.toString());
                    }
                    }});
                    // wait releases the lock so the fetch can enter. If the fetch throws, nothing
                    // notifies, the wait ends after 2500 ms and the response goes back with no
                    // data.
                    synchronized (response)
                    {   try { if (response.getData() == null) response.wait(2500); }
                        catch (Exception e) {}
                        waiting[0] = false;
                    }
                    return response;
                }
                else
                {   return null;
                }
            }

            // Every page except the marker page is checked here too; loads started by loadUrl do
            // not pass through shouldOverrideUrlLoading, so this still routes them. When offline,
            // the page goes back.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {   if(!url.contains("id='clearWV'"))
                {   if(!((AtrafMain)thisActivity).checkNetworkConnection(true))
                    {   view.goBack();
                    }
                    else if(url.toLowerCase().contains("opensafari"))
                    {   view.stopLoading();
                        // Loading stops first, so the external link never renders inside the
                        // WebView.
                        thisActivity.startActivity(browserIntent(url));
                    }
                    else if(url.contains("buyExtra=True"))
                    {   thisActivity.showDialog(3);
                    }
                }
            }

            // Tests run in order and the first match wins; true means the link was handled here
            // and false lets the WebView load it. PhotoSwipe links fall through to the gallery
            // code after the chain.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // external links opened in the browser
                if(url.toLowerCase().contains("opensafari"))
                {   view.stopLoading();
                    thisActivity.startActivity(browserIntent(url));
                    return true;
                }
                else if(url.contains("buyExtra=True"))
                {   thisActivity.showDialog(3);
                    return true;
                }
                else if(url.contains("id='clearWV'"))
                {   return false;
                }
                else if(screenName.compareTo("chat_room") == 0 && url.contains("memberDetails"))
                {   createMemberProfileView(thisActivity, null, url, "member_profile").showModal();
                    return true;
                }
                else if(url.contains("memberDetailsMessages"))
                {
                    // When isProfChatLoop reports true, the modal closes itself by clicking
                    // whichever back button the layout has, and no chat is opened.
                    if(AtrafMain.isProfChatLoop(factivity))
                    {
                        try
                        {   ViewGroup pView = (ViewGroup)fmemberProfile.view;
                            View memButton = null;
                            if(pView.findViewById(R.id.webViewBackButton) != null)
                            memButton = pView.findViewById(R.id.webViewBackButton);
                            else if(pView.findViewById(R.id.profileBackButton) != null)
                            memButton = pView.findViewById(R.id.profileBackButton);
                            if(memButton != null)
                            memButton.performClick();
                        } catch (Exception e) {}
                        return true;
                    }
                    // For example, ".../memberDetailsMessages?id=5" becomes
                    // ".../memberDetailsMessagesXML?id=5"; a URL that already has the XML form is
                    // used unchanged, since replace would otherwise yield XMLXML.
                    String urlXMLmessage = url.contains("memberDetailsMessagesXML") ? url : url.replace("memberDetailsMessages", "memberDetailsMessagesXML");
                    try
                    {
                        try
                        {
                            // For one second, a client that swallows every navigation is installed
                            // while the chat view opens; after that, the main client is put back.
                            view.setWebViewClient(new WebViewClient()
                            {
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {return true;}
                            });

                            AtrafChatView messageView = new AtrafChatView(thisActivity, urlXMLmessage);
                            messageView.show();

                            view.postDelayed(new Runnable() {
                                public void run() {
                                    view.setWebViewClient(fmemberProfile.mainWebViewClient);
                                }
                            }, 1000);
                        }
                        catch (Error e) {}
                    }
                    catch (Exception e) {}
                    return true;
                }
                else if(url.contains("PhotoSwipe") || url.contains("myfakeappatraf"))
                {   // double click protection
                    // A second tap inside the 500 ms lock is reported as handled and does nothing.
                    if(fmemberProfile.doubleClickLock) return true;
                    fmemberProfile.doubleClickLock = true;
                    view.postDelayed(new Runnable() {public void run() {fmemberProfile.doubleClickLock = false;}}, 500);
                }
                else
                {  return false;
                }

                // The tapped link is never loaded; the gallery is built from ppdjs instead.
                view.stopLoading();
                int i;

                try
                {
                    // Until the page has sent its picture list, a tap is ignored.
                    if(fmemberProfile.ppdjs.imgArr == null) return true;

                    // Matches the link to a picture by substring; when no entry matches, i ends
                    // equal to the array length.
                    for(i = 0; i < fmemberProfile.ppdjs.imgArr.length; i++)
                    {   if(url.contains(fmemberProfile.ppdjs.imgArr[i]))
                        break;
                    }

                    // With no match, the picture-data script is loaded again and the gallery opens
                    // at picture 0 after 500 ms, using whatever imgArr holds by then.
                    if(i == fmemberProfile.ppdjs.imgArr.length)
                    {
                        String profilePicDataJSURL = thisActivity.getResources().getString(R.string.profilePicDataJS);
                        view.loadUrl(profilePicDataJSURL);

                        view.postDelayed(new Runnable() {
                            public void run() {

                                AtrafGallery gallery = new AtrafGallery(thisActivity, fmemberProfile.ppdjs.imgArr, fmemberProfile.ppdjs.titleArr, 0);
                                ((Activity)factivity).addContentView(gallery, gallery.getLayoutParams());
                            }
                        }, 500);

                    }
                    else
                    {
                        AtrafGallery gallery = new AtrafGallery(thisActivity, fmemberProfile.ppdjs.imgArr, fmemberProfile.ppdjs.titleArr, i);
                        ((Activity)factivity).addContentView(gallery, gallery.getLayoutParams());
                    }
                }
                catch(Exception e)
                {   Toast.makeText(factivity, e.toString(), Toast.LENGTH_LONG).show();
                }

                return true;
            }

            // Uses the older four-argument callback. A failed gallery link goes back and opens
            // AtrafPhotoSwipe at the matching picture; for example, with imgArr {a, b, c} and a
            // failing URL containing b, ii is 1.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {   if(failingUrl.contains("myfakeappatraf"))
                {   view.goBack();
                    try
                    {   int ii = 0;
                        for(ii = 0; ii < fmemberProfile.ppdjs.imgArr.length; ii++)
                        {   if (failingUrl.contains(fmemberProfile.ppdjs.imgArr[ii]))
                            break;
                        }
                        AtrafPhotoSwipe aps = new AtrafPhotoSwipe(thisActivity, fmemberProfile.ppdjs.imgArr, fmemberProfile.ppdjs.titleArr, ii);
                        aps.show();
                    }
                    catch (Exception e) {}
                }
                else if(!failingUrl.equals(furl)) view.loadUrl(furl); // back to the page, unless the page itself failed
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The marker page only triggers the real load and returns early, so the title and
                // loader steps below run only for real pages.
                if(url.contains("id='clearWV'"))
                {   if(((AtrafMain)factivity).checkNetworkConnection(true))
                    view.loadUrl(furl);
                    return;
                }
                else // change title
                {   String newTitle = view.getTitle();
                    // The title is cleared for pages without a title or with the upgrade marker.
                    // For saved_messages, atraf_extra and chat_room the title is kept, yet
                    // chatButtonOff is still set.
                    if (newTitle == null || newTitle.length() <= 0 || newTitle.contains("upgradeVipMembers") || screenName.compareTo("saved_messages") == 0 || screenName.compareTo("atraf_extra") == 0 || screenName.compareTo("chat_room") == 0 || chatButtonOff)
                    {
                        if(screenName.compareTo("saved_messages") != 0 && screenName.compareTo("chat_room") != 0 && screenName.compareTo("atraf_extra") != 0)
                        fmemberProfile.setData(R.id.webViewTitleView, "", null);
                        chatButtonOff = true;
                    }
                }

                // For profile and chat screens, sets the page field open-pics-app-swap to "1" and,
                // if no picture list has arrived yet, loads the picture-data script.
                if(screenName.compareTo("member_profile") == 0 || screenName.compareTo("personal_profile") == 0 || screenName.compareTo("chat_room") == 0)
                {
                    // evaluateJavascript is looked up by reflection; where the platform lacks it,
                    // a javascript: URL through loadUrl does the same work.
                    boolean canEval = true;
                    try {
                        WebView.class.getDeclaredMethod("evaluateJavascript", String.class, ValueCallback.class);
                    } catch (NoSuchMethodException e) {
                        canEval = false;
                    }
                    if (!canEval)
                        view.loadUrl("javascript:document.getElementById(\"open-pics-app-swap\").value=\"1\";");
                    else
                        view.evaluateJavascript("javascript:document.getElementById(\"open-pics-app-swap\").value=\"1\";", null);

                    if (fmemberProfile.ppdjs.imgArr == null)
                    {
                        String profilePicDataJSURL = thisActivity.getResources().getString(R.string.profilePicDataJS);
                        view.loadUrl(profilePicDataJSURL);
                    }
                }

                // The loader stays when a background image is shown or the pager is already
                // active, since the loader frame then hosts the pages.
                if(fmemberProfile.bgLoaderImg == null && (fmemberProfile.vpProfScrollListener == null || (fmemberProfile.vpProfScrollListener != null && !fmemberProfile.vpProfScrollListener.active)))
                loaderView.setVisibility(View.GONE);

                ((AtrafMain)factivity).loaderAnimation.cancel();
                ((AtrafMain)factivity).loaderAnimation.reset();
                // The spinner stops on every real page finish, whichever branch follows.
                loaderView.findViewById(R.id.progressBar1).setAnimation(null);
                loaderView.findViewById(R.id.progressBar1).setVisibility(View.GONE);

                // Without a background image, the page shows at once and the pager is activated;
                // otherwise the page fades in over one second first.
                if (fmemberProfile.bgLoaderImg == null)
                {   view.setVisibility(View.VISIBLE);
                    if(fmemberProfile.vpProfScrollListener != null)
                    {   fmemberProfile.vpProfScrollListener.setActive();
                    }
                }
                else
                {   view.setAlpha(0.0f);
                    view.setVisibility(View.VISIBLE);
                    AnimatorSet appearAnimSet = new AnimatorSet();
                    appearAnimSet.play(ObjectAnimator.ofFloat(view, "alpha", 1.0f));
                    appearAnimSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade, the image is hidden and the long image animation
                            // stops; the null check means only the first fade to finish activates
                            // the pager.
                            fmemberProfile.view.findViewById(R.id.bgLoaderImg).setVisibility(View.GONE);
                            if (fmemberProfile.imgWindowAnimSet != null)
                            {
                                fmemberProfile.imgWindowAnimSet.cancel();
                                fmemberProfile.imgWindowAnimSet = null;
                                if(fmemberProfile.vpProfScrollListener != null) fmemberProfile.vpProfScrollListener.setActive();
                            }
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {}
                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    appearAnimSet.setDuration(1000);
                    appearAnimSet.start();
                }
            }
        });

        // Stored in a field so cycleViews can put it back on the middle page.
        webView.setWebChromeClient(fmemberProfile.mainWebChromeClient = new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output from the page goes to the debug log with its line and source.
                Log.d("MSG", consoleMessage.message() + " ( " + consoleMessage.lineNumber() + " )  " + consoleMessage.sourceId());
                return false;
            }
            @Override
            public void onReceivedTitle(WebView view, String newTitle)
            {   if(title != null) return;
                // A page title is used only when the caller gave no title of its own.
                if (newTitle != null)
                {
                    try
                    {
                        // Titles that contain a closing tag are skipped; for example,
                        // "Profile</b>" is rejected and "Profile" is shown.
                        if (!newTitle.matches(".*</[a-zA-Z]+>.*"))
                            fmemberProfile.setData(R.id.webViewTitleView, newTitle, null);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // set title
        if(title != null) memberProfile.setData(R.id.webViewTitleView, title, null);

        // load URL
        if(((AtrafMain)activity).checkNetworkConnection(true))
        webView.postDelayed(new Runnable() {public void run() {((WebView)fmemberProfile.view.findViewById(R.id.modalWebViewContent)).loadData("<html><head><title></title></head><body id='clearWV' style='background-color:black;'></body></html>", "text/html", null);}}, 150);

        // The caller shows it, as the chat-room branch does with showModal.
        return memberProfile;
    }

    /**
     * Opens the whole URL, marker text included, in an app that accepts browsable VIEW intents.
     */
    private static Intent browserIntent(String url)
    {   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    /**
     * Read by showModal as the screen name it reports.
     */
    public void setName(String in_screenName)
    {   screenName = in_screenName;
    }
    public String getName()
    {   return screenName;
    }

    /**
     * Must be called before showModal for the pager to be built; returns this for chaining.
     */
    public AtrafModalView setProfileArr(int in_profIndex, PageLoader in_profArr)
    {   profIndex = in_profIndex;
        profArr = in_profArr;
        return this;
    }

    /**
     * Shows the swipe hint at most once: the flag is set in memory and saved to preferences before
     * the overlay is drawn.
     */
    public void showProfSwipeInfo()
    {
        // first time info
        if(profArr != null)
        {
            if(!((AtrafMain)activity).infoProfSwipe)
            {
                ((AtrafMain)activity).infoProfSwipe = true;

                SharedPreferences sp = activity.getSharedPreferences(AtrafMain.atrafDataFile, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("infoProfSwipe", true);
                // commit writes to disk synchronously, so it runs on a new thread rather than the
                // UI thread.
                new Thread() {public void run() {editor.commit();}}.start();

                FrameLayout fl = new FrameLayout(activity);
                fl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                fl.setClickable(true);
                // A tap anywhere on the overlay removes it.
                fl.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {((ViewGroup)v.getParent()).removeView(v);}});
                fl.setBackgroundColor(0xb6000000);

                ImageView img = new ImageView(activity);
                img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                img.setImageDrawable(activity.getResources().getDrawable(R.drawable.prof_swipe_info));
                ((FrameLayout.LayoutParams)img.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                fl.addView(img);

                // Added after the modal, so it lies above it.
                activity.addContentView(fl, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    // View Pager for Swipe Operation in Profile
    FrameLayout[] profViewsArr;
    /**
     * Wraps the three WebViews of the swipe container in page frames and shows them in a
     * three-page ViewPager that starts on the middle page; any failure is swallowed.
     */
    public void setViewPager()
    {   try {
            final ViewPager vp = new ViewPager(activity);
            vp.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            vp.setBackgroundColor(android.R.color.transparent);

            FrameLayout fl = (FrameLayout) view.findViewById(R.id.profSwipeContainer);
            profViewsArr = new FrameLayout[3];

            // Reorders the children so that child 0 goes to page 0, child 2 to the middle page,
            // and child 1 to page 2.
            WebView[] memViews = {(WebView) fl.getChildAt(0), (WebView) fl.getChildAt(2), (WebView) fl.getChildAt(1)};
            // Removing index 0 three times takes out the first three children, since each removal
            // shifts the rest down.
            fl.removeViewAt(0); //0
            fl.removeViewAt(0); //1
            fl.removeViewAt(0); //2
            for (int i = 0; i < 3; i++) {
                profViewsArr[i] = new FrameLayout(activity);
                // Only the middle page gets the hidden ImageView; the WebView added after it at
                // index 0 pushes it to index 1.
                if (i == 1) {
                    ImageView imgView = new ImageView(activity);
                    imgView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    profViewsArr[i].addView(imgView, 0);
                    imgView.setVisibility(View.INVISIBLE);
                }
                profViewsArr[i].setBackgroundColor(android.R.color.transparent);
                profViewsArr[i].setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                profViewsArr[i].addView(memViews[i], 0);
            }
            vp.addView(profViewsArr[0], new ViewPager.LayoutParams());
            vp.addView(profViewsArr[1], new ViewPager.LayoutParams());
            vp.addView(profViewsArr[2], new ViewPager.LayoutParams());

            // Returns the three prebuilt pages, which are already children of vp, and destroyItem
            // does nothing, so pages are never removed.
            vp.setAdapter(new PagerAdapter() {
                public void destroyItem(ViewGroup container, int position, Object object) {super.destroyItem(container, position, object);}
                public void destroyItem(View container, int position, Object object) {}
                public Object instantiateItem(ViewGroup container, int position) {return profViewsArr[position];}
                public int getCount() {return profViewsArr.length;}
                public boolean isViewFromObject(View view, Object object) {return view == object;}
            });

            // Makes swiping look endless: when scrolling settles on a side page, the WebViews
            // rotate one slot and the pager jumps back to page 1. For example, a swipe to page 2
            // gives the order [old1, old2, old0], so the view swiped to sits in the middle and
            // old0 waits on the right for the next profile.
            vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                int memSelection = 1;
                int currSelection = 1;

                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        if(memSelection != currSelection)
                        {   WebView[] memViews = {(WebView)profViewsArr[0].getChildAt(0), (WebView)profViewsArr[1].getChildAt(0), (WebView)profViewsArr[2].getChildAt(0)};
                            if(currSelection > memSelection)
                            {   WebView memView = memViews[0];
                                memViews[0] = memViews[1];
                                memViews[1] = memViews[2];
                                memViews[2] = memView;
                            }
                            else if(currSelection < memSelection)
                            {   WebView memView = memViews[2];
                                memViews[2] = memViews[1];
                                memViews[1] = memViews[0];
                                memViews[0] = memView;
                            }

                            // The direction is fixed before memSelection is reset, since both are
                            // compared here.
                            int cycleDir = currSelection > memSelection ? 1 : -1;

                            memSelection = 1;

                            // The jump has no animation, so the user sees no change;
                            // onPageSelected then brings currSelection back to 1.
                            vp.setCurrentItem(1, false);

                            // Only child 0 of each page, the WebView, is replaced; the middle
                            // page's ImageView stays at index 1.
                            profViewsArr[0].removeViewAt(0);
                            profViewsArr[1].removeViewAt(0);
                            profViewsArr[2].removeViewAt(0);
                            profViewsArr[0].addView(memViews[0], 0);
                            profViewsArr[1].addView(memViews[1], 0);
                            profViewsArr[2].addView(memViews[2], 0);

                            // The views are in their new slots before this call, since cycleViews
                            // reads them back from the pages.
                            vpProfScrollListener.cycleViews(cycleDir);
                        }
                        else
                        {   memSelection = currSelection;
                        }
                    }
                }
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                public void onPageSelected(int position) { currSelection = position; }
            });

            // The middle view is passed as the second argument and the side views as the first and
            // third.
            vpProfScrollListener = new ViewPagerProfScrollListener(memViews[0], memViews[1], memViews[2]);

            fl.addView(vp, vp.getLayoutParams());

            // Starting on the middle page keeps a neighbour reachable on each side.
            vp.setCurrentItem(1, false);

            // A transparent cover over the pager: it forwards only DOWN and UP to the pager and
            // consumes the rest as a clickable view, so drags cannot swipe. setActive hides it.
            View disableTouchView = new View(activity);

            disableTouchView.setTag("disableTouch");
            disableTouchView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            disableTouchView.setBackgroundColor(android.R.color.transparent);
            disableTouchView.setClickable(true);
            disableTouchView.setOnTouchListener(new View.OnTouchListener() {
               public boolean onTouch(View v, MotionEvent event) {
                    if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    vp.dispatchTouchEvent(event);
                    return false;
                }
            });

            fl.addView(disableTouchView, disableTouchView.getLayoutParams());

        } catch (Error|Exception e) {}
    }

    /**
     * Keeps the previous (wv1), middle (wv) and next (wv2) WebViews; each side has its own
     * clients, and active turns true only once.
     */
    class ViewPagerProfScrollListener
    {   WebView wv = null, wv1 = null, wv2 = null;
        profWebViewClient wvClient1;
        profWebViewClient wvClient2;
        WebChromeClient wcrClient1;
        WebChromeClient wcrClient2;
        boolean active;
        String blackScreen;

        public ViewPagerProfScrollListener(WebView inWv0, WebView inWv1, WebView inWv2)
        {   active = false;
            // The side views load this black page first; its finish then starts their real URL.
            blackScreen = "<html><body style='background-color:black;'></body></html>";
            wv = inWv1;
            wvClient1 = new profWebViewClient();
            wvClient2 = new profWebViewClient();
            wcrClient1 = new WebChromeClient();
            wcrClient2 = new WebChromeClient();

            wv1 = inWv0;
            wv1.setWebViewClient(wvClient1);
            wv2 = inWv2;
            wv2.setWebViewClient(wvClient2);

            wv1.setWebChromeClient(wcrClient1);
            wv2.setWebChromeClient(wcrClient2);

            wv1.getSettings().setJavaScriptEnabled(true);
            wv2.getSettings().setJavaScriptEnabled(true);
        }

        /**
         * After a rotation, re-reads the views from the pages, gives the middle the main clients
         * and the sides their own, and rotates the picture data with them. For dir > 0, the old
         * middle's data goes to the left, the middle takes what the right view held, and the right
         * view takes the left's old data while loading the next profile; for example, with 5
         * profiles at index 4, profIndex becomes 0 and index 1 loads on the right.
         */
        public void cycleViews(int dir)
        {   try
            {
                wv1 = (WebView)profViewsArr[0].getChildAt(0);
                wv  = (WebView)profViewsArr[1].getChildAt(0);
                wv2 = (WebView)profViewsArr[2].getChildAt(0);

                wv1.setWebViewClient(wvClient1);
                wv.setWebViewClient(mainWebViewClient);
                wv2.setWebViewClient(wvClient2);

                wv1.setWebChromeClient(wcrClient1);
                wv.setWebChromeClient(mainWebChromeClient);
                wv2.setWebChromeClient(wcrClient2);

                profilePicDataJS memPicData1 = wvClient1.getPicData();
                profilePicDataJS memPicData2 = ppdjs;
                profilePicDataJS memPicData3 = wvClient2.getPicData();

                if(dir > 0)
                {   wvClient1.setPicData(wv1, null, ppdjs);
                    ppdjs = memPicData3;
                    profIndex = nextIndex();
                    wvClient2.setPicData(wv2, (String)profArr.getData(nextIndex(), "url"), memPicData1);
                    wv2.loadUrl((String)profArr.getData(nextIndex(), "url"));
                }
                else
                {   wvClient2.setPicData(wv2, null, ppdjs);
                    ppdjs = memPicData1;
                    profIndex = prevIndex();
                    wvClient1.setPicData(wv1, (String)profArr.getData(prevIndex(), "url"), memPicData3);
                    wv1.loadUrl((String)profArr.getData(prevIndex(), "url"));
                }

                ((TextView)view.findViewById(R.id.webViewTitleView)).setText((String)profArr.getData(profIndex, "name"));
            }
            catch (Exception e) {}
            // Outside the try, so the middle page's AddMyTrackAjaxFromApp runs even when the
            // rotation above threw.
            wv.loadUrl("javascript:AddMyTrackAjaxFromApp();");
        }

        /**
         * Runs its body once. It unblocks swiping and gives each side fresh picture data and its
         * neighbour's URL. Both sides then load the black page, whose finish starts the stored
         * URL. Clearing bgLoaderImg makes later page finishes show the page at once.
         */
        public void setActive()
        {   try
            {
                if(!active)
                {   active = true;
                    if (profArr != null)
                    {
                        view.findViewWithTag("disableTouch").setVisibility(View.GONE);

                        profilePicDataJS ppdjs1 = new profilePicDataJS();
                        profilePicDataJS ppdjs2 = new profilePicDataJS();
                        wvClient1.setPicData(wv1, (String)profArr.getData(prevIndex(), "url"), ppdjs1);
                        wvClient2.setPicData(wv2, (String)profArr.getData(nextIndex(), "url"), ppdjs2);
                        wv1.loadData(blackScreen, "text/html", null);
                        wv2.loadData(blackScreen, "text/html", null);
                    }
                    bgLoaderImg = null;
                }
            }
            catch (Exception e)
            {   Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Wraps forward; with 3 profiles, 0 goes to 1, 1 to 2 and 2 to 0.
         */
        int nextIndex()
        {   return profIndex+1 == profArr.getCount() ? 0 : profIndex+1;
        }

        /**
         * Wraps backward; with 3 profiles, 0 goes to 2.
         */
        int prevIndex()
        {   return profIndex == 0 ? profArr.getCount() - 1 : profIndex-1;
        }
    }

    /**
     * Exposed to page scripts; setPicData runs on the WebView's JavaScript bridge thread, while
     * the gallery code reads the arrays on the UI thread.
     */
    public class profilePicDataJS
    {
        String[] imgArr = null;
        String[] titleArr = null;

        @JavascriptInterface
        public void setPicData(String picData, String titleData)
        {
            // The first character of picData and the first four of titleData are dropped before
            // splitting; for example, ",a.jpg,b.jpg" gives ["a.jpg", "b.jpg"], and
            // "<br>One<br>Two" gives ["One", "Two"].
            imgArr = picData.substring(1).split(",");
            titleArr = titleData.substring(4).split("<br>");
        }
    }

    /**
     * Client for a side page: it remembers the WebView it drives, a pending URL and that page's
     * picture data.
     */
    class profWebViewClient extends WebViewClient
    {
        private WebView currWebView = null;
        private String urlToLoad = null;
        private profilePicDataJS ppdjsData;

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Loads started while a URL is still pending hide the view, so an old page is never
            // seen.
            super.onPageStarted(view, url, favicon);
            if(urlToLoad != null) // prevent loading prev profile into next view using black window
            currWebView.setVisibility(View.INVISIBLE);
        }

        /**
         * The black page has no "http" in its URL, so its finish starts the pending URL once and
         * then clears it; the finish of that real page then loads the picture-data script.
         */
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            currWebView.setVisibility(View.VISIBLE);

            if(url.contains("http"))
            {   String profilePicDataJSURL = activity.getResources().getString(R.string.profilePicDataJS);
                currWebView.loadUrl(profilePicDataJSURL);
            }
            else if(urlToLoad != null)
            {   String loadUrl = urlToLoad;
                urlToLoad = null;
                currWebView.loadUrl(loadUrl);
            }
        }

        /**
         * Registers the data under profilePicDataJS on the given view. A non-null url is stored
         * with "&disableTrack=True" appended; for example, "...?id=7" becomes
         * "...?id=7&disableTrack=True". A null url leaves nothing pending.
         */
        public void setPicData(WebView newWebView, String url, profilePicDataJS newData)
        {   currWebView = newWebView;
            urlToLoad = url == null ? null : url+"&disableTrack=True";
            ppdjsData = newData;
            currWebView.addJavascriptInterface(ppdjsData, "profilePicDataJS");
        }

        /**
         * Read by cycleViews so the data can follow its page to another slot.
         */
        public profilePicDataJS getPicData()
        {   return ppdjsData;
        }
    }
}
