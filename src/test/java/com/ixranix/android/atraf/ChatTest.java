/*
 * Drives the app's one-to-one chat screen under Robolectric against the stub BackendServer, and
 * checks both what the message list shows and what the server stored. Inherited helpers such as
 * view, cell, press, waitFor and loginAs reach into the main activity. Local helpers turn the
 * chat's ListView rows into plain strings (history) and test whether the last row has come back
 * from the server (lastFromServer). BackendServer.requests and BackendServer.data() are the shared
 * state that tests read before and after an action, to prove a new load or a new stored message.
 * Each test logs in, opens a chat with openChat and then acts on it. Camera, media store and media
 * player are replaced by a shadow, a content provider and listeners defined here, so attachments
 * carry real bytes.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;

/** The chat with one member. */
public class ChatTest extends AppTest {

    /** The user works the touch screen (only then does the chat list scroll to new rows). */
    @Before
    public void touchMode() {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
    }

    /** The user leaves the app: Android destroys it, which closes open chats and stops their polling. */
    @After
    public void leaveApp() {
        // The null check skips teardown when no activity controller exists. The calls then run the
        // lifecycle backward in the order pause, stop, destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Searches for the id only inside the chat view, so the same id on another screen cannot
     * match. Returns null while no chat is open, rather than throwing.
     */
    private View chat(int id) {
        View c = view(R.id.chatmsgview);
        return c == null ? null : c.findViewById(id);
    }

    /**
     * The cast holds only while that id names a ListView in the chat layout.
     */
    private ListView messages() {
        return (ListView) chat(R.id.messageList);
    }

    /** The chat's messages top to bottom: their text, or the kind of attachment. */
    private List<String> history() {
        List<String> l = new ArrayList<>();
        // messages() is looked up again on every pass. When no chat is open, the list is null and
        // the loop yields an empty history.
        for (int i = 0; messages() != null && i < messages().getCount(); i++)
            if (messages().getItemAtPosition(i) instanceof Map) {
                Map<?, ?> r = (Map<?, ?>) messages().getItemAtPosition(i);
                // A missing or empty content falls back to the attachment type. A photo message
                // without text therefore reads as "type 2".
                l.add(r.get("content") != null && !r.get("content").equals("") ? (String) r.get("content") : "type " + r.get("messageAttachedType"));
            }
        return l;
    }

    /** The last message once the server has it (not a pending one). */
    private boolean lastFromServer(String what) {
        List<String> h = history();
        // Returns false on an empty chat or when the last text differs, before any list position
        // is computed.
        if (h.isEmpty() || !h.get(h.size() - 1).equals(what)) return false;
        // history leaves out headers, so the header count is added back to reach the list
        // position. With one archive header and three messages, the last row is position 1 + 3 - 1
        // = 3. A row counts as coming from the server only when its map has a deletemsg entry.
        return ((Map<?, ?>) messages().getItemAtPosition(messages().getHeaderViewsCount() + h.size() - 1)).get("deletemsg") != null;
    }

    /** The lowest row on screen that shows this text or attachment header. */
    private View row(String shown) {
        View found = null;
        // Walks only the child views currently laid out, so a row scrolled off screen is not
        // found.
        for (int i = 0; i < messages().getChildCount(); i++)
            for (int id : new int[]{R.id.chatMsgTextView, R.id.attPicsHeader}) {
                View t = messages().getChildAt(i).findViewById(id);
                // A later match overwrites an earlier one, so with repeated text the lowest
                // visible row wins. Views that are not shown never match.
                if (t != null && t.isShown() && ((TextView) t).getText().toString().equals(shown)) found = messages().getChildAt(i);
            }
        return found;
    }

    /** Every attachment upload so far went over HTTPS (they carry the session values). */
    private static boolean uploadsSecure() {
        // Also returns true when no upload was made, because allMatch on an empty stream is true.
        return BackendServer.requests.stream().filter(r -> r.contains("/messageAttachedPhoto.aspx")).allMatch(r -> r.startsWith("POST https://"));
    }

    private Store.Message lastOnServer() {
        // Needs at least one stored message; on an empty list, get(-1) throws
        // IndexOutOfBoundsException.
        List<Store.Message> l = BackendServer.data().messages;
        return l.get(l.size() - 1);
    }

    private long chatLoads() {
        // Counts every chat-messages request in the server's log so far. Callers compare this
        // count before and after an action to detect a fresh load.
        return BackendServer.requests.stream().filter(r -> r.contains("/memberDetailsMessagesXML.aspx")).count();
    }

    /** Opens the chat from the messages tab and waits until the server's copy is shown. */
    private void openChat(String nick) {
        // The count is taken before the click, so the wait below needs a newer load and not just a
        // history already on screen.
        long loads = chatLoads();
        view(R.drawable.messages).performClick();
        waitFor("chat with " + nick, () -> {
            // Presses the member's cell only while no chat view exists, so the press repeats until
            // the chat opens.
            if (view(R.id.chatmsgview) == null && cell(nick) != null)
                press(cell(nick), 50); // again if the list was refreshed under the finger
            // The wait ends when a new load has happened, some message is listed and the header
            // nick matches, which rules out a stale chat with another member.
            return chatLoads() > loads && !history().isEmpty() && ((TextView) chat(R.id.nick)).getText().toString().equals(nick);
        });
        pass(300);
    }

    private void send(String text) {
        ((TextView) chat(R.id.chatMsgTextView)).setText(text);
        // Waits until the app enables the send button in response to the new text.
        waitFor("send button", () -> chat(R.id.chatSendButton).isEnabled());
        chat(R.id.chatSendButton).performClick();
    }

    /** Lets the app's clock run on for a while. */
    private void pass(long ms) {
        // Uses uptimeMillis, the clock the app's handlers are timed on. For example, pass(600)
        // called at 1000 waits until that clock reads 1600 or more.
        long end = SystemClock.uptimeMillis() + ms;
        waitFor(ms + " ms", () -> SystemClock.uptimeMillis() >= end);
    }

    /** Opens the options panel the way a user does: the first press brings up the keyboard, which resizes the window. */
    private void openOptions() {
        // Fakes the keyboard: while it is shown, the content view gets 200 px of bottom padding,
        // and none once it is hidden. This resizes the window the way a real keyboard would.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setSoftInputVisibilityHandler(
                shown -> main.findViewById(android.R.id.content).setPadding(0, 0, 0, shown ? 200 : 0));
        // The first click only brings up the keyboard. After 600 ms, a second click opens the
        // panel.
        chat(R.id.chatOptionButton).performClick();
        pass(600);
        chat(R.id.chatOptionButton).performClick();
        waitFor("options", () -> chat(R.id.optionsView).isShown());
    }

