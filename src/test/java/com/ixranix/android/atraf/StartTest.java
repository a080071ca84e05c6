/*
 * Checks the first moments of start-up: the splash with its animated progress bar leading to the
 * login screen, and a splash that offers try again when stored credentials meet no server. A last
 * test calls PageLoader directly on a feed, with no activity.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsSplashThenLoginScreen() {
        start();
        assertTrue(shows(R.id.splashscreen));
        assertNotNull(view(R.id.MyProgressBar).getAnimation());
        waitFor("login screen", () -> view(R.id.loginButton) != null);
        assertTrue(shows(R.id.userNameEdit));
        assertTrue(shows(R.id.passwordEditText));
    }

    @Test
    public void storedCredentialsWithoutServerOfferTryAgain() {
        // With the server stopped, the stored credentials cannot be checked, so the splash must
        // stay on with its try-again button.
        backend.BackendServer.stop();
        app.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).edit()
                .putString("mswStr", "d4n4a7MSW").putString("mcStr", "1001").commit();
        start();
        waitFor("server failure", () -> String.valueOf(text(R.id.splashText)).startsWith("Server not responding"));
        assertEquals(View.VISIBLE, view(R.id.tryagainbtn).getVisibility());
        assertNull(view(R.id.loginButton));
    }

    @Test
    public void pageLoaderParsesRecordsAndTextBeforeThem() {
        PageLoader loader = new PageLoader("entry");
        loader.nonRecordData = true; // as asyncLoader sets them for collect_nrdata
        loader.nrData = new java.util.HashMap<>();
        // The im: prefix is dropped from keys; the CDATA keeps its bare "&" while "&amp;" in the
        // url decodes to "&"; the line before the entries goes into nrData.
        loader.ParseXml("<feed xmlns:im=\"urn:im\"><im:searchTextLine><![CDATA[Age 20-30 & Tel Aviv]]></im:searchTextLine>"
                + "<entry><im:name>dana</im:name><url>http://h/p?a=1&amp;b=2</url></entry>"
                + "<entry><im:name>noa</im:name></entry></feed>");
        assertEquals(2, loader.getCount());
        assertEquals("dana", loader.getData(0, "name"));
        assertEquals("http://h/p?a=1&b=2", loader.getData(0, "url"));
        assertEquals("noa", loader.getData(1, "name"));
        assertEquals("Age 20-30 & Tel Aviv", loader.nrData.get("searchTextLine"));
    }
}
