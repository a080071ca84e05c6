/*
 * Checks the navigation drawer's own-profile entries under Robolectric against the stub
 * BackendServer. Each test logs a member in, taps a drawer row or button, and compares what the
 * app opens or stores with the server's member data. Web-page entries are checked by the URL the
 * top modal's WebView loaded. The expected URLs are built by page from a fixed path and dana's
 * query string. Links inside pages are found by fetching the same page over HTTP and matching its
 * href, then handed to the WebView client as if tapped. Photo uploads run through Robolectric's
 * camera surface callbacks or the Album provider registered for the media authority.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

/** The drawer's profile entries: header, sentence, photos, settings, web pages, boost. */
public class DrawerTest extends AppTest {
    /**
     * The query string that dana's page URLs are expected to end with, compared literally.
     */
    private static final String DANA = "?a=d4n4a7MSW&b=1001";

    @Test
    public void headerShowsMyProfileAndEditOpensAccountPage() {
        loginAs("dana");
        // Waits, because the header's profile data arrives after login.
        waitFor("my nick", () -> "dana".equals(text(R.id.profileNick)));
        assertEquals("Tel Aviv", text(R.id.profileLocation));
        waitFor("my photo", () -> ((ImageView) view(R.id.profilePic)).getDrawable() != null);
        view(R.id.editb).performClick();
        // The edit button must open the account page.
        assertEquals(page("editAccount.aspx"), loadedUrl());
    }

    @Test
    public void profileSentenceIsShownAndStoredCut() {
        loginAs("dana");
        tapDrawerRow(R.drawable.speaker);
        waitFor("editor", () -> view(R.id.inputText) != null);
        EditText edit = (EditText) view(R.id.inputText);
        waitFor("my sentence", () -> edit.getText().toString().equals("Coffee, the sea and good music"));
        // Leading and trailing spaces plus a final clause. The server is expected to keep the text
        // trimmed and without the trailing ", always".
        edit.setText(" Long walks, old films and strong coffee at sunrise, always ");
        ((View) edit.getParent()).findViewById(R.id.updateButton).performClick();
        waitFor("editor closed", () -> view(R.id.inputText) == null);
        assertEquals("Long walks, old films and strong coffee at sunrise", BackendServer.member("dana").sentence);
    }

