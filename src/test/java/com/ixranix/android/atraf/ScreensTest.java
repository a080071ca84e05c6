/*
 * Drives the logged-in main activity under Robolectric and checks both what it shows and what it
 * sends to BackendServer. The helpers dig into the live view tree: top() gives the modal lying
 * over the main layout, shownScreen() the screen placed in contentViews, and nextStartedUrl() the
 * data of the next view intent the activity started. Each test first logs in with AppTest's
 * loginAs, then taps, presses keys or feeds WebViewClient callbacks by hand, because no real page
 * loads. The server side is checked through the member records and the request log that
 * BackendServer keeps.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Drawer info rows, suspend, deep link, login-driven extras, AR360, keys and memory. */
public class ScreensTest extends AppTest {

    /**
     * Polls, because the intent can be started only after background work ends; taking it removes
     * it from the shadow's queue, so the next call sees the next intent.
     */
    private String nextStartedUrl() {
        // A one-element array, because the lambda can only capture effectively final locals, yet
        // it must hand the intent it found back to this method.
        Intent[] i = {null};
        waitFor("started activity", () -> (i[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, i[0].getAction());
        return i[0].getDataString();
    }

    /** Robolectric draws no frames: computeScroll, which a frame would call, moves the drawer on. */
    private boolean drawerOpen() {
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        drawer.computeScroll();
        // Only the left drawer counts; a drawer still moving after computeScroll reads as not
        // open, so callers poll.
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Returns null while the main layout is absent, as on the login screen, so callers can poll
     * for a modal without a null pointer; with the layout present it may still be null when no
     * modal is open.
     */
    private View top() {
        return view(R.id.mainLayout) == null ? null : (View) main.getTopViewObject();
    }

    /**
     * Sends both down and up, since a handler that acts on the key-up would miss a lone down;
     * idling the main looper then runs the work the key posted.
     */
    private void pressKey(int code) {
        View window = main.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depends on the layout order: the 360 button is the second child of the saved-messages
     * button's parent.
     */
    private View button360() {
        return ((ViewGroup) view(R.id.savedMessagesButton).getParent()).getChildAt(1);
    }

    private Object shownScreen() {
        // Reads the "screenName" parameter of the carpet view in the first child of contentViews.
        return ((AtrafCarpetView2) ((ViewGroup) view(R.id.contentViews)).getChildAt(0)).getScreenParams().get("screenName");
    }

    /** The page a member profile modal shows once its blank first page has loaded. */
    private String profilePage(View modal) {
        WebView wv = modal.findViewById(R.id.modalWebViewContent);
        waitFor("blank page", () -> shadowOf(wv).getLastLoadData() != null);
        // Finishing the blank page by hand is what makes the modal load the profile itself; the
        // URL passed matches the blank body.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "data:text/html,<body id='clearWV'></body>");
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void suspendProfileLogsOutAndServerRefusesLogin() throws Exception {
        // Confirming suspension must log out, flag the member as suspended on the server and post
        // the cancel request; after that, the member's right password is refused with the same
        // toast as a wrong one.
        loginAs("dana");
        tapDrawerRow(R.drawable.susprofile);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Suspend your profile? You will be logged out and hidden from all members.",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("login screen", () -> view(R.id.loginButton) != null);
        assertTrue(BackendServer.member("dana").suspended);
        assertTrue(BackendServer.requests.stream().anyMatch(r -> r.startsWith("POST https://api.service.example/main/cancelProfile.aspx")));
        ((TextView) view(R.id.userNameEdit)).setText("dana");
        ((TextView) view(R.id.passwordEditText)).setText("dana123");
        view(R.id.loginButton).performClick();
        waitFor("refusal", () -> "Error: incorrect user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(R.id.loginButton));
    }

    /**
     * The about screen's tagged rows and the drawer's terms and contact rows all leave through
     * view intents: mail ones as mailto links, pages as web links.
     */
    @Test
    public void aboutScreenAndInfoRowsOpenTheirPagesAndMail() throws Exception {
        loginAs("dana");
        tapDrawerRow(R.drawable.info);
        View about = top();
        about.findViewWithTag("tellFriend").performClick();
        assertTrue(nextStartedUrl().startsWith("mailto:?Subject=Atraf Android app"));
        about.findViewWithTag("termsUse").performClick();
        assertEquals("https://www.portal.example/Landing_Page/default.aspx?PageId=39", nextStartedUrl());
        tapDrawerRow(R.drawable.tou);
        assertEquals("https://www.portal.example/Landing_Page/default.aspx?PageId=39", nextStartedUrl());
        tapDrawerRow(R.drawable.contact);
        assertEquals("mailto:support@portal-mail.example", nextStartedUrl());
        assertEquals(-1, drawerRow(R.drawable.parties)); // English drawers leave the events row out
    }

    @Test
    public void deepLinkOpensMemberProfileAtStartAndLater() {
        // Storing the member's credentials first lets the new activity skip the login screen and
        // act on the link at once.
        app.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).edit().putString("mswStr", BackendServer.member("dana").msw)
                .putString("mcStr", BackendServer.member("dana").code).commit();
        // A new activity is started straight from the view intent; the link's path holds the
        // member code the profile URL is expected to carry.
        controller = Robolectric.buildActivity(AtrafMain.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://my.link.example/1002"))).setup();
        main = controller.get();
        waitFor("profile modal", () -> top() != null);
        assertEquals("http://api.service.example/members/memberDetails.aspx?membercode=1002", profilePage(top()));
        WebView wv = top().findViewById(R.id.modalWebViewContent);
        // Finishing the profile page itself must not bring the blank page back or load again; the
        // URL read next is the baseline for the error check.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
        String shown = shadowOf(wv).getLastLoadedUrl();
        // A load error of the profile page itself leaves it as it is, rather than loading it again and again.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED",
                "http://api.service.example/members/memberDetails.aspx?membercode=1002");
        assertEquals(shown, shadowOf(wv).getLastLoadedUrl());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertNull(top());
        // newIntent hands a second link to the running activity, as when a link is opened while
        // the app is already up.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://my.link.example/1003")));
        waitFor("second profile", () -> top() != null);
        assertEquals("http://api.service.example/members/memberDetails.aspx?membercode=1003", profilePage(top()));
        pressKey(KeyEvent.KEYCODE_BACK);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.link.example")));
        // Two seconds of idle time gives any delayed work a chance to open a modal before the
        // check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(top()); // the site's home page names no member
    }

    @Test
    public void loginReplyTurnsOnAdsSplashAdTravelAndRenewAlerts() {
        // Two runs of two-byte letters, an odd byte apart: some read of the reply ends inside a letter.
        String he = "המנוי\u00a0שלך\u00a0מסתיים\u00a0היום\u00a0חדשו\u00a0אותו\u00a0כדי\u00a0להמשיך\u00a0".repeat(3);
        // The English text and two copies of the long non-ASCII run make a reply that will not fit
        // in one read.
        String renew = "Your Atraf Extra ends today " + he + " " + he;
        // The server's login reply for this member carries the renew text as its alert option.
        BackendServer.member("gal").opts.put("dayEndVipAlert", renew);
        loginAs("gal");
        assertTrue(shows(R.id.atrafAdBannerView));
        // The banner page carries the member's two credential values as its a and b query
        // parameters.
        assertTrue(shadowOf((WebView) view(R.id.atrafAdBannerView)).getLastLoadedUrl().contains("/pages/adBanner.aspx?a=g4l6a9MSW&b=1011"));
        assertEquals(renew, text(R.id.popupText)); // whole, though the reply is read in pieces
        assertEquals("Renew", text(R.id.actionButton));
        // The splash ad comes after login without any tap; its first child is the clickable ad.
        waitFor("splash ad", () -> top() != null && "splashAd".equals(top().getTag()));
        ((ViewGroup) top()).getChildAt(0).performClick();
        assertEquals("http://www.portal.example/", nextStartedUrl());
        // The travel alert follows the splash ad, with the same credential parameters on its page.
        waitFor("travel alert", () -> top() != null && "travelWV".equals(top().getTag()));
        assertTrue(shadowOf((WebView) top()).getLastLoadedUrl().startsWith("http://mobile.datingsite.example/english/travels/locationPopup.aspx?a=g4l6a9MSW&b=1011"));
    }

    @Test
    public void loginReplyAsksForTagsOrTheOtherApp() throws Exception {
        loginAs("tom");
        assertEquals("Add tags to your profile so members with the same interests find you", text(R.id.popupText));
        // Tapping the top-bar alert opens a modal whose web view loads the tag-editing page.
        view(R.id.topbaralert).performClick();
        WebView tags = top().findViewById(R.id.modalWebViewContent);
        assertEquals("https://iphone.service.example/pages/editTags.aspx?a=t0m8c1MSW&b=1009", shadowOf(tags).getLastLoadedUrl());
        tapDrawerRow(R.drawable.exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("login screen", () -> view(R.id.loginButton) != null);
        ((TextView) view(R.id.userNameEdit)).setText("shir");
        ((TextView) view(R.id.passwordEditText)).setText("shir123");
        // This second member belongs to the other app, so login must stop at a dialog instead of
        // the main screen.
        view(R.id.loginButton).performClick();
        waitFor("wrong-app dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog wrongApp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please download AG Android app in order to login to your account", shadowOf(wrongApp).getMessage().toString());
        wrongApp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.ixranix.android.atrafgirls&hl=en", nextStartedUrl());
        // Agreeing to get the other app opens its store page and leaves the main layout unbuilt.
        assertNull(view(R.id.mainLayout));
    }

    @Test
    public void arInfoScreenConfirmsOnce() {
        loginAs("dana");
        button360().performClick();
        ViewGroup info = (ViewGroup) top();
        assertEquals("AR360Splash", info.getTag());
        assertEquals(R.drawable.info360_en, shadowOf(((ImageView) info.getChildAt(0)).getDrawable()).getCreatedFromResId());
        info.getChildAt(1).performClick();
        assertNull(top());
        button360().performClick();
        assertNull(top());
    }

    @Test
    public void arSoonScreenWhenServerSaysSoon() {
        // A show360Flag of "-1" in the login reply turns the 360 button into a "soon" picture with
        // no confirm child.
        BackendServer.member("dana").opts.put("show360Flag", "-1");
        loginAs("dana");
        button360().performClick();
        ViewGroup soon = (ViewGroup) top();
        assertEquals(1, soon.getChildCount());
        assertEquals(R.drawable.soon360_en, shadowOf(((ImageView) soon.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backClosesModalThenDrawerThenShowsNearMeThenLeaves() throws Exception {
        loginAs("dana");
        tapDrawerRow(R.drawable.info);
        pressKey(KeyEvent.KEYCODE_BACK);
        assertNull(top());
        pressKey(KeyEvent.KEYCODE_MENU);
        waitFor("drawer", () -> drawerOpen());
        pressKey(KeyEvent.KEYCODE_BACK);
        // Closing is animated, so the state is polled; drawerOpen pushes the animation on each
        // time it is asked.
        waitFor("drawer closed", () -> !drawerOpen());
        // The online tab's view is found under the same id as its drawable.
        view(R.drawable.online).performClick();
        assertEquals("online", shownScreen());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals("nearme", shownScreen());
        assertFalse(main.isFinishing());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void volumeKeysDriveRingStreamAndLowMemoryTrimsImageCache() {
        loginAs("dana");
        AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Volume up must move the ring stream by one step, 3 to 4, instead of the media stream.
        am.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_RING));
        // Ten 64 by 64 ARGB bitmaps, 16,384 bytes each, about 160 KB in all, so a trim has
        // something to drop.
        for (int i = 0; i < 10; i++)
            main.imageCache.put("img" + i, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        int before = main.imageCache.size();
        main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Only a drop in the entry count is checked, not how many entries go.
        assertTrue(main.imageCache.size() < before);
    }
}
