/*
 * Robolectric tests that log in against the in-process BackendServer, open list screens through
 * tab icons, drawer rows or the drawer search box, and check each list by reading the cells laid
 * out on screen. The helpers list(), nicks() and text() walk the view tree under the content area,
 * so a check sees only the rows currently drawn, and every step first waits on a condition because
 * loads finish later. Robolectric renders no web pages, so the profile and tag tests fetch the
 * real page from the backend, pull links out of its HTML with link() and hand them to the app's
 * WebViewClient as a tap would. Heart states are told apart by the resource id each drawable was
 * created from.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** Member lists (near me, online, tag search, tracks, updates, drawer lists, search) and the heart on a cell. */
public class ListsTest extends AppTest {

    @Test
    public void nearMeListsMembersNearestFirst() {
        setLocation(32.79, 34.99); // Haifa
        loginAs("dana");
        // Waiting for more than three cells keeps subList(0, 3) in range and lets the list fill
        // past its first rows before the order is checked.
        waitFor("near me grid", () -> nicks().size() > 3);
        assertEquals(List.of("yael", "shir", "maya"), nicks().subList(0, 3));
        assertEquals("0.4 km", text(cell("yael"), R.id.distLabel));
        assertEquals("71 km", text(cell("maya"), R.id.distLabel));
        // With a location set, the message label must stay hidden; the next test checks the case
        // where it is the only thing shown.
        assertFalse(shows(R.id.messageLabel));
    }

    @Test
    public void nearMeWithoutLocationShowsOnlyTheLabel() {
        loginAs("dana");
        // There are no cells to wait for here, so the wait is on the near me request having gone
        // out and the progress bar being gone.
        waitFor("near me reply", () -> BackendServer.requests.stream().anyMatch(r -> r.contains("/lists/nearme.aspx?"))
                && !shows(R.id.MyProgressBar));
        assertEquals("Please enable location services to see nearby members", text(R.id.messageLabel));
        assertTrue(shows(R.id.messageLabel));
        // No children means no cells were drawn next to the label.
        assertEquals(0, list().getChildCount());
    }

    @Test
    public void onlineShowsOnlineMembersFilterLineAndTagSearch() throws Exception {
        loginAs("dana");
        view(R.drawable.online).performClick();
        waitFor("online grid", () -> "Online".equals(text(R.id.titleView))
                && List.of("noa", "omer", "avi", "maya", "shop").equals(nicks()));
        assertTrue(shows(R.id.searchfilterview));
        // trim() drops whitespace around the two filter lines before they are compared.
        assertEquals("Ages 18-99\nAll regions", text(R.id.searchFilterText).trim());

        WebView tags = (WebView) view(R.id.atrafTagsSearchView);
        // The tag cloud is a WebView, so the page it last loaded is fetched from the backend and
        // its Travel link is picked out.
        String travel = link(fetch(shadowOf(tags).getLastLoadedUrl()), "tagsearchname=Travel");
        // Handing the link to the app's WebViewClient stands in for tapping it, which is what
        // switches the list to the tag search.
        shadowOf(tags).getWebViewClient().shouldOverrideUrlLoading(tags, travel);
        waitFor("tag grid", () -> "Travel".equals(text(R.id.titleView))
                && List.of("noa", "yael", "ron", "gal", "shir").equals(nicks()));
    }