    @Test
    public void photoFromCameraIsUploaded() throws Exception {
        loginAs("dana");
        tapDrawerRow(R.drawable.photos);
        WebView photos = webView();
        assertEquals(page("editPictures.aspx"), shadowOf(photos).getLastLoadedUrl());
        // The add-photo dialog offers two choices, and item 0 opens the camera.
        AlertDialog choice = tapAddPhoto(photos);
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(0);
        waitFor("camera", () -> view(R.id.surfaceview) != null);
        SurfaceView camera = (SurfaceView) view(R.id.surfaceview);
        for (SurfaceHolder.Callback c : shadowOf(camera).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(camera.getHolder());   // what Android does once the surface exists
        view(R.id.snapshotbutton).performClick();
        assertTrue(shows(R.id.sendbutton));
        view(R.id.sendbutton).performClick();
        // dana starts with two photos, so a third one marks the finished upload.
        waitFor("upload", () -> BackendServer.member("dana").photos.size() == 3);
        // The photos page is reloaded exactly once after the upload.
        waitFor("photos page reloaded", () -> shadowOf(photos).getReloadInvocations() == 1);
        // The photo counter in personal data follows the upload.
        assertEquals("3", main.personalData.getData(0, "counterPics"));
    }

    @Test
    public void photoFromAlbumIsPreviewedAndUploaded() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get(Album.PHOTO));   // the provider hands the picture on in two parts
        // Supplies the picture for item id 7 as two joined streams. A reader that stops after one
        // read would get only the first 100 bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"),
                () -> new SequenceInputStream(new ByteArrayInputStream(png, 0, 100), new ByteArrayInputStream(png, 100, png.length - 100)));
        previewFromAlbum();
        view(R.id.sendbutton).performClick();
        waitFor("upload", () -> BackendServer.member("dana").photos.size() == 3);
        // The stored file must equal the PNG, which shows both parts were read.
        assertArrayEquals(png, BackendServer.data().files.get(BackendServer.member("dana").photos.get(2)));
        // The album view is closed after sending.
        assertNull(view(R.id.albumview));
    }

    @Test
    public void photoTheServerRefusesIsNotCounted() throws Exception {
        previewFromAlbum();
        BackendServer.member("dana").maxUploadPics = 2;   // the limit changed on the site meanwhile
        view(R.id.sendbutton).performClick();
        // Waits until the upload's progress dialog has been shown and closed again.
        waitFor("upload ended", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // One more second lets any delayed main-thread work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A refused upload leaves the counter at 2 and clears the uploading flag.
        assertEquals("2", main.personalData.getData(0, "counterPics"));
        assertFalse(main.uploadingProfilePhoto);
    }

    @Test
    public void pickedImageIsPreviewed() {
        loginAs("dana");
        // This message is sent straight to the main handler and must start an activity for result.
        main.thisHandler.sendEmptyMessage(453);
        waitFor("picker", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // FLAG_ACTIVITY_NEW_TASK must be absent, because with it Android cancels the result before
        // the picker answers.
        assertEquals(0, pick.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns album item 7 as the picked image.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        waitFor("preview", () -> shows(R.id.previewView));
    }

    @Test
    public void atThePhotoLimitTheDialogShowsOnlyTheLimit() throws Exception {
        loginAs("maya");
        tapDrawerRow(R.drawable.photos);
        AlertDialog limit = tapAddPhoto(webView());
        // At the limit, the dialog carries only a message and has no list of choices.
        assertEquals("You can upload up to 1 photos. Delete a photo to add a new one.", shadowOf(limit).getMessage().toString());
        assertNull(limit.getListView());

        WebView photos = webView();   // deleting a photo (the page's delete link) makes room again
        String delete = link(photos, "delete_picture");
        // Tells the WebView client that the delete page started, then fetches it so that the
        // server deletes the photo.
        shadowOf(photos).getWebViewClient().onPageStarted(photos, delete, null);
        fetch(delete);
        assertEquals(0, BackendServer.member("maya").photos.size());
        // With room again, the two choices come back.
        assertEquals(2, tapAddPhoto(photos).getListView().getCount());
    }

    @Test
    public void withoutPhotoTheTopBarAsksForOne() {
        BackendServer.member("tom").tags.add(1);   // no tags alert in the way
        loginAs("tom");
        waitFor("missing photo alert", () -> !main.checkMissingPhoto);
        view(R.drawable.tracks).performClick();
        assertTrue(shows(R.id.topbaralert));
        assertEquals("Add a profile photo so members can see you", text(R.id.popupText));
        view(R.id.topbaralert).performClick();
        // tom's own query string takes the place of dana's.
        assertEquals(page("editPictures.aspx").replace(DANA, "?a=t0m8c1MSW&b=1009"), loadedUrl());
        // The photos page opens together with the add-photo choice dialog.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        assertFalse(shows(R.id.topbaralert));
    }

    @Test
    public void soundAlertSwitchesAreStoredAndUsed() {
        loginAs("dana");
        tapDrawerRow(R.drawable.notifsound);
        // Sound alerts start off in three places: the switch, the stored preference and the static
        // flag.
        assertFalse(view(R.id.left_drawer).findViewWithTag("notifSwitch").isSelected());
        assertEquals("0", prefs("soundAlert"));
        assertEquals(0, GCMIntentService.soundAlert);

        // The push is handled while the activity is paused, and the resulting notification is
        // checked for a sound.
        controller.pause();
        Robolectric.buildService(AtrafFirebaseMessagingService.class).create().get()
                .handleIntent(new Intent().putExtra("pid", "atraf").putExtra("msg", "New message from noa"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // With the alert off, the notification has no sound.
        assertNull(n.sound);
        controller.resume();

        main.displayScreen(R.drawable.profile);   // the settings screen's entry (no layout view carries this id)
        assertEquals("My Profile", text(R.id.profileTitleView));
        ToggleButton sound = (ToggleButton) view(R.id.soundAlertToggleButton);
        assertFalse(sound.isChecked());
        sound.performClick();
        // One click turns on both the stored preference and the static flag.
        assertEquals("1", prefs("soundAlert"));
        assertEquals(1, GCMIntentService.soundAlert);
        view(R.id.profileButton1).performClick();
        assertEquals(page("editProfile.aspx"), loadedUrl());
    }

    @Test
    public void webPagesOpenWithMyCodes() {
        loginAs("dana");
        // Rows and expected pages pair by index. The last page is on another host but still
        // carries dana's query string.
        int[] rows = {R.drawable.profinfo, R.drawable.acctdetails, R.drawable.usertags, R.drawable.browsesettings,
                R.drawable.chat, R.drawable.extra3};
        String[] pages = {page("editProfile.aspx"), page("editAccount.aspx"), page("editTags.aspx"), page("onlineSettings.aspx"),
                page("chatRoom.aspx"), "https://www.portal.example/upgradeMembers/upgradeDescPopUp.asp" + DANA};
        for (int i = 0; i < rows.length; i++) {
            tapDrawerRow(rows[i]);
            assertEquals(pages[i], loadedUrl());
            // Each page is closed before the next row, so webView reads the new modal and not the
            // old one.
            main.closeModalView(null);
        }
        view(R.drawable.messages).performClick();
        view(R.id.savedMessagesButton).performClick();
        assertEquals(page("savedMessages.aspx"), loadedUrl());
        main.closeModalView(null);
        view(R.drawable.online).performClick();
        view(R.id.searchfilterview).performClick();
        assertEquals(page("searchSettings.aspx"), loadedUrl());
    }

    @Test
    public void savedSearchSettingsCloseThePageAndShowOnline() throws Exception {
        loginAs("dana");
        view(R.drawable.online).performClick();
        view(R.id.searchfilterview).performClick();
        WebView settings = webView();
        // the page's form, as the WebView would post it; the server answers with the closing title
        String reply = post(shadowOf(settings).getLastLoadedUrl(), "ageFrom=25&ageTo=30&searchRegion=&save=1");
        // Takes the title out of the server's reply and hands it to the chrome client as the page
        // would. That title must close the modal.
        settings.getWebChromeClient().onReceivedTitle(settings, reply.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        assertNull(main.getTopViewObject());
        // String.valueOf keeps a null text from throwing while the list is still loading.
        waitFor("online list with my filter", () -> String.valueOf(text(R.id.searchFilterText)).contains("25-30"));
    }

    @Test
    public void boostSucceedsThenIsTooSoon() {
        loginAs("dana");
        tapDrawerRow(R.drawable.boost2);
        waitFor("boost message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your profile is at the top of the online list for the next 3 minutes", shadowOf(message).getMessage().toString());
        assertNotNull(view(R.drawable.boost2).findViewWithTag("disabledItem"));
        message.dismiss();
        // The request count before the second tap, which must not reach the server while the row
        // is disabled.
        int requests = BackendServer.requests.size();
        tapDrawerRow(R.drawable.boost2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(requests, BackendServer.requests.size());

        // After three minutes the row is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(view(R.drawable.boost2).findViewWithTag("disabledItem"));
        tapDrawerRow(R.drawable.boost2);
        // The same dialog object shows again, now with the wait message.
        waitFor("too soon", () -> message.isShowing());
        assertTrue(shadowOf(message).getMessage().toString().startsWith("You can boost your profile again in"));
    }


    private static String page(String name) {
        // For example, page("editTags.aspx") is the service's pages path, then that name, then
        // DANA.
        return "https://iphone.service.example/pages/" + name + DANA;
    }

    private WebView webView() {
        // Waits for a top modal, then takes its WebView; the cast assumes the top object is a
        // View.
        waitFor("web page", () -> main.getTopViewObject() != null);
        return (WebView) ((View) main.getTopViewObject()).findViewById(R.id.modalWebViewContent);
    }

    /** The URL the top modal's WebView loaded; a profile-style modal first shows a blank page, finished here. */
    private String loadedUrl() {
        WebView w = webView();
        ShadowWebView s = shadowOf(w);
        // Waits for either a URL load or a loadData call.
        waitFor("page load", () -> s.getLastLoadedUrl() != null || s.getLastLoadData() != null);
        if (s.getLastLoadedUrl() == null)
            s.getWebViewClient().onPageFinished(w, "data:text/html," + s.getLastLoadData().data);
        return s.getLastLoadedUrl();
    }

    /** Logs dana in and picks the album's picture from the photos page, up to its preview. */
    private void previewFromAlbum() throws Exception {
        // Registers Album under the media authority before login.
        Robolectric.setupContentProvider(Album.class, "media");
        loginAs("dana");
        tapDrawerRow(R.drawable.photos);
        // Item 1 of the add-photo dialog is the album.
        shadowOf(tapAddPhoto(webView())).clickOnItem(1);
        waitFor("album", () -> view(R.id.albumview) != null && ((GridView) view(R.id.albumview)).getChildCount() == 1);
        GridView album = (GridView) view(R.id.albumview);
        album.performItemClick(album.getChildAt(0), 0, 0);
        waitFor("preview", () -> shows(R.id.previewView));
    }

    /** Taps the photos page's add link and returns the dialog it opens. */
    private AlertDialog tapAddPhoto(WebView photos) throws Exception {
        // shouldOverrideUrlLoading must return true, meaning the app handled the link itself.
        assertTrue(shadowOf(photos).getWebViewClient().shouldOverrideUrlLoading(photos, link(photos, "addNewPicture")));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first link of the page the WebView shows (as the server gives it) whose URL holds this word. */
    private static String link(WebView w, String word) throws Exception {
        // (?s) lets the dot cross lines, and the lazy .*? before href makes the first matching
        // link win. If no href holds the word, the whole page comes back unchanged.
        return fetch(shadowOf(w).getLastLoadedUrl()).replaceAll("(?s).*?href=\"([^\"]*" + word + "[^\"]*)\".*", "$1").replace("&amp;", "&");
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The device's photo album (MediaStore) with one picture. */
    public static class Album extends ContentProvider {
        /**
         * A path relative to the working directory. openFile serves this file, and the tests read
         * the same file for comparison.
         */
        static final String PHOTO = "stubs/server/data/files/red.png";

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals(MediaStore.Images.Media._ID) ? 7 : columns[i].equals(MediaStore.Images.Media.DATA) ? "/sdcard/DCIM/red.png" : 0;
            c.addRow(row);
            return c;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the same file for any URI, read-only.
            return ParcelFileDescriptor.open(new File(PHOTO), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Setting doOutput turns the default GET into a POST, with the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String prefs(String key) {
        // Reads the app's atrafdt preferences; returns null when the key was never stored.
        return app.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).getString(key, null);
    }
}
