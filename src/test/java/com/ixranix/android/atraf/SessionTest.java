/*
 * Follows a login session from start to logout: starting with and without stored credentials, no
 * network, a language table that fails to load, a device location, wrong passwords and logout from
 * the drawer. The app keeps its credentials in the "atrafdt" preferences as mswStr and mcStr, and
 * the tests write or read those keys there, then compare them with the member records in
 * BackendServer. AfulaGeocoder is installed as a Robolectric shadow only for the test that names
 * it in @Config.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class SessionTest extends AppTest {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("atrafdt", Context.MODE_PRIVATE);
    }

    /**
     * Waits first, because the login screen only comes after the splash work.
     */
    private void typeLogin(String user, String password) {
        waitFor("login screen", () -> view(R.id.loginButton) != null);
        ((TextView) view(R.id.userNameEdit)).setText(user);
        ((TextView) view(R.id.passwordEditText)).setText(password);
        view(R.id.loginButton).performClick();
    }

    @Test
    public void startWithStoredCredentialsBuildsMainScreen() {
        loginAs("dana");
        assertTrue(shows(R.drawable.nearme));
        assertTrue(shows(R.drawable.messages));
        assertEquals("Near Me", text(R.id.titleView));
        // The exit row must exist and must not be the first row.
        assertTrue(drawerRow(R.drawable.exit) > 0);
        assertTrue(BackendServer.requests.stream().anyMatch(r -> r.contains("/languages.xml")));
        assertTrue(BackendServer.member("dana").online);
    }

    @Test
    public void startWithoutNetworkWaitsForIt() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network that is present but disconnected.
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        // Kept so the test can bring the network back later.
        NetworkInfo on = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, off);
        // No Wi-Fi at all, so no connection remains.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        start();
        // String.valueOf turns a splash text that is not set yet into "null", so the poll does not
        // fail on null.
        waitFor("no network text", () -> String.valueOf(text(R.id.splashText)).startsWith("Network connection unavailable"));
        // Bringing the network back must let start-up go on to the login screen with no tap.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, on);
        waitFor("login screen", () -> view(R.id.loginButton) != null);
    }

    /** The device's geocoder, which knows the place of one location. */
    @Implements(Geocoder.class)
    public static class AfulaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address place = new Address(Locale.US);
            place.setCountryName("Israel");
            place.setLocality("Afula");
            return List.of(place);
        }
    }

    @Test
    public void languageTableThatDoesNotLoadOffersTryAgain() {
        // A copy made first, so the table can be restored after the failed start.
        Map<String, String> texts = new LinkedHashMap<>(BackendServer.data().texts);
        // Locked on the data object, as are the restore below, because the server answers on its
        // own thread while the map changes.
        synchronized (BackendServer.data()) { BackendServer.data().texts.clear(); }
        prefs().edit().putString("mswStr", BackendServer.member("dana").msw).putString("mcStr", BackendServer.member("dana").code).commit();
        start();
        waitFor("try again", () -> shows(R.id.tryagainbtn));
        // The failure text comes with a CRLF line break between its two parts.
        assertEquals("Server not responding\r\nplease try connecting again soon...", text(R.id.splashText));
        synchronized (BackendServer.data()) { BackendServer.data().texts.putAll(texts); }
        // With the table back, try again must load it and go on to the main screen.
        view(R.id.tryagainbtn).performClick();
        waitFor("main screen", () -> "Near Me".equals(text(R.id.titleView)));
    }

    @Test
    @Config(shadows = AfulaGeocoder.class)
    public void locationAndItsPlaceReachLogin() {
        setLocation(32.5, 35.1);
        loginAs("dana");
        // Compared within 1e-6, because the coordinates pass through text on their way to the
        // server.
        assertEquals(32.5, BackendServer.member("dana").lat, 1e-6);
        assertEquals(35.1, BackendServer.member("dana").lon, 1e-6);
        // The region comes from the shadow geocoder's locality.
        assertEquals("Afula", BackendServer.member("dana").region);
    }

    @Test
    public void loginScreenLogsInAndSavesCredentials() {
        start();
        typeLogin("noa", "noa123");
        waitFor("main screen", () -> view(R.id.mainLayout) != null);
        // Polled, because the credentials are written after the main screen appears; the ""
        // default keeps the comparison from failing on null.
        waitFor("saved credentials", () -> prefs().getString("mswStr", "").equals(BackendServer.member("noa").msw));
        assertEquals(BackendServer.member("noa").code, prefs().getString("mcStr", ""));
    }

    @Test
    public void wrongPasswordKeepsLoginScreen() {
        start();
        typeLogin("noa", "wrong");
        waitFor("error toast", () -> "Error: incorrect user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(view(R.id.loginButton));
        assertNull(view(R.id.mainLayout));
        // A failed login must not even create the credential key.
        assertFalse(prefs().contains("mswStr"));
    }

    @Test
    public void exitFromDrawerLogsOut() {
        loginAs("dana");
        tapDrawerRow(R.drawable.exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("login screen", () -> view(R.id.loginButton) != null);
        waitFor("member offline", () -> !BackendServer.member("dana").online);
        // With a null default, "" proves that logout keeps the key but empties it.
        assertEquals("", prefs().getString("mswStr", null));
        // The old activity is torn down first, so the next start reads the emptied credentials and
        // stops at the login screen.
        controller.pause().stop().destroy();
        start();
        waitFor("login screen on next start", () -> view(R.id.loginButton) != null);
    }
}