    private AlertDialog longPress(View row) {
        // The long press goes to the row itself, where the app's long-click handling sits.
        row.performLongClick();
        // Returns whichever dialog Robolectric recorded last. If the press opened none, this is an
        // older dialog or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void conversationShowsHistorySendsReceivesAndKeepsIt() throws Exception {
        loginAs("dana");
        openChat("noa");
        // noa's stored history: two texts with a type 2 attachment between them.
        assertEquals(Arrays.asList("How was your trip?", "type 2", "Great! Here is a photo from the trip"), history());
        // The text holds % and +, so it must survive the send path's encoding and reach the store
        // unchanged.
        send("Dinner at 8? 100% + dessert");
        waitFor("sent message on the server", () -> lastFromServer("Dinner at 8? 100% + dessert"));
        // Store.Message reads as sender>recipient:text.
        assertEquals("dana>noa:Dinner at 8? 100% + dessert", lastOnServer().toString());

        // Locking the store keeps this write from interleaving with any server-side use that locks
        // the same object.
        synchronized (BackendServer.data()) {
            // Puts noa's reply to dana straight into the store, as if it had been sent from
            // another device.
            BackendServer.data().add("noa", "dana", -1, "", "Great, see you");
        }
        // These are the push extras; startCommand hands them to a freshly created messaging
        // service.
        Intent push = new Intent().putExtra("pid", "atraf").putExtra("msg", "noa: Great, see you");
        Robolectric.buildService(AtrafFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // The reply must come from the server (deletemsg set) and also be visible on screen.
        waitFor("reply on screen", () -> lastFromServer("Great, see you") && row("Great, see you") != null);

        // reopened from noa's profile (online tab), through its message link
        chat(R.id.webViewBackButton).performClick();
        view(R.drawable.online).performClick();
        waitFor("noa online", () -> cell("noa") != null);
        View cell = cell("noa");
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        // The cell's item map holds the profile page URL. The page is fetched below to find its
        // message link.
        String profile = (String) ((Map<?, ?>) grid.getItemAtPosition(grid.getPositionForView(cell))).get("url");
        press(cell, 50);
        waitFor("profile", () -> view(R.id.modalWebViewContent) != null);
        WebView web = (WebView) view(R.id.modalWebViewContent);
        // Reads the profile page as the WebView would receive it and takes the first href
        // containing memberDetailsMessages.
        Matcher link = Pattern.compile("href=\"([^\"]*memberDetailsMessages[^\"]*)\"")
                .matcher(new String(new URL(profile).openStream().readAllBytes(), "UTF-8"));
        assertTrue(link.find());
        // HTML writes & as &amp; inside attributes, so it is turned back before the URL is given
        // to the WebView client as a tapped link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        // Five messages (the earlier three, the sent one and the reply) prove that this load
        // included both new ones.
        waitFor("chat from the profile", () -> history().size() == 5);
        assertEquals("noa", ((TextView) chat(R.id.nick)).getText().toString());
        assertEquals(Arrays.asList("How was your trip?", "type 2", "Great! Here is a photo from the trip",
                "Dinner at 8? 100% + dessert", "Great, see you"), history());
    }

    @Test
    public void oneMessageIsSavedThenDeleted() {
        loginAs("dana");
        openChat("noa");
        // A long press on a server row opens the save-or-delete dialog.
        AlertDialog dialog = longPress(row("How was your trip?"));
        assertEquals("Do you want to Save or Delete the message?", shadowOf(dialog).getTitle().toString());
        // The positive button is Save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("saved", () -> "Message saved".equals(ShadowToast.getTextOfLatestToast()));
        // Finds the stored id by its text; get() throws if no such message exists.
        int id = BackendServer.data().conversation("dana", "noa").stream().filter(m -> m.text.equals("How was your trip?")).findFirst().get().id;
        // The saved list must hold exactly this id, with no duplicates.
        assertEquals(Arrays.asList(id), BackendServer.member("dana").saved);

        // The negative button is Delete.
        longPress(row("How was your trip?")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("deleted", () -> !history().contains("How was your trip?"));
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        // Deleting only hides the message for dana; the store still returns it by id.
        assertTrue(BackendServer.data().message(id).hiddenFor.contains("dana"));
        assertEquals(Arrays.asList("type 2", "Great! Here is a photo from the trip"), history());
    }

    @Test
    public void archiveIsLoadedAboveAndDeleted() {
        loginAs("dana");
        openChat("noa");
        // The archive button is the list's header, above the first message, so the list is
        // scrolled to the top first.
        messages().setSelection(0);
        // A laid-out first child that is a TextView is taken as the header row.
        waitFor("archive button", () -> messages().getFirstVisiblePosition() == 0 && messages().getChildAt(0) instanceof TextView);
        TextView archive = (TextView) messages().getChildAt(0);
        assertEquals("Load Archived Messages", archive.getText().toString());
        // A tap (dx 0) loads the archive.
        slide(archive, 0);
        waitFor("archive", () -> history().size() == 5);
        assertEquals(Arrays.asList("Hi, we met at the party last year", "Yes! Nice to hear from you", "How was your trip?", "type 2",
                "Great! Here is a photo from the trip"), history());
        // Once the archive is loaded, the header is removed.
        assertEquals(0, messages().getHeaderViewsCount());

        chat(R.id.webViewBackButton).performClick();
        openChat("noa");
        waitFor("archive button again", () -> messages().getHeaderViewsCount() == 1);
        messages().setSelection(0);
        waitFor("archive button on screen", () -> messages().getFirstVisiblePosition() == 0 && messages().getChildAt(0) instanceof TextView);
        // A 200 px slide to the right on the header asks to delete the archive instead of loading
        // it.
        slide(messages().getChildAt(0), 200);
        waitFor("delete dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Archived Messages", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("archive gone", () -> messages().getHeaderViewsCount() == 0);
        // Every archived message must be hidden for dana, and every other message must not be.
        for (Store.Message m : BackendServer.data().conversation("dana", "noa"))
            assertEquals(m.archived, m.hiddenFor.contains("dana"));
        // Only the three messages that are not archived remain.
        assertEquals(3, history().size());
    }

    /** A finger down on the view and up dx further right, 50 ms later (a tap when dx is 0). */
    private static void slide(View v, float dx) {
        // Both events share one downTime. The up event comes 50 ms later at x = 5 + dx, for
        // example 205 for a 200 px slide.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5 + dx, 5, 0));
    }

    @Test
    public void privatePicturesAreAttached() {
        loginAs("dana");
        openChat("omer");
        openOptions();
        // The private-pictures scroller holds one row, whose children are the picture thumbnails.
        ViewGroup strip = (ViewGroup) ((ViewGroup) chat(R.id.privatePicsHV)).getChildAt(0);
        // Waits for two thumbnails with the second one's image loaded, because the test picks the
        // second.
        waitFor("my pictures", () -> strip.getChildCount() == 2 && ((ImageView) strip.getChildAt(1)).getDrawable() != null);
        // Picking a picture alone enables sending, with no text typed.
        strip.getChildAt(1).performClick();
        assertTrue(chat(R.id.chatSendButton).isEnabled());
        // 600 ms of app time pass before the send click.
        pass(600);
        chat(R.id.chatSendButton).performClick();
        waitFor("pictures message", () -> lastFromServer("type 0"));
        // Type 0 stores file names; here it is the single picked picture.
        assertEquals(0, lastOnServer().type);
        assertEquals("orange.png", lastOnServer().files);
        // Sending closes the options panel.
        assertFalse(chat(R.id.optionsView).isShown());
        // The attachment row's header reads Profile Photos.
        waitFor("on screen", () -> row("Profile Photos") != null);
    }

    @Test
    public void sendFailingOnceIsResentAfterReopening() throws Exception {
        loginAs("dana");
        openChat("noa");
        // The count before sending, used to prove the failed send stored nothing.
        int before = BackendServer.data().messages.size();
        // With the server stopped, the send cannot reach it.
        BackendServer.stop();
        send("Are you there?");
        // The pending row appears at once as the fourth history entry.
        waitFor("pending row", () -> row("Are you there?") != null && history().size() == 4);
        pass(2000);
        // After 2 s the row is drawn at half opacity, marking it as undelivered.
        assertEquals(0.5f, row("Are you there?").getAlpha(), 0);
        assertEquals(Arrays.asList("How was your trip?", "type 2", "Great! Here is a photo from the trip", "Are you there?"), history());

        BackendServer.start();
        chat(R.id.webViewBackButton).performClick();
        openChat("noa");
        // After reopening, the pending row shows a resend button.
        waitFor("send again button", () -> row("Are you there?") != null && row("Are you there?").findViewById(R.id.resendButton).isShown());
        // Reopening alone did not send the message again.
        assertEquals(before, BackendServer.data().messages.size());
        row("Are you there?").findViewById(R.id.resendButton).performClick();
        waitFor("resent", () -> lastFromServer("Are you there?"));
        // One click adds exactly one stored message.
        assertEquals(before + 1, BackendServer.data().messages.size());
        assertEquals("dana>noa:Are you there?", lastOnServer().toString());
        // The history has no duplicate: the pending entry now stands for the server's copy.
        assertEquals(Arrays.asList("How was your trip?", "type 2", "Great! Here is a photo from the trip", "Are you there?"), history());
        waitFor("confirmed row", () -> row("Are you there?") != null && !row("Are you there?").findViewById(R.id.resendButton).isShown());
    }

    /** Robolectric's camera hands over an empty picture: this one takes a real JPEG. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The Camera this shadow stands in for, handed back with the picture.
         */
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 40 x 30 bitmap filled with one opaque colour and compressed at quality 90 gives a
            // small, valid JPEG.
            Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xff3366cc);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the jpeg callback is called; the shutter and raw callbacks are ignored, so a
            // null jpeg callback would throw.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void photosFromCameraAndAlbumAreSent() throws Exception {
        // Registers camera ids 0 and 1 with default info, so the app finds two cameras.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        File dir = new File(app.getCacheDir(), "DCIM/Camera");
        dir.mkdirs();
        // The album's only photo is a copy of red.png in the cache's DCIM/Camera folder.
        MediaStoreWithPhoto.photo = new File(dir, "beach.png");
        Files.copy(Paths.get("stubs/server/data/files/red.png"), MediaStoreWithPhoto.photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Registers the provider under the media authority, so the app's media store queries reach
        // it.
        Robolectric.setupContentProvider(MediaStoreWithPhoto.class, "media");
        loginAs("dana");
        main.manageUserPhotos("uploadAlbum");   // the profile album, left without a pick
        // Closes that album modal again before the chat opens.
        main.closeModalView(null);
        openChat("omer");
        openOptions();

        // Opens the camera preview screen.
        chat(R.id.selfieB).performClick();
        SurfaceView preview = (SurfaceView) view(R.id.surfaceview);
        // Calls surfaceCreated on each registered callback, as Android does once a surface exists.
        // The list is copied first, so a callback that changes the registrations cannot disturb
        // the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
            c.surfaceCreated(preview.getHolder());
        // The snapshot uses PictureCamera's JPEG, and send uploads it.
        view(R.id.snapshotbutton).performClick();
        view(R.id.sendbutton).performClick();
        waitFor("selfie message", () -> lastFromServer("type 1"));
        assertEquals(1, lastOnServer().type);
        // The stored file must not be empty.
        assertTrue(BackendServer.data().files.get(lastOnServer().files).length > 0);
        waitFor("selfie row", () -> row("Current Selfie") != null);
        ((ViewGroup) row("Current Selfie").findViewById(R.id.attachPicLayout)).getChildAt(0).performClick();
        ViewGroup content = (ViewGroup) view(R.id.chatmsgview).getParent();
        // Tapping the picture must put a gallery as the last child of the chat's parent.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AtrafGallery);
        main.closeModalView(null); // back

        chat(R.id.albumB).performClick();
        GridView album = (GridView) view(R.id.albumview);
        // The provider returns one row, so the grid shows one cell.
        waitFor("album", () -> album.getChildCount() == 1);
        album.performItemClick(album.getChildAt(0), 0, 0);
        waitFor("preview", () -> view(R.id.previewView) != null && view(R.id.sendbutton).isShown());
        view(R.id.sendbutton).performClick();
        waitFor("photo message", () -> lastFromServer("type 2"));
        assertEquals(2, lastOnServer().type);
        assertTrue(BackendServer.data().files.get(lastOnServer().files).length > 0);
        // The album view is gone after sending.
        assertNull(view(R.id.albumview));
        // Both uploads, the selfie and the album photo, must have used HTTPS.
        assertTrue(uploadsSecure());
    }

    /** The device's media store with one photo (a copy of the server's red.png). */
    public static class MediaStoreWithPhoto extends ContentProvider {
        /**
         * Set by the test before the provider is used; query and openFile both read it.
         */
        static File photo;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Answers any query with one row in the requested columns: _id 7, _data the photo's
            // path, and 0 for every other column.
            MatrixCursor c = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++)
                row[i] = cols[i].equals("_id") ? 7 : cols[i].equals("_data") ? photo.getPath() : (Object) 0;
            c.addRow(row);
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // A read-only descriptor on the same file, whatever URI is asked for.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void audioIsRecordedSentAndPlayed() throws Exception {
        ShadowChoreographer.setPaused(true); // the recording animations run until release
        // Every source reports a 4000 ms duration and no preparation delay, so the player shows
        // 00:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates; players.get(0) is the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        loginAs("dana");
        openChat("omer");
        byte[] sound = Files.readAllBytes(Paths.get("stubs/server/data/files/tone.wav"));
        Files.write(new File(app.getFilesDir(), "atrafSoundMessage").toPath(), sound); // what the microphone gives

        View record = chat(R.id.audioSendButton);
        long t = SystemClock.uptimeMillis();
        // Pressing starts recording. The up event 1500 ms later, at the same spot, ends the
        // recording and sends it.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor("recording", () -> chat(R.id.rectimelabel).isShown() && chat(R.id.cancelMsgTextView).isShown());
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor("audio message", () -> lastFromServer("type 3"));
        assertEquals(3, lastOnServer().type);
        // The uploaded bytes must equal the recorded file byte for byte.
        assertTrue(Arrays.equals(sound, BackendServer.data().files.get(lastOnServer().files)));
        assertTrue(uploadsSecure());

        // The wait ends once the audio row's rarr view is shown.
        waitFor("my audio row", () -> row("Audio Message") != null && row("Audio Message").findViewById(R.id.rarr).isShown());
        AudioPlayerView player = (AudioPlayerView) ((ViewGroup) row("Audio Message").findViewById(R.id.attachPicLayout)).getChildAt(0);
        View play = player.findViewById(R.id.playButton);
        play.performClick();
        waitFor("playing", () -> !players.isEmpty() && players.get(0).isPlaying());
        // The selected state marks the button as playing.
        assertTrue(play.isSelected());
        assertEquals("00:04", ((TextView) player.findViewById(R.id.totalTime)).getText().toString());

        // A second click pauses at once.
        play.performClick();
        assertFalse(players.get(0).isPlaying());
        assertFalse(play.isSelected());

        View timeLine = player.findViewById(R.id.timeLine);
        t = SystemClock.uptimeMillis();
        timeLine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        // Dragging to half the bar's width seeks there: half of 4000 ms is 2000 ms, shown as
        // 00:02.
        timeLine.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, timeLine.getWidth() / 2f, 5, 0));
        waitFor("playing from the middle", () -> players.get(0).isPlaying());
        assertEquals("00:02", ((TextView) player.findViewById(R.id.currTime)).getText().toString());
        assertTrue(players.get(0).getCurrentPosition() >= 2000);

        // back in the normal audio mode (a call, a closed chat) a start waits 2 s for the call mode: a pause within them holds
        play.performClick();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        // After the switch to normal mode, the start is deferred, yet the button shows as selected
        // right away.
        play.performClick();
        assertTrue(play.isSelected());
        // This pause falls within the 2 s wait.
        play.performClick();
        // 2500 ms passes the end of the wait, and playback must not have started.
        pass(2500);
        assertFalse(players.get(0).isPlaying());
        assertFalse(play.isSelected());
    }
}
