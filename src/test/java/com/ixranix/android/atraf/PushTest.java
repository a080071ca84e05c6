/*
 * Drives the app's push service the way Android does, by starting it with a MESSAGING_EVENT intent
 * whose extras carry the push data, and checks the result against the activity's state. When the
 * activity is paused, pushes post notifications, whose sounds and tap targets are checked by
 * replaying each notification's saved intent into the running activity. When it is resumed, a
 * message push updates the unread badge, plays the alert sound and reloads only the open chat with
 * the sender, and a joined-member push shows a top bar alert; no notification is posted. A stored
 * soundAlert of "0" leaves notifications without sound.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;
import backend.Store;

public class PushTest extends AppTest {

    /** Android starts the push service with the push data as extras (the MESSAGING_EVENT route). */
    private void push(String... extras) {
        // Every push carries pid "atraf"; the remaining extras come as key, value pairs, so an odd
        // count would throw on extras[i + 1].
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("pid", "atraf");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        // Creates the service and delivers the intent once, with flags 0 and start id 1.
        Robolectric.buildService(AtrafFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void joinedPush(String nick) {
        // A joined push carries its type, the alert text and the profile address that a tap should
        // open.
        push("pushMessageType", "newJoinedMember", "msg", nick + " just joined", "pushMessageUrl", profile(nick));
    }

    private static String profile(String nick) {
        // The expected profile address is built from the member's code in the backend.
        return "http://api.service.example/members/memberDetails.aspx?membercode=" + BackendServer.member(nick).code;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The tap hands the notification's intent to the running app, which comes to the front. */
    private void tap(Notification n) {
        // getSavedIntent gives the intent the notification's PendingIntent wraps; delivering it
        // and resuming brings the app back to the front.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
    }

    private boolean onMessagesScreen() {
        ViewGroup content = (ViewGroup) view(R.id.contentViews);
        // The messages screen is recognised by the screenName in the first list's screen params,
        // not just by the list's type.
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof AtrafListView2
                && "messages".equals(((AtrafListView2) content.getChildAt(0)).getScreenParams().get("screenName"));
    }

    /** The page the profile modal loads once its blank page has finished. */
    private String openProfileUrl() {
        waitFor("profile", () -> view(R.id.modalWebViewContent) != null);
        WebView web = (WebView) view(R.id.modalWebViewContent);
        // Replaying the blank page's finish is what makes the modal load its target page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "data:text/html,<body id='clearWV'></body>");
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String items(ListView list) {
        StringBuilder b = new StringBuilder();
        // Joins each item's string form with newlines so a message text can be searched with
        // contains().
        for (int i = 0; i < list.getCount(); i++) b.append(list.getItemAtPosition(i)).append('\n');
        return b.toString();
    }

    private static void newMessage(String from, String text) {
        // The add runs holding the store's monitor, so it cannot interleave with other code that
        // locks the same store.
        synchronized (BackendServer.data()) {
            BackendServer.data().add(from, "dana", -1, "", text);
        }
    }

    @Test
    public void newMessagePushInBackgroundNotifiesAndTapOpensMessages() {
        loginAs("dana");
        // Pausing puts the app in the background, so the push must post a notification instead of
        // updating the screen.
        controller.pause();
        push("msg", "New message from noa");
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New message from noa", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);

        tap(n);
        waitFor("messages screen", this::onMessagesScreen);
    }

    @Test
    public void newMessagePushInForegroundUpdatesBadgePlaysSoundAndReloadsOpenChat() {
        loginAs("dana");
        Store.Member dana = BackendServer.member("dana");
        // the chat with noa, opened as a messages list row opens it
        new AtrafChatView(main, "http://iphone.chatservice.example/messages/memberDetailsMessagesXML.aspx?membercode="
                + BackendServer.member("noa").code + "&a=" + dana.msw + "&b=" + dana.code).show();
        // Opening the chat registers it among the message receiver's active chat views, which the
        // pushes below reload.
        ListView chat = main.msgReceiver.getActiveChatViews().get(0).chatView.findViewById(R.id.messageList);
        waitFor("chat", () -> items(chat).contains("Here is a photo from the trip"));

        newMessage("omer", "Coffee tomorrow?");
        push("msg", "New message from omer");
        // The expected badge is read from the backend after the new message is added, so it
        // includes that message.
        String unread = "" + BackendServer.data().unread("dana");
        waitFor("badge", () -> unread.equals(text(R.id.numMsgAlert)) && shows(R.id.numMsgAlert));
        assertTrue(shadowOf(AtrafMain.soundPool).wasResourcePlayed(R.raw.classicmessagealert));
        // A push about another member must not reload the open chat with noa.
        assertFalse(items(chat).contains("Coffee tomorrow?"));

        newMessage("noa", "See you at eight");
        push("msg", "New message from noa");
        waitFor("new message in chat", () -> items(chat).contains("See you at eight"));
        // In the foreground, pushes post no notifications at all.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newJoinedMemberPushInForegroundShowsTopBarAlertThatOpensProfile() {
        loginAs("dana");
        joinedPush("omer");
        waitFor("top bar alert", () -> "omer just joined".equals(text(R.id.popupText)) && shows(R.id.topbaralert));
        view(R.id.topbaralert).performClick();
        assertEquals(profile("omer"), openProfileUrl());
        // The foreground joined push shows only the top bar alert, with no notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newJoinedMemberPushInBackgroundNotifiesAndTapOpensProfile() {
        loginAs("dana");
        controller.pause();
        joinedPush("omer");
        // The joined-member notification is looked up by id 1.
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("omer just joined", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.newjoined), n.sound);

        tap(n);
        assertEquals(profile("omer"), openProfileUrl());
        // Opening the profile from the notification removes it.
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void soundAlertOffSilencesPushNotifications() {
        // The sound setting is written before login, so the app sees it when it starts.
        app.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).edit().putString("soundAlert", "0").commit();
        loginAs("dana");
        controller.pause();
        push("msg", "New message from noa");
        joinedPush("omer");
        // Both pushes still post notifications; only their sound is dropped.
        assertEquals(2, shadowOf(notifications()).size());
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            assertNull(n.sound);
    }
}
