package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 {

    /**************************************************
     * STATIC OBJECTS AND VARIABLES AND APP LEVEL STUFF
     *************************************************/

    public static boolean noLayoutTransitionClass;
    public static String atrafDataFile = "atrafdt";
    public static boolean soundAlertFlag;

    static final int AUTOLOGIN = 1;
    static final int USERLOGIN = 2;

    public static String actionRequest = null;

    public static Typeface tfAlmoniBlack = null;
    public static Typeface tfAlmoniBold = null;
    public static Typeface tfAlmoniRegular = null;
    public static Typeface tfAlmoniLight = null;

    public static ImageButton loginButton = null;
    public static Button logoutButton = null;

    public static BitmapDrawable backImgDrawable = null;

    public boolean allowAds = false;

    public static SoundPool soundPool;
    public static HashMap<String, Integer> soundsMap;

    public WebView atrafAdBannerView = null;

    public static Handler nonUiHandler = null;

    protected boolean ATRAF_GIRLS = false;

    public interface GirlsListener {
        String adjustLangGender(String dictString);
        void adjustLogoTop();
        void adjustSplashScreen();
    }

    protected GirlsListener gListener = null;


    // member search profile settings

    public final int MEMBERSHOW_ONLINE = 1;
    /**
     * The MEMBERSHOW values are bit flags, each a distinct power of two, so settings combine with
     * OR. For example, ONLINE | DISTANCE is 5, and a flag is tested with (value & flag) != 0.
     */
    public final int MEMBERSHOW_NICK = 2;
    public final int MEMBERSHOW_DISTANCE = 4;
    public final int MEMBERSHOW_TOP1 = 8;
    public final int MEMBERSHOW_TOP2 = 16;
    public final int MEMBERSHOW_DESCG = 32;
    public final int MEMBERSHOW_DESCW = 64;


    public final boolean messagesScreenPagingEnabled = true;

    private int runMode = 1;

    /**
     * These request codes must stay distinct so a permission result can be matched to the request
     * that asked for it.
     */
    private int ATRAF_LOCATION_PERMISSION = 1000;
    private int ATRAF_CAMERA_PERMISSIONS_MP = 1001;
    private int ATRAF_CAMERA_PERMISSIONS_CV = 1002;
    private int ATRAF_CAMERA_PERMISSIONS_AR = 1003;

    private int ATRAF_MEDIA_REC_PERMISSION = 1004;

    /**************************************************
     * LOCAL OBJECTS AND VARIABLES
     *************************************************/

    public static boolean isForeground = false;

    public ViewGroup optionsMenu = null;
    public ViewGroup mainView = null;
    private Timer checkMsgTimer = null;


    final private String languageXML = "http://iphone.service.example/languages.xml";

    public String atrafRegistrationURL = "https://iphone.service.example/mainAtraf/registration-languages.aspx?siteReg=iphone&siteAudience=atraf";
    public String forgotPswdURL = "http://www.service.example/mainAtraf/forgot.aspx?siteAudience=atraf";

    /**
     * Takes two string arguments. UIDREQUEST is literal text, not a format specifier.
     */
    final private String checkNewMessageURL = "https://iphone.service.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";

    /**
     * Arguments must follow the order of the specifiers: app version, latitude, longitude, then
     * firstLogin as an int for %d, then the nine geoLoc strings ending with the country short
     * name. That is thirteen arguments in all.
     */
    protected String checkLogin = "https://iphone.service.example/login/checkLogin.aspx?pushSiteAudience=atraf&appVersion=%s&phoneVersion=Android&latitude=%s&longitude=%s&firstLogin=%d&geoLocCountry=%s&geoLocCity=%s&geoLocRegion=%s&geoLocCountryHeb=%s&geoLocCityHeb=%s&geoLocRegionHeb=%s&geoLocLatitude=%s&geoLocLongitude=%s&geoLocCountryShortName=%s";


    /**
     * Takes three string arguments; the last one fills phoneTalken.
     */
    final private String exitSignMemberURL = "https://iphone.service.example/login/exitSignMember.aspx?a=%s&b=%s&uid=UIDREQUEST&phoneTalken=%s";

    public String appStoreURL = "https://play.google.com/store/apps/details?id=com.ixranix.android.atraf&hl=en";
    /**
     * Built once when the activity is constructed, from appStoreURL, which is declared above and
     * so is already set. Later changes to appStoreURL are not reflected here.
     */
    public String aboutMailtoString = "mailto:?Subject=Atraf Android app&body=Hello, I'm using the new Atraf Android app and I think it's cool.<br />Download it now from<br />"
            + appStoreURL;

    public LocationManager locationManager = null;
    private Timer locationTimeoutTimer = null;
    private int locationCounter = 0;

    public boolean locationServicesEnabled = false;
    public double latValue = 0.0D;
    public double lonValue = 0.0D;
    public String latValueStr;
    public String lonValueStr;

    public String geoLocCountry = null;
    public String geoLocCity = null;
    public String geoLocRegion = null;

    public String geoLocCountryHeb = null;
    public String geoLocCityHeb = null;
    public String geoLocRegionHeb = null;
    public String geoLocCountryShortName = null;


    public String geoLocLatitude = null;
    public String geoLocLongitude = null;



    /*=============================
        Google Play Services
	 */

	// Google Analytics
	private Tracker mTracker;

	// Google Firebase
	private FirebaseAnalytics mFirebaseAnalytics;


	int selectedScreenId = 0;


	NewJoinedMemberReceiver newJoinedMemberReceiver;

	public GoogleApiClient mGoogleApiClient;


    public  HashMap<String, Object> tagSearchParams = null;



    /**************************************************
     * INSTANCE OBJECTS AND VARIABLES
     *************************************************/

    public LruCache<String, Bitmap> imageCache;
    public HashMap<String, BitmapDrawable> imageCache_testing;



    public Hashtable<String, String> atst;
    public HashMap<Integer, PageLoader> dataCache;
    HashMap<String, String> needsAtrafExtraRenew = null;

    public boolean searchMemberMode = false;
    public boolean infoProfSwipe = false;

    public boolean uploadingProfilePhoto = false;

    public boolean checkMissingPhoto = true;
    AlertDialog alertDialog;

    AlertDialog newMsgAlert;

    NewMessageReceiver msgReceiver;

    public boolean needsTagsUpdate = false;

    private boolean locationPermissionGranted = false;



	int numNewMsg = 0;


    Object currentView = null;
    public int firstLogin;

    public boolean volumeKeysOverride = false;

    public int freeMemoryProcess = 0;

    public String currentLanguage;
    public String gphoneTalken;
    public String mcStr;
    public String mswStr;

    public PageLoader personalData;

    public RotateAnimation loaderAnimation;

    AtrafAnimationHandler animHandler;
    Handler thisHandler;
    Thread testCC;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    /*
    * fonts for the app
    */
    public  Typeface tfAlef = null;
    public  Typeface tfAlefBold = null;
    public Typeface tfOpenSansHebrewBold = null;
    public Typeface tfOpenSansHebrewExtraBold = null;
    public Typeface tfOpenSansHebrewRegular = null;

    AlertDialog exitAlert = null;

    AtrafListView membersSearch = null;


    public boolean refreshScreen = false;

    private boolean clearingMemory = false;
    public int show360Flag = -1;
    public int datingType = 0;


    // Shows an alert in the top bar about a newly joined member; tapping it opens the member's profile.
    public class NewJoinedMemberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The topbaralert view must be in the current content view; otherwise findViewById
            // returns null and the addItem call fails.
            AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert) findViewById(R.id.topbaralert);
            String msg = intent.getStringExtra("msg");
            // Final so the Runnable can capture it. A missing or empty URL means tapping the alert
            // does nothing.
            final String url = intent.getStringExtra("pushMessageUrl");
            topBarAlert.addItem("high", atst.get("general:show"), msg,
                    getResources().getColor(R.color.appcolor), new Runnable() {
                public void run() {
                    if (url != null && url.length() > 0) {
                        actionRequest = "viewProfile";
                        AtrafModalView.createMemberProfileView(AtrafMain.this, null, url, "member_profile").showModal();
                    }
                }
            });
            topBarAlert.displayNextAlert(true);
            playSound(AtrafMain.this, "doubleMatch");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// start a background looper thread for non-UI work and wait until its handler exists
		if(nonUiHandler==null){
            // nonUiHandler is static, so this thread is started once per process and later
            // activity instances reuse it.
            Thread nonUiHandlerThread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    // Created after Looper.prepare(), so it is bound to this thread's looper.
                    // handleMessage ignores messages; only posted Runnables do work.
                    Handler tempNonUiHandler = new Handler() {
                        public void handleMessage(Message msg) {
                        }
                    };
                    nonUiHandler = tempNonUiHandler;
                    // Inside run() "this" is the thread object itself, so this lock is the same
                    // monitor that onCreate waits on below.
                    synchronized (this) {
                        try {
                            this.notify();
                        } catch (Exception ex) {
                        }
                    }
                    Looper.loop();
                }
            };
            nonUiHandlerThread.start();
            synchronized (nonUiHandlerThread) {
                try {
                    // Checking the field under the lock in a loop means a notify sent before
                    // wait() starts, or a spurious wakeup, cannot leave onCreate blocked or moving
                    // on with a null handler.
                    while (nonUiHandler == null) {
                        nonUiHandlerThread.wait();
                    }
                } catch (Exception ex) {
                }
            }
        }

		PageLoader.clearCookies();

        refreshScreen = false;
		// Obtain the Firebase Analytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		LayoutInflater appInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so mainView is not on screen yet and its root layout attributes
		// do not take effect until it is added to a parent.
		mainView = (ViewGroup)appInflater.inflate(R.layout.main, null);

        // Must come after the wait above, which guarantees nonUiHandler is set. mTracker stays
        // null until this Runnable has run on the background thread, so code reading it must allow
        // for null.
        nonUiHandler.post(new Runnable() {
            public void run() {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(AtrafMain.this);
                mTracker = analytics.newTracker(R.xml.global_tracker);
            }
        });

		// The splash layout must be set before the findViewById calls below, because the views
		// they look up belong to it.
		setContentView(R.layout.splash);

        // A subclass that sets ATRAF_GIRLS must also set gListener before this point, otherwise
        // this call throws a NullPointerException.
        if(ATRAF_GIRLS)
            gListener.adjustSplashScreen();

		// Rotates around the view's centre at constant speed, one turn per 1000 ms, repeating
		// until the animation is cleared.
		loaderAnimation = new RotateAnimation(0.0f, 359.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		loaderAnimation.setInterpolator(new LinearInterpolator());
		loaderAnimation.setDuration(1000);
		loaderAnimation.setRepeatCount(RotateAnimation.INFINITE);

		findViewById(R.id.MyProgressBar).setLayerType(View.LAYER_TYPE_HARDWARE, null);

		findViewById(R.id.MyProgressBar).setVisibility(View.VISIBLE);
	    findViewById(R.id.MyProgressBar).startAnimation(loaderAnimation);

	    // initAtrafComponents runs on the UI thread about one second later, so the splash and
	    // spinner are shown first.
	    findViewById(R.id.splashscreen).postDelayed(new Runnable() {
			public void run() {
                initAtrafComponents();
			}
		}, 1000);

	}



}