    @Test
    public void tabAndDrawerListsShowTheirMembers() {
        // Omer's cell is checked again further down, where it must still fade in fully with no
        // picture.
        BackendServer.data().files.remove("blue.png"); // omer's picture can't be loaded
        loginAs("dana");
        view(R.drawable.tracks).performClick();
        waitFor("tracks", () -> "Tracks".equals(text(R.id.titleView)) && !nicks().isEmpty());
        assertEquals(List.of("noa", "omer", "yael"), nicks());
        // The tracks cell carries two labels built from the same visit count: a sentence and a
        // short count.
        assertEquals("Viewed your profile 3 times", text(cell("noa"), R.id.tracksLabel));
        assertEquals("3 views", text(cell("noa"), R.id.graphTracksText));

        view(R.drawable.updates).performClick();
        waitFor("updates", () -> "Updates".equals(text(R.id.titleView)) && !nicks().isEmpty());
        View noa = cell("noa");
        assertEquals("Looking for someone to travel with", text(noa, R.id.profSentLabel));
        assertEquals("New photo", text(noa, R.id.profViewedLabel));
        ImageView picture = noa.findViewById(R.id.updatesCellImage); // the image id the updates screen names for parallax and fade-in
        // Both conditions are needed: the drawable is set once the picture loads, and the cell
        // only reaches alpha 1 once its fade-in has finished.
        waitFor("picture", () -> picture.getDrawable() != null && noa.getAlpha() == 1f);
        list().scrollListBy(100);
        // Scrolling the list by 100 pixels must also scroll the picture inside its cell, so its
        // scrollY leaves 0.
        assertNotEquals(0, picture.getScrollY());
        list().setSelection(1);
        // setSelection(1) brings the next rows on screen; cell("omer") may be null until then, so
        // it is checked before its alpha is read.
        waitFor("omer shown without picture", () -> cell("omer") != null && cell("omer").getAlpha() == 1f);

        // In each row the first entry is the screen title and the rest are the expected nicks,
        // e.g. {"Commercial", "shop"} expects ["shop"].
        String[][] rows = {{"Favorites", "noa", "avi"}, {"Friends", "omer", "maya"}, {"Commercial", "shop"}};
        int[] icons = {R.drawable.favorites, R.drawable.friends, R.drawable.commercial};
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            tapDrawerRow(icons[i]);
            waitFor(row[0], () -> row[0].equals(text(R.id.titleView)) && !nicks().isEmpty());
            // subList(1, row.length) drops the title; for the Favorites row it leaves ["noa",
            // "avi"].
            assertEquals(List.of(row).subList(1, row.length), nicks());
        }
        // The commercial member's cell shows its offer text in the ageLocation label.
        assertEquals("Cafe Shop: 20% off for members this week", text(cell("shop"), R.id.ageLocation));
    }

    @Test
    public void searchFromDrawerBoxNeedsThreeCharacters() {
        loginAs("dana");
        // Waits until the drawer's search box exists before the menu button opens the drawer.
        waitFor("drawer", () -> view(R.id.searchEditBox) != null);
        view(R.id.menuButton).performClick();
        EditText box = (EditText) view(R.id.searchEditBox);
        // The box is tapped before each entry, as a user would.
        box.performClick();
        box.setText("om");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two characters must raise this alert instead of running a search.
        assertEquals("At least 3 characters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        box.performClick();
        box.setText("ome");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search results", () -> "Search Results".equals(text(R.id.titleView)) && !nicks().isEmpty());
        assertEquals(List.of("omer"), nicks());
    }

    @Test
    public void heartOnCellLikesAndJoins() {
        loginAs("dana");
        view(R.drawable.tracks).performClick();
        waitFor("tracks", () -> "Tracks".equals(text(R.id.titleView)) && cell("yael") != null);
        // heart() returns a resource id, so the outline and double hearts are told apart without
        // looking at pixels.
        assertEquals(R.drawable.heart_outline, heart("yael"));
        assertEquals(R.drawable.heart_double, heart("omer"));

        cell("yael").findViewById(R.id.matchImage).performClick();
        // Liking a member the user does not already share a heart with turns the outline into a
        // full heart, and the backend records it.
        waitFor("heart up", () -> heart("yael") == R.drawable.heart_full);
        assertTrue(BackendServer.member("dana").hearts.contains("yael"));

        cell("noa").findViewById(R.id.matchImage).performClick(); // noa already likes dana
        waitFor("hearts joined", () -> heart("noa") == R.drawable.heart_double);
        assertTrue(BackendServer.member("dana").hearts.contains("noa"));

        // The drawable object itself is kept so a redraw can be seen even when the new drawable
        // comes from the same resource.
        android.graphics.drawable.Drawable shown = ((ImageView) cell("yael").findViewById(R.id.matchImage)).getDrawable();
        BackendServer.stop(); // a tap that can't reach the server leaves the heart as it was
        cell("yael").findViewById(R.id.matchImage).performClick();
        // The wait is on a different object, not a different resource, because the heart is
        // expected to end up as heart_full again.
        waitFor("heart redrawn", () -> ((ImageView) cell("yael").findViewById(R.id.matchImage)).getDrawable() != shown);
        assertEquals(R.drawable.heart_full, heart("yael"));
    }

    @Test
    public void tapOnCellOpensProfileWithPhotosSwipeAndChat() throws Exception {
        loginAs("dana");
        view(R.drawable.tracks).performClick();
        waitFor("tracks", () -> "Tracks".equals(text(R.id.titleView)) && cell("noa") != null);
        // A press of 50 counts as a tap that opens the profile; MessagesTest uses 700 to reach the
        // long-press dialog.
        press(cell("noa"), 50);
        waitFor("profile", () -> view(R.id.modalWebViewContent) != null);
        assertEquals("noa", text(R.id.webViewTitleView));
        WebView web = (WebView) view(R.id.modalWebViewContent);
        // The modal first loads a blank data page; its finish is replayed by hand with that page's
        // data so the modal moves on to the member's page.
        waitFor("blank page", () -> shadowOf(web).getLastLoadData() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "data:text/html," + shadowOf(web).getLastLoadData().data);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page loaded must be the url stored with noa's row in the list's loaded elements.
        assertEquals(cellUrl("noa"), url);

        String page = fetch(url);
        // Fetching the page through the backend is what records dana's visit, so this check relies
        // on the fetch just made.
        assertTrue(BackendServer.member("noa").visitors.containsKey("dana"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // what R.string.profilePicDataJS passes on: the photos the page marks with data-app-pic / data-app-title
        Matcher m = Pattern.compile("data-app-pic=\"([^\"]*)\" data-app-title=\"([^\"]*)\"").matcher(page);
        // Each photo adds ',' plus its address and each title adds "<br>" plus the title, so two
        // photos give ",a,b" and "<br>t1<br>t2", each with a leading separator.
        StringBuilder pics = new StringBuilder(), titles = new StringBuilder();
        while (m.find()) {
            pics.append(',').append(m.group(1));
            titles.append("<br>").append(m.group(2));
        }
        ((AtrafModalView.profilePicDataJS) shadowOf(web).getJavascriptInterface("profilePicDataJS")).setPicData(pics.toString(), titles.toString());
        // Following the page's PhotoSwipe link opens the gallery over the window.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "PhotoSwipe"));
        AtrafGallery gallery = find(main.getWindow().getDecorView(), AtrafGallery.class);
        // Two pages, with the second page's picture loaded as a bitmap, mean both photo addresses
        // passed to setPicData were used.
        waitFor("photos", () -> gallery.getChildCount() == 2 && ((ImageView) gallery.getChildAt(1).findViewById(R.id.galleryPicImage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The first page's title is the member's nick followed by its position out of the two
        // photos.
        assertEquals("noa 1/2", ((TextView) gallery.getChildAt(0).findViewById(R.id.galleryPicTitle)).getText().toString());
        assertEquals(View.VISIBLE, gallery.getChildAt(0).getVisibility());
        main.onBackPressed();
        // Back must close the gallery and take it out of the window.
        assertFalse(gallery.isAttachedToWindow());

        ViewGroup modal = (ViewGroup) view(R.id.modalwebview);
        // Swiping is tried only once the modal's view tagged "disableTouch" is GONE.
        waitFor("swipe ready", () -> modal.findViewWithTag("disableTouch").getVisibility() == View.GONE);
        android.support.v4.view.ViewPager pager = find(modal, android.support.v4.view.ViewPager.class);
        swipe(pager);
        View decor = main.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // The window is drawn into a bitmap on every poll, so the pager's drawing code runs while
        // it settles on the next member.
        waitFor("next profile", () -> { decor.draw(new android.graphics.Canvas(frame)); return "omer".equals(text(R.id.webViewTitleView)); });

        // The pager's second page holds the next member's WebView as its first child.
        WebView omer = (WebView) ((ViewGroup) pager.getChildAt(1)).getChildAt(0);
        String message = link(fetch(cellUrl("omer")), "memberDetailsMessages");
        // The messages link on omer's profile page, fed to that page's WebViewClient, opens the
        // chat with omer.
        shadowOf(omer).getWebViewClient().shouldOverrideUrlLoading(omer, message);
        waitFor("chat", () -> "omer".equals(text(R.id.nick)));
        assertTrue(BackendServer.requests.stream().anyMatch(r -> r.contains("/messages/memberDetailsMessagesXML.aspx?membercode=1003")));
    }

    @Test
    public void secondPinchOnThePhotoSwipeKeepsItsZoomedView() {
        loginAs("dana");
        // The photo swipe is built directly with one image address, one title and start index 0.
        AtrafPhotoSwipe swipe = new AtrafPhotoSwipe(main, new String[] {"http://images.app-site.example/img/green.png"}, new String[] {"noa"}, 0);
        swipe.show();   // as the profile page's photo link does
        // The wait is until the first page has a width, so the touches below land on a laid-out
        // page.
        waitFor("pages laid out", () -> ((ViewGroup) swipe.sv.getChildAt(0)).getChildAt(0).getRight() > 0);
        for (int i = 0; i < 2; i++) {   // a pinch opens the zoomed view; the next one finds it on top
            // A single-finger DOWN at (100, 100) followed by a two-finger MOVE makes a pinch.
            swipe.sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            swipe.sv.dispatchTouchEvent(twoFingerMove());
        }
        ViewGroup root = (ViewGroup) main.mainView.getParent();
        // After both pinches, the last child of the window's root must still be the photo swipe
        // view.
        assertEquals("photoSwipeView", root.getChildAt(root.getChildCount() - 1).getTag());
    }

    // ---- helpers ----

    static MotionEvent twoFingerMove() {
        // Builds one ACTION_MOVE event with two pointers, at (100, 100) and (300, 300).
        MotionEvent.PointerProperties[] finger = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Both pointer properties start with id 0, so the second finger needs its own id.
        finger[1].id = 1;
        at[0].x = at[0].y = 100;
        at[1].x = at[1].y = 300;
        // The arguments after the coordinates are metaState 0, buttonState 0, xPrecision 1,
        // yPrecision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, finger, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Returns the first AbsListView among the children of contentViews, or null when the screen
     * shows none.
     */
    AbsListView list() {
        ViewGroup content = (ViewGroup) view(R.id.contentViews);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof AbsListView) return (AbsListView) content.getChildAt(i);
        return null;
    }

    /** The nicks of the cells on screen, top to bottom. */
    List<String> nicks() {
        // A missing list gives an empty list instead of an exception, so waits on nicks() just
        // stay false; rows without a nick label are skipped.
        List<String> nicks = new ArrayList<>();
        AbsListView list = list();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView nick = list.getChildAt(i).findViewById(R.id.nickNameLabel);
            if (nick != null) nicks.add(nick.getText().toString());
        }
        return nicks;
    }

    String cellUrl(String nick) {
        // Reads the name and url from the element maps held by the list's page loader; returns
        // null if no element has that name.
        for (Object r : ((AtrafListView2) list()).atrafAbsListView.pgLoader.elementsObj)
            if (nick.equals(((java.util.Map<?, ?>) r).get("name"))) return (String) ((java.util.Map<?, ?>) r).get("url");
        return null;
    }

    /**
     * Throws if the view has no TextView with that id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * getCreatedFromResId gives the drawable resource the heart image was loaded from.
     */
    int heart(String nick) {
        return shadowOf(((ImageView) cell(nick).findViewById(R.id.matchImage)).getDrawable()).getCreatedFromResId();
    }

    /** A finger moving from right to left across the view. */
    void swipe(View v) {
        // Moves from 90% to 10% of the width in eight steps of 10% each, 10 apart in time; for a
        // width of 1000, x goes 900, 800, ... 100.
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, x = v.getWidth() * 0.9f, step = v.getWidth() * 0.1f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        // The UP comes at the last MOVE's position, t + 90.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_UP, x - 8 * step, y, 0));
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    static String fetch(String url) throws Exception {
        // Reads the whole response as UTF-8; the stream is closed by try-with-resources.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first link of the page whose address holds the text. */
    static String link(String page, String contains) {
        // Only double-quoted href values match, and the search text is quoted so it is taken
        // literally.
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(contains) + "[^\"]*)\"").matcher(page);
        assertTrue("link with " + contains, m.find());
        // Turning &amp; back into & gives an address that can be loaded or passed to a
        // WebViewClient.
        return m.group(1).replace("&amp;", "&");
    }
}
