package com.ixranix.android.atraf;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity. It builds the shared caches and dialogs, registers the local broadcast receivers
 * and routes startup, login, network and memory events through the numbered messages of
 * thisHandler.
 */
public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 {

    /**
     * Set to "viewProfile" just before a member profile modal is opened from a push or a top-bar
     * alert.
     */
    public static String actionRequest;

    public static Typeface tfAlmoniRegular;

    public static Typeface tfAlmoniBlack;
    public static Typeface tfAlmoniBold;
    public static Typeface tfAlmoniLight;
    /**
     * True when LayoutTransition cannot be loaded. setMainContentView then sets the content
     * without animations.
     */
    public static boolean noLayoutTransitionClass;
    public Hashtable<String, String> atst;
    private int runMode;

    public ViewGroup mainView;
    Object currentView;
    public HashMap<Integer, PageLoader> dataCache;
    public LruCache<String, Bitmap> imageCache;
    public HashMap<String, BitmapDrawable> imageCache_testing;
    private DrawerLayout mDrawerLayout;
    public LocationManager locationManager;
    private int locationCounter;

    public String geoLocCountryHeb, geoLocRegionHeb, geoLocCityHeb;
    public String geoLocCountry, geoLocRegion, geoLocCity;
    public String gphoneTalken;
    public String geoLocLongitude, geoLocLatitude, geoLocCountryShortName;
    public int firstLogin;
    private boolean clearingMemory;
    public String mswStr;
    public String mcStr;
    public double lonValue, latValue;
    public boolean needsTagsUpdate = false;
    HashMap<String, String> needsAtrafExtraRenew = null;
    public int datingType;
    public boolean allowAds;
    public int show360Flag;

    protected boolean ATRAF_GIRLS = false;


    @SuppressWarnings("deprecation")
    AlertDialog exitAlert;
    public static boolean isForeground = false;
    int numNewMsg;
    public static HashMap<String, Integer> soundsMap;

    NewJoinedMemberReceiver newJoinedMemberReceiver;

    public void initAtrafComponents() {

        tfAlmoniRegular = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-regular.otf");
        tfAlmoniBlack = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-black.otf");
        tfAlmoniBold = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-bold.otf");
        tfAlmoniLight = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-light.otf");

        noLayoutTransitionClass = false;

        try {
            // Only probes whether the class exists. The result is read later through
            // noLayoutTransitionClass.
            ClassLoader.getSystemClassLoader().loadClass("android.animation.LayoutTransition");
        } catch (ClassNotFoundException e1) {
            noLayoutTransitionClass = true;
        }

        newJoinedMemberReceiver = new NewJoinedMemberReceiver();
        // The receiver listens only to local broadcasts with the action "newJoinedMember".
        LocalBroadcastManager.getInstance(this).registerReceiver(newJoinedMemberReceiver, new IntentFilter("newJoinedMember"));

        animHandler = new AtrafAnimationHandler();

        isForeground = true;

        soundsMap = new HashMap<String, Integer>();
        soundsMap.put("sendMsg", R.raw.newoutgoing4);
        soundsMap.put("newMsg", R.raw.classicmessagealert);
        soundsMap.put("doubleMatch", R.raw.double_match);

        playSound(this, "loadSounds");

        msgReceiver = new AtrafMain.NewMessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, new IntentFilter("newMessage"));

        dataCache = new HashMap<Integer, PageLoader>();

        allowAds = false;
        show360Flag = -1;

        datingType = 0;

        // While clearLock is set, get() returns null for every key, and a nested clear() call does
        // nothing.
        imageCache_testing = new HashMap<String, BitmapDrawable>() {
            boolean clearLock = false;

            @Override
            public BitmapDrawable get(Object key) {
                if (clearLock) return null;

                return super.get(key);
            }

            @Override
            public void clear() {

                if (!clearLock) {
                    clearLock = true;
                    try {
                        Object[] keys = keySet().toArray();

                        for (Object k : keys) {
                            if (containsKey((String) k)) {
                                if (get((String) k) != null) {

                                    if (!get((String) k).getBitmap().isRecycled()) {
                                        get((String) k).getBitmap().recycle();
                                        remove((String) k);
                                    }
                                }
                            }
                        }

                    } catch (Error e) {
                    } catch (Exception E) {
                    }

                    // Runs even if the recycle loop threw, so the map always ends up empty.
                    super.clear();

                    clearLock = false;
                }


            }
        };

        // Heap limit in kilobytes. For example, a 256 MB heap gives 262144, so the LRU budget
        // below is 131072 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Half of the available memory, in kilobytes
        final int cacheSize2 = (int) (maxMemory * 0.5f);

        imageCache = new LruCache<String, Bitmap>(cacheSize2) {

            // Measure cache size in kilobytes rather than number of items
            @Override
            protected int sizeOf(String key, Bitmap value) {
                Bitmap bmap = value;
                // Estimated cost is height * 3 * width * 4 bytes, reported in KB. A 100x100 bitmap
                // gives 120000 bytes, which counts as 117. Anything under 1024 bytes counts as 0
                // because of integer division.
                int sz = (((bmap.getHeight() * 3) * bmap.getWidth()) * 4);
                return sz / 1024;
            }
        };


        mDrawerLayout = null;
        // Static reference, so PageLoader always points at the most recently initialised activity.
        PageLoader.currentActivity = this;

        firstLogin = 1;
        gphoneTalken = null;

        geoLocCountryHeb = geoLocCityHeb = geoLocRegionHeb = geoLocCountry = geoLocCity = geoLocRegion =
                geoLocCountryShortName = "";
        // Coordinates are kept as strings and stay "0.0" until a location is obtained.
        geoLocLatitude = geoLocLongitude = "0.0";

        locationCounter = 0;
        currentView = null;
        mcStr = null;
        mswStr = null;
        lonValue = latValue = 0;
        numNewMsg = 0;

        ((TextView) findViewById(R.id.splashText)).setTypeface(AtrafMain.tfAlmoniRegular);
        findViewById(R.id.splashText).setVisibility(View.VISIBLE);

        alertDialog = new AlertDialog.Builder(this).create();
        // The empty listener means the button only dismisses the dialog.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        exitAlert = (AlertDialog) new AlertDialog.Builder(this).create();
        newMsgAlert = (AlertDialog) new AlertDialog.Builder(this).create();

        // Message codes: 0 post-login setup, 1 start according to runMode, 2 check messages, 5
        // login or wait for network, 6 location, 7 no connection, 8 login with arg1, 20 memory
        // trim, 123 toast, 453 image picker.
        thisHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {


                    case 0:

                        try {

                            // The full UI is built only on the first location-based pass or in
                            // runMode 0. Later passes reuse the existing views.
                            if (locationCounter == 1 || runMode == 0) {
                                setMainContentView();

                                // Load the language strings on a worker thread and wait for it
                                final Thread setLanguage = new Thread() {
                                    @Override
                                    public void run() {

                                        // run() locks the thread object itself, which is the same
                                        // monitor the main thread waits on below. notify()
                                        // releases the main thread once SetLanguage() has
                                        // returned.
                                        synchronized (this) {
                                            SetLanguage();

                                            this.notify();
                                        }

                                    }
                                };

                                setLanguage.start();
                                synchronized (setLanguage) {
                                    try {
                                        setLanguage.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Called only after the wait, so the language strings are already
                                // loaded.
                                CreateAtrafViews();

                                setLeftSliderMenu(true);
                                // Request advertising banner

                                actionAtrafAdBanner(null);

                            }

                            missingPhotoAlert(null);

                            if (needsTagsUpdate) {

                                AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert) findViewById(R.id.topbaralert);

                                // Both alert texts come from the loaded language table.
                                String alertStr = atst.get("general:edittagssent");
                                String buttonStr = atst.get("general:edittagssent2");

                                topBarAlert.addItem(null, buttonStr, alertStr, Color.rgb(117, 174, 33), new Runnable() {

                                    @Override
                                    public void run() {
                                        openTagsScreen(null);
                                    }
                                });
                            }

                            if (needsAtrafExtraRenew != null) {

                                AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert) findViewById(R.id.topbaralert);

                                final String msgStr = needsAtrafExtraRenew.get("dayEndVipAlert");
                                final String url = needsAtrafExtraRenew.get("dayEndVipUrl");
                                String bttnText = needsAtrafExtraRenew.get("dayEndVipButton");

                                topBarAlert.addItem("high", bttnText, msgStr, Color.parseColor("#ffd54037"), new Runnable() {

                                    @Override
                                    public void run() {

                                        String title = ATRAF_GIRLS ? "AG extra" : "atraf extra";

                                        AtrafModalView.createMemberProfileView(AtrafMain.this, "", url, "atraf_extra")
                                                .setData(R.id.webViewTitleView, title, null)
                                                .showModal();
                                    }
                                });
                            }

                            Bundle extras = null;
                            Intent intent = getIntent();


                            // getIntent() can be null because handled intents are cleared with
                            // setIntent(null).
                            if ((getIntent() != null)) extras = getIntent().getExtras();


                            if ((extras != null) && extras.containsKey("pushMessage") && (extras.getBoolean("pushMessage") == true)) {

                                displayScreen(R.drawable.messages);
                                // The intent is cleared so the same push message is not handled
                                // again on a later pass.
                                setIntent(null);
                            } else if (locationCounter == 1) {
                                displayScreen(R.drawable.nearme);

                                if (msg.obj != null && msg.obj.getClass() == HashMap.class) {
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, String> postLoginActionsDict = (HashMap<String, String>) msg.obj;
                                    if (postLoginActionsDict.containsKey("displaySplashAd")) {
                                        // The value must hold at least two comma-separated parts.
                                        // Otherwise the index error is swallowed by the outer
                                        // catch and the rest of this setup is skipped.
                                        String[] data = postLoginActionsDict.get("displaySplashAd").split(",");

                                        displaySplashAd(data[0], data[1], msg, false);
                                    } else {
                                        // If "displayTravelAlert" is absent, get() returns null.
                                        // The resulting exception is swallowed by the outer catch
                                        // and the steps after it are skipped.
                                        if (postLoginActionsDict.get("displayTravelAlert").compareTo("1") == 0)
                                            displayTravelAlert();
                                    }
                                }
                            } else {

                                if (msg.obj != null && msg.obj.getClass() == HashMap.class) {
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, String> postLoginActionsDict = (HashMap<String, String>) msg.obj;
                                    if (postLoginActionsDict.containsKey("displaySplashAd")) {
                                        String[] data = postLoginActionsDict.get("displaySplashAd").split(",");

                                        displaySplashAd(data[0], data[1], msg, true);
                                    }
                                }


                                // If the top-most sibling of mainView is tagged "splashAd", it is
                                // removed and the view beneath it is made visible again.
                                ViewGroup p = (ViewGroup) mainView.getParent();
                                try {
                                    if ((String) p.getChildAt(p.getChildCount() - 1).getTag() != null) {

                                        if (((String) p.getChildAt(p.getChildCount() - 1).getTag()).compareTo("splashAd") == 0) {
                                            p.removeViewAt(p.getChildCount() - 1);
                                            p.getChildAt(p.getChildCount() - 1).setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (NullPointerException e) {
                                }
                            }

                            checkAtrafDeepLink(null);

                            if (intent != null) {
                                if ("newJoinedMember".equals(intent.getAction())) {

                                    String url = intent.getExtras().getString("pushMessageUrl");

                                    if ((url != null) && (url.length() > 0)) {
                                        actionRequest = "viewProfile";

                                        AtrafModalView.createMemberProfileView(AtrafMain.this, null, url, "member_profile")
                                                .showModal();
                                    }

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Removes the notification with id 1.
                                    notificationManager.cancel(1);

                                    // Cleared so the same intent does not reopen the profile on a
                                    // later pass.
                                    setIntent(null);
                                }
                            }

                            if (locationCounter == 1) {
                                CheckMessages(0);
                            }


                        } catch (Error e) {
                        } catch (Exception e) {
                        }

                        break;

                    case 1:

                        // runMode 1 waits for a real location, runMode 0 logs in with fixed
                        // coordinates, and runMode 2 opens the profile window directly.
                        if (runMode == 1) {

                            if (locationManager != null) {
                            }

                            GetLatLon();
                        } else if (runMode == 0) {
                            latValue = 32.08;
                            lonValue = 34.77;
                            try {
                                login(1);
                            } catch (Exception e) {
                            }
                        } else if (runMode == 2) {
                            setMainContentView();
                            openProfileWindow(null);
                        }
                        break;

                    case 2:

                        CheckMessages(0);

                        Bundle extras2 = getIntent().getExtras();
                        if ((extras2 != null) && extras2.getBoolean("pushMessage")) displayScreen(R.drawable.messages);

                        break;


                    case 5:

                        // arg1 == 1 first waits for a network connection. The LoginTimer posts 5
                        // with arg1 0, which ends up in the direct login branch, so it never loops
                        // back here.
                        if (msg.arg1 == 1) {
                            new LoginTimer();

                        } else {
                            try {
                                login(1);
                            } catch (Exception e) {
                            }


                        }

                        break;


                    case 6:
                        GetLatLon();
                        break;

                    case 8:

                        try {
                            login(msg.arg1);
                        } catch (Exception e) {
                        }
                        break;

                    case 7: // no data connection

                        TextView splashTxt = (TextView) findViewById(R.id.splashText);
                        if (splashTxt != null) splashTxt.setText("Network connection unavailable\r\nCheck your Wifi/3G connections");

                        break;

                    case 20:

                        try {
                            // The flag stops overlapping trims and is reset on both exits. Each
                            // page entry drops its "memberView" data, then the current view is
                            // told to refresh.
                            if (clearingMemory == false) {
                                clearingMemory = true;

                                PageLoader pgLoader = null;
                                if (currentView.getClass() == AtrafCarpetView.class) {
                                    pgLoader = ((AtrafCarpetView) currentView).pgLoader;
                                } else {
                                    pgLoader = ((AtrafListView) currentView).pgLoader;
                                }

                                int count = pgLoader.getCount();
                                for (int i = 0; i < count; i++) {
                                    pgLoader.setData(i, "memberView", null);
                                }

                                System.gc();

                                if (currentView.getClass() == AtrafCarpetView.class) {
                                    ((AtrafCarpetView) currentView).thisHandler.sendEmptyMessage(0);
                                } else if (currentView.getClass() == AtrafListView.class) {
                                    ((AtrafListView) currentView).thisHandler.sendEmptyMessage(0);

                                }


                                clearingMemory = false;
                            }

                        } catch (Exception e) {
                            Log.d("MSG", "mem error: " + e.toString());
                            clearingMemory = false;
                        }


                        break;

                    case 123: // toast message

                        // msg.obj must be a String.
                        Toast toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
                        toast.show();
                        toast = null;

                        break;

                    case 453:
                        try {
                            Intent i = new Intent(Intent.ACTION_PICK);
                            // Request code 1000 identifies the picked image when the result comes
                            // back.
                            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
                            i.addFlags(flags);
                            i.setType("image/*");
                            startActivityForResult(i, 1000);
                        } catch (Exception e) {
                        }

                        break;


                }

            }


        }; // thisHandler

        // Started only after thisHandler has been assigned, and runs off the UI thread.
        new Thread() {
            @Override
            public void run() {
                GetLatLon();
            }
        }.start();
    }

    /**
     * Shows a high-priority top-bar alert and plays the "doubleMatch" sound. Tapping the alert
     * does nothing when the URL is null or empty.
     */
    public class NewJoinedMemberReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert) findViewById(R.id.topbaralert);

            final String msg = intent.getStringExtra("msg");
            final String url = intent.getStringExtra("pushMessageUrl");

            topBarAlert.addItem("high", atst.get("general:show"), msg, getResources().getColor(R.color.appcolor), new Runnable() {

                @Override
                public void run() {
                    if ((url == null) || (url.length() <= 0)) return;

                    actionRequest = "viewProfile";

                    AtrafModalView.createMemberProfileView(AtrafMain.this, null, url, "member_profile")
                            .showModal();

                }

            });

            topBarAlert.displayNextAlert(true);

            playSound(AtrafMain.this, "doubleMatch");

        }
    }

    AtrafAnimationHandler animHandler;
    AlertDialog alertDialog;
    AlertDialog newMsgAlert;
    Handler thisHandler;
    NewMessageReceiver msgReceiver;

    /**
     * If the network is up, it posts 5 at once. Otherwise it polls every second, posting 7 on each
     * failed check. On the first success it stops the timer and posts 5 after a 2 second delay.
     */
    class LoginTimer {
        public Timer loginTimer;

        public LoginTimer() {


            if (checkNetworkConnection(true)) {
                thisHandler.sendEmptyMessage(5);

            } else {


                // Poll the network every second until it comes back
                loginTimer = new Timer();
                loginTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (checkNetworkConnection(false) == false) {
                            // Repeats on every failed poll, so the splash text keeps showing the
                            // no-connection notice.
                            thisHandler.sendEmptyMessage(7);
                        } else {

                            loginTimer.cancel();
                            thisHandler.sendEmptyMessageDelayed(5, 2000);
                        }
                    }
                }, 0, 1000);
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void setMainContentView() {
        // mainView gets its parent here. The transition code below depends on that parent.
        setContentView(mainView);

        try {

            // Returns after the content is set, so the screen still appears, only without
            // animations.
            if (noLayoutTransitionClass) return;
            LayoutTransition layoutTransition = new LayoutTransition();

            // The animators are bound to the parent's last child at the time of this call.
            View targetView = ((ViewGroup) mainView.getParent()).getChildAt(((ViewGroup) mainView.getParent()).getChildCount() - 1);

            AnimatorSet setAppearAnim = new AnimatorSet();
            setAppearAnim.play(ObjectAnimator.ofFloat(targetView, "alpha", 0f, 1f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleX", .7f, 1f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleY", .7f, 1f));

            AnimatorSet setDisAppearAnim = new AnimatorSet();
            setDisAppearAnim.play(ObjectAnimator.ofFloat(targetView, "alpha", 1f, 0f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleX", 1f, .7f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleY", 1f, .7f));

            setAppearAnim.setDuration(100);
            setDisAppearAnim.setDuration(100);

            // 2 and 3 are LayoutTransition.APPEARING and DISAPPEARING. Each is a 100 ms fade plus
            // a scale between 0.7 and 1.
            layoutTransition.setAnimator(2, setAppearAnim);
            layoutTransition.setDuration(2, 100);
            layoutTransition.setStartDelay(2, 0);
            layoutTransition.setAnimator(3, setDisAppearAnim);
            layoutTransition.setDuration(3, 100);

            ((ViewGroup) mainView.getParent()).setLayoutTransition(layoutTransition);
        } catch (Error a) {
        } catch (Exception a) {
        }

    }

}
