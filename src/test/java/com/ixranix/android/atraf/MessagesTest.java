/*
 * Tests the messages tab end to end against the backend: the unread badge after login, the first
 * page of conversations and a cell's last text and new-message count, loading the next page when
 * the last row is selected, and deleting a conversation through the long-press dialog, checked in
 * both the list and the backend's store.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import backend.Store;

/** The messages tab. */
public class MessagesTest extends AppTest {

    /** The messages list on screen, if the messages tab is up. */
    static ListView list(AtrafMain main) {
        // Only the first child of contentViews is looked at, and it counts only if it is an
        // AtrafListView2.
        View v = ((ViewGroup) main.findViewById(R.id.contentViews)).getChildAt(0);
        return v instanceof AtrafListView2 ? (ListView) v : null;
    }

    @Test
    public void conversationsPageOnAndOneIsDeleted() {
        String url = BackendServer.data().texts.get("message:urlxml2");
        // The doubled %% in the stored list address must reach the server as a single %20, as the
        // paging request checked below shows.
        BackendServer.data().texts.put("message:urlxml2", url + "&title=My%%20messages"); // a URL escape in the list address
        loginAs("dana");
        waitFor("unread badge", () -> "5".equals(text(R.id.numMsgAlert)));
        assertTrue(shows(R.id.numMsgAlert));
        view(R.drawable.messages).performClick();
        waitFor("first page", () -> list(main) != null && list(main).getCount() == 5 && cell("omer") != null);
        View omer = cell("omer");
        assertEquals("Listen to this", ((TextView) omer.findViewById(R.id.msgText)).getText().toString());
        assertEquals(View.VISIBLE, omer.findViewById(R.id.newMessages).getVisibility());
        assertEquals("2", ((TextView) omer.findViewById(R.id.newMessages)).getText().toString());

        // Selecting the fifth and last row makes the list ask for page 2, which takes the count
        // from 5 to 7.
        list(main).setSelection(4);
        waitFor("second page", () -> list(main).getCount() == 7);
        assertTrue(BackendServer.requests.stream().anyMatch(r -> r.contains("/lists/messages.aspx") && r.endsWith("&title=My%20messages&page=2")));

        list(main).setSelection(0);
        waitFor("noa", () -> cell("noa") != null);
        // A press of 700 is long enough to bring up the delete dialog rather than open the chat.
        press(cell("noa"), 700);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete conversation?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes one row, so the count drops from 7 to 6.
        waitFor("list without noa", () -> list(main).getCount() == 6);
        list(main).setSelection(0);
        // Running the main looper lets the list lay out its rows after setSelection(0) before
        // noa's cell is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cell("noa"));
        // The backend keeps the conversation's messages and marks each one hidden for dana.
        for (Store.Message m : BackendServer.data().conversation("dana", "noa"))
            assertTrue(m.hiddenFor.contains("dana"));
    }
}
