/*
 * Base for Robolectric tests of the app. Before each test it puts the app's static fields back to
 * their starting values, starts and resets the local backend, grants the runtime permissions the
 * app asks for, and switches both location providers off. A test then calls start or loginAs to
 * bring AtrafMain up. It drives the app with the helpers below, which find views in the activity,
 * tap drawer rows and cells, and press views. Helpers that must wait for the UI call waitFor,
 * which advances the main looper while background threads keep running.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import backend.BackendServer;

/** Starts the app the way Android does, with location providers off, and waits on its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.GpsStatusKept.class)
public abstract class AppTest {
    /** Android keeps GpsStatus listeners for apps targeting SDK 28, as this one does; Robolectric refuses them above SDK 30. */
    @Implements(LocationManager.class)
    public static class GpsStatusKept extends ShadowLocationManager {
        /**
         * Reports the listener as registered but stores nothing, so no GPS status callbacks ever
         * reach the app.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) { return true; }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) { }
    }

    /**
     * Classes whose non-final static fields are snapshotted and put back before every test.
     * Listing another class here resets its statics too.
     */
    private static final Class<?>[] STATEFUL = {AtrafMain.class, PageLoader.class, AtrafModalView.class,
            AtrafWebView.class, GCMIntentService.class, AtrafChatView.class, AtrafAudioMessage.class,
            LocalBroadcastManager.class};
    /**
     * Filled once per JVM, on the first test's setup, so it holds the values as they were when
     * that test began.
     */
    private static Map<Field, Object> initialStatics;

    protected Application app;
    protected ActivityController<AtrafMain> controller;
    protected AtrafMain main;

    @Before
    public void prepareDevice() throws Exception {
        // Comes first, so the app's classes hold their starting values before the rest of the
        // setup or the test touches them.
        restoreStatics();
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the app starts without a location. setLocation turns the network
        // provider on when a test needs one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** The app's classes (and the process-wide LocalBroadcastManager) keep state in static fields: each test starts from their first values. */
    private static void restoreStatics() throws Exception {
        // Final statics are skipped because Field.set refuses to write them. Only references are
        // put back, so an object held in a static field keeps whatever an earlier test changed
        // inside it.
        if (initialStatics == null) {
            initialStatics = new LinkedHashMap<>();
            for (Class<?> c : STATEFUL)
                for (Field f : c.getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initialStatics.put(f, f.get(null));
                    }
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet())
            e.getKey().set(null, e.getValue());
    }

    protected AtrafMain start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(AtrafMain.class).setup();
        main = controller.get();
        return main;
    }

    /** Turns the network location provider on at the given place. */
    protected void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Starts the app with the member's stored credentials, as after an earlier login, up to its first screen. */
    protected AtrafMain loginAs(String nick) {
        // commit() writes synchronously, so the credentials are stored before the activity reads
        // them during start.
        app.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).edit()
                .putString("mswStr", BackendServer.member(nick).msw).putString("mcStr", BackendServer.member(nick).code).commit();
        start();
        waitFor("main screen", () -> view(R.id.mainLayout) != null);
        return main;
    }

    /** Runs the main looper (its clock too) until the condition holds; background threads run meanwhile. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time. Each round advances the looper clock 100 ms and sleeps
        // 20 ms, so a condition that never holds fails after at most about 1,000 rounds. That
        // moves the looper clock up to about 100 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The position of the drawer row showing this icon, or -1. */
    protected int drawerRow(int icon) {
        ListView list = (ListView) view(R.id.left_drawer);
        waitFor("drawer rows", () -> list.getAdapter() != null);
        try {
            // Starts at 1, so row 0 is never matched; tapDrawerRow's p > 0 check therefore rejects
            // both row 0 and -1. An item without an imageResId field fails the test.
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                Field f = item.getClass().getDeclaredField("imageResId");
                f.setAccessible(true);
                if (f.getInt(item) == icon)
                    return i;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return -1;
    }

    /** Opens the drawer with the menu button, scrolls to the row showing this icon and taps it. */
    protected void tapDrawerRow(int icon) {
        view(R.id.menuButton).performClick();
        ListView list = (ListView) view(R.id.left_drawer);
        int p = drawerRow(icon);
        assertTrue("drawer row " + icon, p > 0);
        list.setSelection(p);
        waitFor("row " + p, () -> list.getFirstVisiblePosition() <= p && p <= list.getLastVisiblePosition());
        // ListView keeps child views only for visible rows, so the child index is the position
        // minus the first visible position. Example: position 12 with row 9 first visible is child
        // 3.
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
    }

    /** The cell of a member in the list on screen, if it is there. */
    protected View cell(String nick) {
        ViewGroup content = (ViewGroup) view(R.id.contentViews);
        for (int l = 0; content != null && l < content.getChildCount(); l++) {
            View list = content.getChildAt(l);
            // Only lists that are shown, and only their current child views, are searched, so a
            // member scrolled out of view gives null.
            for (int i = 0; list instanceof AbsListView && list.isShown() && i < ((AbsListView) list).getChildCount(); i++) {
                TextView n = ((AbsListView) list).getChildAt(i).findViewById(R.id.nickNameLabel);
                if (n != null && nick.equals(n.getText().toString())) return ((AbsListView) list).getChildAt(i);
            }
        }
        return null;
    }

    /** A finger on the view for the given time, then lifted. */
    protected static void press(View v, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling advances SystemClock. Example: press(v, 600) sends the up event 600 ms after the
        // down, and both events carry the down time t.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    protected View view(int id) {
        return main.findViewById(id);
    }

    protected boolean shows(int id) {
        View v = view(id);
        // isShown also requires every ancestor of the view to be visible.
        return v != null && v.isShown();
    }

    protected String text(int id) {
        View v = view(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
