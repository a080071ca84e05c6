/*
 * Runs the app's main activity from the splash screen to the signed-in screens. onCreate starts a
 * shared background looper, and a second later initAtrafComponents builds the caches, sounds,
 * receivers, dialogs and thisHandler, then starts a location lookup. Its result, timeout and
 * failure paths create a LoginTimer, which waits for a network and posts message 5, so login runs
 * with the newest coordinates. login gets the push token and the stored member codes or the typed
 * name and password; on a usable reply it posts message 0, which loads the string table into atst,
 * builds the tab bar and slider menu and shows the first screen. displayScreen then swaps list
 * screens by drawable id and reuses parsed pages from dataCache, while modal views are stacked
 * above mainView in the content frame, so a child count of 1 there means no modal is open.
 */
package com.ixranix.android.atraf;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Main activity. It builds the shared caches and dialogs, registers the local broadcast receivers
 * and routes startup, login, network and memory events through the numbered messages of
 * thisHandler.
 * <p>
 * Main screen activity. It swaps the content list to match the selected drawer or tab entry, and
 * shows a splash ad before post-login actions run.
 */
@SuppressLint("HandlerLeak") 
@SuppressWarnings("deprecation")
public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 {

    /**************************************************
     * STATIC OBJECTS AND VARIABLES AND APP LEVEL STUFF
     *************************************************/

    public static boolean noLayoutTransitionClass;
    /**
     * Name of the SharedPreferences file that holds the member codes, push token and sound
     * setting. login resets it to "atrafdt" or "gatrafdt" by ATRAF_GIRLS before anything reads it,
     * and logout and the sound toggles write into the same file.
     */
    public static String atrafDataFile = "atrafdt";
    /**
     * Read by playSound, which stays silent while it is false. login sets it from the stored
     * "soundAlert" value, and each change is copied to GCMIntentService.soundAlert as 1 or 0 so
     * that push notifications follow the same setting.
     */
    public static boolean soundAlertFlag;

    /**
     * These match the loginOption values that login understands: 1 reuses the stored member codes
     * and 2 reads the user name and password fields of the login layout.
     */
    static final int AUTOLOGIN = 1;
    static final int USERLOGIN = 2;

    /**
     * One-shot request flag shared across screens, such as "viewProfile" or "viewAdInBrowser". It
     * is set before another screen or a browser is opened, onResume checks it, and onResume sets
     * it back to "" at its end, so each request is seen by a single resume.
     */
    public static String actionRequest = null;

    /**
     * Loaded from assets in initAtrafComponents. They are static so that other classes can set
     * them on their own views; until that method has run they are null.
     */
    public static Typeface tfAlmoniBlack = null;
    public static Typeface tfAlmoniBold = null;
    public static Typeface tfAlmoniRegular = null;
    public static Typeface tfAlmoniLight = null;

    /**
     * Bound again each time the login layout is inflated, by login, by its failure path and by
     * logout, because every setContentView(R.layout.login) creates a new button.
     */
    public static ImageButton loginButton = null;
    public static Button logoutButton = null;

    /**
     * Back-arrow bitmap drawn once by setBackButtonImage and then shared by every back button.
     */
    public static BitmapDrawable backImgDrawable = null;

    /**
     * Set from the login reply only when showAdvertisements is "1". It controls whether the banner
     * web view is shown, whether list screens get a footer the height of the banner, and whether
     * the updates button is lifted above the banner.
     */
    public boolean allowAds = false;

    /**
     * Created by playSound("loadSounds") with room for two streams, and released by
     * playSound("unLoadSounds") in onDestroy.
     */
    public static SoundPool soundPool;
    /**
     * Starts as sound name to raw resource id. playSound("loadSounds") then replaces each value
     * with the SoundPool sound id, so play must not run before that load.
     */
    public static HashMap<String, Integer> soundsMap;

    public WebView atrafAdBannerView = null;

    /**
     * Handler of a background looper thread that onCreate creates at most once per process, since
     * it is static. The analytics tracker is set up on it so that the UI thread does not block.
     */
    public static Handler nonUiHandler = null;

    /**
     * Switches texts, the preferences file, store links and the menu items between the two app
     * variants. When it is true, gListener is called directly in onCreate and in SetLanguage, so
     * it has to be set before those run.
     */
    protected boolean ATRAF_GIRLS = false;

    /**
     * Variant hooks: adjustLangGender rewrites each language value as SetLanguage stores it, and
     * adjustSplashScreen runs right after the splash layout is shown.
     */
    public interface GirlsListener {
        String adjustLangGender(String dictString);
        void adjustLogoTop();
        void adjustSplashScreen();
    }

    protected GirlsListener gListener = null;


    // member search profile settings

    public final int MEMBERSHOW_ONLINE = 1;
    /**
     * These flags and MEMBERSHOW_ONLINE are distinct powers of two, so any set of them fits in one
     * int with OR. For example, ONLINE | DISTANCE | TOP1 gives 1 + 4 + 8 = 13, and a flag is
     * tested with (value & MEMBERSHOW_DISTANCE) != 0.
     */
    public final int MEMBERSHOW_NICK = 2;
    public final int MEMBERSHOW_DISTANCE = 4;
    public final int MEMBERSHOW_TOP1 = 8;
    public final int MEMBERSHOW_TOP2 = 16;
    public final int MEMBERSHOW_DESCG = 32;
    public final int MEMBERSHOW_DESCW = 64;


    public final boolean messagesScreenPagingEnabled = true;

    /**
     * Selects the start path in thisHandler message 1. 1 looks up the location and then logs in, 0
     * skips the lookup and logs in with fixed coordinates (getPushToken_GCM also uses a fixed
     * token then), and 2 opens the profile settings window directly.
     */
    private int runMode = 1;

    private int ATRAF_LOCATION_PERMISSION = 1000; // request id for location permission
    private int ATRAF_CAMERA_PERMISSIONS_MP = 1001; // request id for manage profile photo
    private int ATRAF_CAMERA_PERMISSIONS_CV = 1002; // request id for chat send picture
    private int ATRAF_CAMERA_PERMISSIONS_AR = 1003; // request id for atraf AR camera

    private int ATRAF_MEDIA_REC_PERMISSION = 1004; // request id for audio recording

    /**************************************************
     * LOCAL OBJECTS AND VARIABLES
     *************************************************/

    public static boolean isForeground = false;

    /**
     * Optional overlay. onBackPressed removes it first while it is attached, and
     * addContentView_original does not hide the view under it.
     */
    public ViewGroup optionsMenu = null;
    /**
     * The inflated main layout. setContentView(mainView) makes its parent the content frame, and
     * modal views are added to that same frame above it, so methods compare the frame's child
     * count with 1 and treat its last child as the top screen.
     */
    public ViewGroup mainView = null;
    private Timer checkMsgTimer = null;


    final private String languageXML = "http://iphone.service.example/languages.xml";

    /**
     * Opened in an AtrafWebView by openSignUpWindow; forgotPswdURL below is opened the same way by
     * forgotPassword.
     */
    public String atrafRegistrationURL = "https://iphone.service.example/mainAtraf/registration-languages.aspx?siteReg=iphone&siteAudience=atraf";
    public String forgotPswdURL = "http://www.service.example/mainAtraf/forgot.aspx?siteAudience=atraf";

    final private String checkNewMessageURL = "https://iphone.service.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";

    /**
     * Thirteen placeholders. In the default variant, login fills them with the app version,
     * latitude, longitude, firstLogin (the %d) and then the nine geoLoc fields in declaration
     * order, and it appends the push token and the credential query after them.
     */
    protected String checkLogin = "https://iphone.service.example/login/checkLogin.aspx?pushSiteAudience=atraf&appVersion=%s&phoneVersion=Android&latitude=%s&longitude=%s&firstLogin=%d&geoLocCountry=%s&geoLocCity=%s&geoLocRegion=%s&geoLocCountryHeb=%s&geoLocCityHeb=%s&geoLocRegionHeb=%s&geoLocLatitude=%s&geoLocLongitude=%s&geoLocCountryShortName=%s";


    final private String exitSignMemberURL = "https://iphone.service.example/login/exitSignMember.aspx?a=%s&b=%s&uid=UIDREQUEST&phoneTalken=%s";

    public String appStoreURL = "https://play.google.com/store/apps/details?id=com.ixranix.android.atraf&hl=en";
    /**
     * openAboutScreen opens this mailto link for a view tagged "tellFriend"; the store link is
     * concatenated into the body once, when the field is initialised.
     */
    public String aboutMailtoString = "mailto:?Subject=Atraf Android app&body=Hello, I'm using the new Atraf Android app and I think it's cool.<br />Download it now from<br />"
            + appStoreURL;

    public LocationManager locationManager = null;
    private Timer locationTimeoutTimer = null;
    /**
     * Besides counting attempts, it gates the work in message 0: the main views, slider menu and
     * banner are built only when it equals 1 (or when runMode is 0). logout and onConnectionFailed
     * set it back to 1, so the next login builds the views again, while later lookups leave it
     * above 1 and later logins skip the rebuild.
     */
    private int locationCounter = 0; // increased after each location attempt

    /**
     * False after any lookup that ended without a fix or with services off. The near-me screen
     * then shows a label asking to enable location.
     */
    public boolean locationServicesEnabled = false;
    /**
     * Coordinates of the last fix, 0,0 when there is none. They are formatted into the login and
     * near-me URLs.
     */
    public double latValue = 0.0D;
    public double lonValue = 0.0D;
    /**
     * Text forms made with Locale.US and "%f", so 32.08 becomes "32.080000" with a dot whatever
     * the device locale.
     */
    public String latValueStr;
    public String lonValueStr;

    // geocode items
    public String geoLocCountry = null;
    /**
     * Address fields from getGeocode, URL-encoded because they are pasted into the login query. A
     * successful login resets them to "" (and the coordinate strings to "0.0"), so each geocode is
     * sent with one login only.
     */
    public String geoLocCity = null;
    public String geoLocRegion = null;

    /**
     * getGeocode fills these with the same English-locale values as the unsuffixed fields.
     */
    public String geoLocCountryHeb = null;
    public String geoLocCityHeb = null;
    public String geoLocRegionHeb = null;
    public String geoLocCountryShortName = null;


    /**
     * Coordinates of the geocoded address as text, "0.0" when no address was found.
     */
    public String geoLocLatitude = null;
    public String geoLocLongitude = null;



    /*=============================
        Google Play Services
	 */

	// Google Analytics
	private Tracker mTracker;

	// Google Firebase
	private FirebaseAnalytics mFirebaseAnalytics;


	/**
	 * Id last passed to displayScreen. doneParsing stores the finished page under it in dataCache,
	 * so it must be set before a screen starts loading.
	 */
	int selectedScreenId = 0;


	NewJoinedMemberReceiver newJoinedMemberReceiver;

	/**
	 * Rebuilt by each GetLatLon_GoogleServices call, after the previous client has been
	 * disconnected; onDestroy disconnects it too.
	 */
	public GoogleApiClient mGoogleApiClient;


    /**
     * Parameter map from a tag search. While it is non-null the online screen uses it in place of
     * the default parameters, and displayScreen does not reuse dataCache for any screen.
     */
    public  HashMap<String, Object> tagSearchParams = null;



    /**************************************************
     * INSTANCE OBJECTS AND VARIABLES
     *************************************************/

    public LruCache<String, Bitmap> imageCache;
    /**
     * Map whose clear() also recycles every bitmap it holds; get() returns null while a clear is
     * in progress.
     */
    public HashMap<String, BitmapDrawable> imageCache_testing;



    /**
     * String table keyed "screen:string", for example "tabs:nearme". SetLanguage builds a new one
     * on each run. An empty table means the download or parse failed, and message 0 then shows the
     * server error instead of building views.
     */
    public Hashtable<String, String> atst;
    /**
     * Parsed page per screen id, filled by doneParsing and reused by displayScreen so that
     * revisiting a tab skips the download. logout and onDestroy clear it.
     */
    public HashMap<Integer, PageLoader> dataCache;
    /**
     * Holds dayEndVipAlert, dayEndVipButton and dayEndVipUrl from the login reply, and only on the
     * first login; message 0 turns it into a top bar alert.
     */
    HashMap<String, String> needsAtrafExtraRenew = null;

    /**
     * True while the drawer's search box is in use. Its focus listener then takes focus back when
     * it is lost. Closing the drawer, submitting a search or calling displayScreen sets it to
     * false.
     */
    public boolean searchMemberMode = false;
    public boolean infoProfSwipe = false;

    /**
     * Tells onActivityResult whether a picked image goes to the profile upload or to the top chat
     * view. uploadUserPhoto clears it when the upload ends either way.
     */
    public boolean uploadingProfilePhoto = false;

    /**
     * missingPhotoAlert runs its check once and then sets this to false; logout sets it back to
     * true for the next member.
     */
    public boolean checkMissingPhoto = true;
    /**
     * Shared by alert(), which sets the message and shows it as dialog 0. Because showDialog
     * reuses the dialog it made the first time, changing the message is the only way the new text
     * is seen.
     */
    AlertDialog alertDialog;

    AlertDialog newMsgAlert;

    /**
     * Receives "newMessage" broadcasts and also keeps the stack of open chat views that the camera
     * permission, photo pick, pause and resume paths forward to.
     */
    NewMessageReceiver msgReceiver;

    /**
     * From the login reply, and only on the first login; message 0 then adds a top bar alert that
     * opens the tags screen.
     */
    public boolean needsTagsUpdate = false;

    /**
     * Set to true once the first location permission result has been handled, granted or not, so
     * later results with that request code are ignored.
     */
    private boolean locationPermissionGranted = false;



	int numNewMsg = 0;


    /**
     * Older-style screen (AtrafCarpetView or AtrafListView). Message 20 frees its cached row
     * views, and onCloseAtraf falls back to it; logout sets it to null.
     */
    Object currentView = null;
    /**
     * 1 until a login succeeds, then 0. It is sent in the login URL, and it decides whether the
     * renew alert, the tags alert and the post-fix geocode happen.
     */
    public int firstLogin;

    /**
     * When it is true the volume keys change the music stream instead of the ringer stream.
     */
    public boolean volumeKeysOverride = false;

    /**
     * Trim level stored by onTrimMemory before it calls onLowMemory.
     */
    public int freeMemoryProcess = 0;

    /**
     * "EN" or "HE" from the login reply. It chooses the stringValue element that SetLanguage reads
     * and many text and URL choices, so SetLanguage must run after a login has set it.
     */
    public String currentLanguage;
    /**
     * Push token sent with the login and logout requests. login fetches it first when it is null
     * or empty.
     */
    public String gphoneTalken;
    /**
     * Member codes from the login reply. Most server URLs take mswStr and mcStr as their first two
     * format arguments, and login stores both in the preferences file for the next automatic
     * login.
     */
    public String mcStr;
    public String mswStr;

    /**
     * Profile page loaded by setLeftSliderMenu(true). Its row 0 carries membername, regionName,
     * picName, personalImage, profileUrl, counterPics and maxUploadPics, which the menu header and
     * the photo limit check read.
     */
    public PageLoader personalData;

    /**
     * One full turn per second around the view centre, repeated without end while a loader is
     * shown.
     */
    public RotateAnimation loaderAnimation;

    /**
     * Runs the add and close animations for modal views on the UI thread.
     */
    AtrafAnimationHandler animHandler;
    /**
     * UI-thread dispatcher. 0 runs the post-login work, 1 starts by runMode, 2 checks messages, 5
     * logs in (arg1 1 restarts the network wait), 6 looks up the location, 7 shows the offline
     * text, 8 logs in with arg1 as the option, 20 frees row views, 123 shows obj as a toast and
     * 453 opens the image picker.
     */
    Handler thisHandler;
    Thread testCC;

    /**
     * Null until setLeftSliderMenu(false) has built the drawer. The menu is built only while it is
     * null, and logout sets it back to null so the next member gets a new menu.
     */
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

    /**
     * Logout confirmation shown as dialog 1; logout(1) sets its text and buttons before each
     * showing.
     */
    AlertDialog exitAlert = null;

    /**
     * Carries the member search query: openSearchMember stores it under "q" in memPostData, and
     * displayScreen reads it from there to build the results URL.
     */
    AtrafListView membersSearch = null;


    public boolean refreshScreen = false;

    /**
     * Prevents message 20 from starting again while a pass is running; it is also cleared when
     * that pass throws.
     */
    private boolean clearingMemory = false;
    /**
     * -1 before login or when the reply lacks it, otherwise the number from the reply (0 if it
     * does not parse). openAtrafAR360 shows the coming-soon image for -1 and the info image with a
     * confirm button for 0.
     */
    public int show360Flag = -1;
    /**
     * 0 unless the login reply sets it; the slider menu's subscription button text is chosen from
     * it.
     */
    public int datingType = 0;


    // Shows an alert in the top bar about a newly joined member; tapping it opens the member's profile.
    public class NewJoinedMemberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alert is queued with "high" priority and the app colour, and its button text
            // comes from the string table.
            AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert) findViewById(R.id.topbaralert);
            String msg = intent.getStringExtra("msg");
            final String url = intent.getStringExtra("pushMessageUrl");
            topBarAlert.addItem("high", atst.get("general:show"), msg,
                    getResources().getColor(R.color.appcolor), new Runnable() {
                public void run() {
                    // Only a non-empty profile URL opens the profile modal; actionRequest is set
                    // first so that onResume can tell why the screen was left.
                    if (url != null && url.length() > 0) {
                        actionRequest = "viewProfile";
                        AtrafModalView.createMemberProfileView(AtrafMain.this, null, url, "member_profile").showModal();
                    }
                }
            });
            // Shows the queued alert at once; the sound below plays only while soundAlertFlag is
            // true.
            topBarAlert.displayNextAlert(true);
            playSound(AtrafMain.this, "doubleMatch");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// start a background looper thread for non-UI work and wait until its handler exists
		if(nonUiHandler==null){
            // The thread prepares its own looper, publishes its handler in the static field and
            // then wakes the waiting UI thread.
            Thread nonUiHandlerThread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Handler tempNonUiHandler = new Handler() {
                        public void handleMessage(Message msg) {
                        }
                    };
                    nonUiHandler = tempNonUiHandler;
                    // Inside this anonymous Thread subclass, this is the thread object, which is
                    // the same monitor the UI thread waits on below.
                    synchronized (this) {
                        try {
                            this.notify();
                        } catch (Exception ex) {
                        }
                    }
                    // Blocks for the life of the process, running whatever is posted to
                    // nonUiHandler.
                    Looper.loop();
                }
            };
            nonUiHandlerThread.start();
            // The null check runs while holding the thread's monitor, and the notify needs that
            // monitor, so a notify cannot fall between the check and the wait; a handler that is
            // already set skips the wait entirely.
            synchronized (nonUiHandlerThread) {
                try {
                    while (nonUiHandler == null) {
                        nonUiHandlerThread.wait();
                    }
                } catch (Exception ex) {
                }
            }
        }

		// Cookies from an earlier run are dropped before any request of this run.
		PageLoader.clearCookies();

        refreshScreen = false;
		// Obtain the Firebase Analytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		LayoutInflater appInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated now but shown only later by setMainContentView; the splash layout set below is
		// what the user sees first.
		mainView = (ViewGroup)appInflater.inflate(R.layout.main, null);

        // mTracker stays null until this posted task runs, which is why GASend and the login path
        // check it before sending.
        nonUiHandler.post(new Runnable() {
            public void run() {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(AtrafMain.this);
                mTracker = analytics.newTracker(R.xml.global_tracker);
            }
        });

		setContentView(R.layout.splash);

        if(ATRAF_GIRLS)
            gListener.adjustSplashScreen();

		// Pivot at 0.5 of the view's own width and height, so the loader spins in place.
		loaderAnimation = new RotateAnimation(0.0f, 359.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		loaderAnimation.setInterpolator(new LinearInterpolator());
		loaderAnimation.setDuration(1000);
		loaderAnimation.setRepeatCount(RotateAnimation.INFINITE);

		// A hardware layer keeps the endless rotation from redrawing the view's contents every
		// frame.
		findViewById(R.id.MyProgressBar).setLayerType(View.LAYER_TYPE_HARDWARE, null);

		findViewById(R.id.MyProgressBar).setVisibility(View.VISIBLE);
	    findViewById(R.id.MyProgressBar).startAnimation(loaderAnimation);

	    // Posting with a 1000 ms delay lets the splash and spinner appear first;
	    // initAtrafComponents then runs on the UI thread.
	    findViewById(R.id.splashscreen).postDelayed(new Runnable() {
			public void run() {
                initAtrafComponents();
			}
		}, 1000);

	}

    public void initAtrafComponents() {

        tfAlmoniRegular = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-regular.otf");
        tfAlmoniBlack = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-black.otf");
        tfAlmoniBold = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-bold.otf");
        tfAlmoniLight = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-light.otf");

        noLayoutTransitionClass = false;

        // Probes for LayoutTransition. When it is missing, setMainContentView skips transitions
        // and addContentView does not start views at alpha 0.
        try {
            ClassLoader.getSystemClassLoader().loadClass("android.animation.LayoutTransition");
        } catch (ClassNotFoundException e1) {
            noLayoutTransitionClass = true;
        }

        // Registered on the local broadcast manager, so only broadcasts sent within this app with
        // action "newJoinedMember" reach it.
        newJoinedMemberReceiver = new NewJoinedMemberReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(newJoinedMemberReceiver, new IntentFilter("newJoinedMember"));

        // Built here on the UI thread, so the handler it extends dispatches on that thread.
        animHandler = new AtrafAnimationHandler();

        isForeground = true;

        soundsMap = new HashMap<String, Integer>();
        soundsMap.put("sendMsg", R.raw.newoutgoing4);
        soundsMap.put("newMsg", R.raw.classicmessagealert);
        soundsMap.put("doubleMatch", R.raw.double_match);

        // Must follow the map entries above, because loading swaps each resource id for the
        // SoundPool id that play uses.
        playSound(this, "loadSounds");

        msgReceiver = new AtrafMain.NewMessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, new IntentFilter("newMessage"));

        dataCache = new HashMap<Integer, PageLoader>();

        allowAds = false;
        show360Flag = -1;

        datingType = 0;

        // Recycling during clear releases each bitmap's memory at once rather than waiting for
        // collection.
        imageCache_testing = new HashMap<String, BitmapDrawable>() {
            boolean clearLock = false;

            @Override
            public BitmapDrawable get(Object key) {
                // Callers get null during a clear instead of a bitmap that is being recycled.
                if (clearLock) return null;

                return super.get(key);
            }

            @Override
            public void clear() {

                // The lock also stops a nested clear (remove during the loop does not call clear,
                // but super.clear might) from running twice.
                if (!clearLock) {
                    clearLock = true;
                    try {
                        // Keys are copied to an array first, so removing entries inside the loop
                        // does not disturb the iteration.
                        Object[] keys = keySet().toArray();

                        for (Object k : keys) {
                            if (containsKey((String) k)) {
                                if (super.get(k) != null) {

                                    // Only live bitmaps are recycled and removed; entries with
                                    // recycled bitmaps stay until the super.clear() below.
                                    if (!super.get(k).getBitmap().isRecycled()) {
                                        super.get(k).getBitmap().recycle();
                                        remove((String) k);
                                    }
                                }
                            }
                        }

                    } catch (Error e) {
                    } catch (Exception E) {
                    }

                    super.clear();

                    clearLock = false;
                }


            }
        };

        // Heap limit in kilobytes; half of it becomes the cache budget, e.g. a 256 MB limit is
        // 262144 KB and gives a 131072 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Half of the available memory, in kilobytes
        final int cacheSize = (int) (maxMemory * 0.5f);

        imageCache = new LruCache<String, Bitmap>(cacheSize) {

            // Measure cache size in kilobytes rather than number of items
            @Override
            protected int sizeOf(String key, Bitmap value) {
                Bitmap bmap = value;
                // Charges width × height × 3 × 4 bytes per bitmap, in KB; a 100×100 bitmap counts
                // 120000 bytes, or 117 KB, against the budget.
                int sz = (((bmap.getHeight() * 3) * bmap.getWidth()) * 4);
                return sz / 1024;
            }
        };


        // A null drawer makes the next setLeftSliderMenu(false) build the menu from scratch.
        mDrawerLayout = null;
        // Lets PageLoader reach this activity; onDestroy sets it back to null.
        PageLoader.currentActivity = this;

        // A fresh start counts as the first login, so the login reply's first-login extras and the
        // post-fix geocode apply.
        firstLogin = 1;
        gphoneTalken = null;

        // Empty strings rather than nulls, because these are formatted into the login URL, where
        // null would become "null".
        geoLocCountryHeb = geoLocCityHeb = geoLocRegionHeb = geoLocCountry = geoLocCity = geoLocRegion =
                geoLocCountryShortName = "";
        geoLocLatitude = geoLocLongitude = "0.0";

        locationCounter = 0;
        currentView = null;
        mcStr = null;
        mswStr = null;
        lonValue = latValue = 0;
        numNewMsg = 0;

        ((TextView) findViewById(R.id.splashText)).setTypeface(AtrafMain.tfAlmoniRegular);
        findViewById(R.id.splashText).setVisibility(View.VISIBLE);

        // The OK button has an empty listener; pressing it only dismisses the dialog.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        exitAlert = new AlertDialog.Builder(this).create();
        newMsgAlert = new AlertDialog.Builder(this).create();

        // Created on the UI thread, so every case below may touch views, and background threads
        // post to it to reach the UI.
        thisHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {


                    // Posted by login after a usable reply, with msg.obj set to the post-login
                    // action map.
                    case 0:

                        try {

                            // Views are built only on the first pass after a login that started
                            // from locationCounter 1. Logins started by onResume find it above 1
                            // and go straight to the checks below.
                            if (locationCounter == 1 || runMode == 0) {
                                setMainContentView();

                                // Load the language strings on a worker thread and wait for it
                                final Thread setLanguage = new Thread() {
                                    @Override
                                    public void run() {

                                        // The caller polls isAlive instead of relying on this
                                        // notify, so the language table is complete once the wait
                                        // loop ends.
                                        synchronized (this) {
                                            SetLanguage();

                                            this.notify();
                                        }

                                    }
                                };

                                setLanguage.start();
                                // re-checked every 10 ms: on Android a thread's end wakes no wait on it
                                synchronized (setLanguage) {
                                    try {
                                        while (setLanguage.isAlive()) setLanguage.wait(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // A table that did not load is shown on the splash as a server
                                // failure, with the same try again as a login without a reply.
                                if (atst.isEmpty()) {
                                    setContentView(R.layout.splash);
                                    ((TextView) findViewById(R.id.splashText)).setText("Server not responding\r\nplease try connecting again soon...");
                                    findViewById(R.id.splashText).setVisibility(View.VISIBLE);
                                    findViewById(R.id.tryagainbtn).setVisibility(View.VISIBLE);
                                    findViewById(R.id.tryagainbtn).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            v.setVisibility(View.GONE);
                                            login(1);
                                        }
                                    });
                                    // Leaves the message without building views; the try again
                                    // button restarts the login.
                                    break;
                                }

                                // Must run after SetLanguage, because the tab setup and the search
                                // view read atst.
                                CreateAtrafViews();

                                // Starts the profile download; the menu itself is built when that
                                // download completes.
                                setLeftSliderMenu(true);
                                // Request advertising banner

                                actionAtrafAdBanner(null);

                            }

                            // Prompts for a profile photo when the member has none. It waits in
                            // the background until personalData has loaded.
                            missingPhotoAlert(null);

                            // Shown only when the first login reported that the member's tags need
                            // updating.
                            if (needsTagsUpdate) {

                                AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert) findViewById(R.id.topbaralert);

                                String alertStr = atst.get("general:edittagssent");
                                String buttonStr = atst.get("general:edittagssent2");

                                topBarAlert.addItem(null, buttonStr, alertStr, Color.rgb(117, 174, 33), new Runnable() {

                                    @Override
                                    public void run() {
                                        openTagsScreen(null);
                                    }
                                });
                            }

                            // The renew alert opens the extra page in a profile modal whose title
                            // depends on the app variant.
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


                            if ((getIntent() != null)) extras = getIntent().getExtras();


                            // A launch from a push message goes to the messages screen. Clearing
                            // the intent stops it from being handled again on the next login.
                            if ((extras != null) && extras.containsKey("pushMessage") && (extras.getBoolean("pushMessage") == true)) {

                                displayScreen(R.drawable.messages);
                                setIntent(null);
                            } else if (locationCounter == 1) {
                                displayScreen(R.drawable.nearme);

                                // login always puts "displayTravelAlert" in this map, formatted
                                // with "%s", so it is "null" rather than missing when the reply
                                // has none.
                                if (msg.obj != null && msg.obj.getClass() == HashMap.class) {
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, String> postLoginActionsDict = (HashMap<String, String>) msg.obj;
                                    if (postLoginActionsDict.containsKey("displaySplashAd")) {
                                        // The value is "pic,link" as login formatted it; a missing
                                        // part arrives as the text "null".
                                        String[] data = postLoginActionsDict.get("displaySplashAd").split(",");

                                        // autoClose is false here, so the ad stays up until it is
                                        // tapped or closed, and the travel alert waits for the
                                        // ad's closing message instead of showing now.
                                        displaySplashAd(data[0], data[1], msg, false);
                                    } else {
                                        if (postLoginActionsDict.get("displayTravelAlert").compareTo("1") == 0)
                                            displayTravelAlert();
                                    }
                                }
                            } else {

                                // Later logins, such as those started from onResume, show the ad
                                // with a three-second auto close and skip the travel alert check.
                                if (msg.obj != null && msg.obj.getClass() == HashMap.class) {
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, String> postLoginActionsDict = (HashMap<String, String>) msg.obj;
                                    if (postLoginActionsDict.containsKey("displaySplashAd")) {
                                        String[] data = postLoginActionsDict.get("displaySplashAd").split(",");

                                        displaySplashAd(data[0], data[1], msg, true);
                                    }
                                }


                                // A splash ad left on top from an earlier pass is removed, and the
                                // view under it is made visible again; the new ad is added later,
                                // once its image has downloaded.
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

                            // Handles a deep link in the launch intent; the link is ignored when
                            // the intent was cleared above.
                            checkAtrafDeepLink(null);

                            // Uses the intent captured before any setIntent(null) above. A tapped
                            // new-member notification opens that profile and cancels notification
                            // 1.
                            if (intent != null) {
                                if ("newJoinedMember".equals(intent.getAction())) {

                                    String url = intent.getExtras().getString("pushMessageUrl");

                                    if ((url != null) && (url.length() > 0)) {
                                        actionRequest = "viewProfile";

                                        AtrafModalView.createMemberProfileView(AtrafMain.this, null, url, "member_profile")
                                                .showModal();
                                    }

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancel(1);

                                    setIntent(null);
                                }
                            }

                            // Only the first pass fetches the unread count right away.
                            if (locationCounter == 1) {
                                CheckMessages(0);
                            }


                        } catch (Error e) {
                        } catch (Exception e) {
                        }

                        break;

                    // In runMode 1 the location lookup runs, and it leads to the login.
                    case 1:

                        if (runMode == 1) {

                            if (locationManager != null) {
                            }

                            GetLatLon();
                        } else if (runMode == 0) {
                            // runMode 0 logs in at once with these fixed coordinates and no
                            // lookup.
                            latValue = 32.08;
                            lonValue = 34.77;
                            try {
                                login(1);
                            } catch (Exception e) {
                            }
                        } else if (runMode == 2) {
                            // runMode 2 shows the main layout and opens the profile settings modal
                            // without logging in.
                            setMainContentView();
                            openProfileWindow(null);
                        }
                        break;

                    // Refreshes the unread count, and opens messages when the launch came from a
                    // push message.
                    case 2:

                        CheckMessages(0);

                        Bundle extras2 = getIntent().getExtras();
                        if ((extras2 != null) && extras2.getBoolean("pushMessage")) displayScreen(R.drawable.messages);

                        break;


                    case 5:

                        // LoginTimer sends this message with arg1 0, which logs in with the stored
                        // codes; arg1 1 restarts the network wait instead.
                        if (msg.arg1 == 1) {
                            new LoginTimer();

                        } else {
                            try {
                                login(1);
                            } catch (Exception e) {
                            }


                        }

                        break;


                    // Starts a new location lookup.
                    case 6:
                        GetLatLon();
                        break;

                    // Sent by the push token poll in getPushToken_GCM once a registration id
                    // exists, with the login option in arg1.
                    case 8:

                        try {
                            login(msg.arg1);
                        } catch (Exception e) {
                        }
                        break;

                    // Sent once a second by LoginTimer while no network is up; the splash text
                    // shows the offline notice.
                    case 7: // no data connection

                        TextView splashTxt = (TextView) findViewById(R.id.splashText);
                        if (splashTxt != null) splashTxt.setText("Network connection unavailable\r\nCheck your Wifi/3G connections");

                        break;

                    // Frees the cached row view of every row on the current older-style screen,
                    // collects garbage, and then asks that screen's handler (message 0) to redraw.
                    case 20:

                        try {
                            // A second 20 arriving while a pass runs is dropped.
                            if (clearingMemory == false) {
                                clearingMemory = true;

                                PageLoader pgLoader = null;
                                // currentView is either a carpet or a list view; both expose
                                // pgLoader. A null currentView throws here, and the catch resets
                                // the flag.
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


                                // Cleared only after the redraw request has been sent.
                                clearingMemory = false;
                            }

                        } catch (Exception e) {
                            Log.d("MSG", "mem error: " + e.toString());
                            clearingMemory = false;
                        }


                        break;

                    // Lets background code show a toast: obj must be the message text.
                    case 123: // toast message

                        Toast toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
                        toast.show();
                        toast = null;

                        break;

                    // Sending 453 opens the system picker for an image.
                    case 453:
                        try {
                            Intent i = new Intent(Intent.ACTION_PICK);
                            // Request code 1 hands the picked image to onActivityResult's photo
                            // preview, as the album does. No new task, or the result comes back
                            // cancelled at once.
                            int flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
                            i.addFlags(flags);
                            i.setType("image/*");
                            startActivityForResult(i, 1);
                        } catch (Exception e) {
                        }

                        break;


                }

            }


        }; // thisHandler

        // The lookup runs off the UI thread and ends in a LoginTimer, so the first login starts
        // only after the location has been found, has timed out or has failed.
        new Thread() {
            @Override
            public void run() {
                GetLatLon();
            }
        }.start();
    }

    /**
     * Creating an instance is the whole action: it either asks for a login at once or polls the
     * network once a second until it comes up.
     */
    class LoginTimer {
        public Timer loginTimer;

        public LoginTimer() {


            // Online at construction time: login is requested immediately through message 5 with
            // arg1 0.
            if (checkNetworkConnection(true)) {
                thisHandler.sendEmptyMessage(5);

            } else {


                // Poll the network every second until it comes back
                loginTimer = new Timer();
                // Starts right away and repeats every 1000 ms; each offline tick updates the
                // splash text through message 7.
                loginTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (isDestroyed()) { loginTimer.cancel(); return; } // no polling for a closed screen
                        if (checkNetworkConnection(false) == false) {
                            thisHandler.sendEmptyMessage(7);
                        } else {

                            // Once online, polling stops and the login follows after 2000 ms.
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
        // Replaces the splash or login layout; mainView's parent becomes the content frame that
        // modal views are added to.
        setContentView(mainView);

        try {

            // Without LayoutTransition the content is shown without animation.
            if (noLayoutTransitionClass) return;
            LayoutTransition layoutTransition = new LayoutTransition();

            // The animators are built against the frame's last child, which is mainView at this
            // point.
            View targetView = ((ViewGroup) mainView.getParent()).getChildAt(((ViewGroup) mainView.getParent()).getChildCount() - 1);

            AnimatorSet setAppearAnim = new AnimatorSet();
            setAppearAnim.play(ObjectAnimator.ofFloat(targetView, "alpha", 0f, 1f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleX", .7f, 1f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleY", .7f, 1f));

            AnimatorSet setDisAppearAnim = new AnimatorSet();
            setDisAppearAnim.play(ObjectAnimator.ofFloat(targetView, "alpha", 1f, 0f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleX", 1f, .7f))
                    .with(ObjectAnimator.ofFloat(targetView, "scaleY", 1f, .7f));

            // Both sets last 100 ms, fading between 0 and 1 while scaling between 0.7 and 1.
            setAppearAnim.setDuration(100);
            setDisAppearAnim.setDuration(100);

            // Appearing and disappearing views each get a 100 ms fade plus
            // a scale between 0.7 and 1.
            layoutTransition.setAnimator(LayoutTransition.APPEARING, setAppearAnim);
            layoutTransition.setDuration(LayoutTransition.APPEARING, 100);
            layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
            layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, setDisAppearAnim);
            // The transition goes on the content frame, so modal views that are later added to or
            // removed from that frame animate with it.
            layoutTransition.setDuration(LayoutTransition.DISAPPEARING, 100);

            ((ViewGroup) mainView.getParent()).setLayoutTransition(layoutTransition);
        } catch (Error a) {
        } catch (Exception a) {
        }

    }

    // Builds the left slider menu; with loadProfile set, first reloads the member's profile data
    public void setLeftSliderMenu(boolean loadProfile) {

        // Reloads the member's profile and then builds or refreshes the menu through the
        // loadProfile false branch.
        if (loadProfile) {
            // set profile data
            HashMap<String, String> map = null;
            try {
                map = new HashMap<String, String>();
                map.put("target_url", String.format(atst.get("profile:urlxml"), mswStr, mcStr));
                map.put("method", "get");
                map.put("start_element", "entry");
            } //try
            catch (Exception e) {
                // A missing "profile:urlxml" entry makes String.format throw, and the menu is then
                // left unchanged.
                return;
            }

            // asyncParse delivers its result on the UI thread, so the menu can be changed directly
            // in onPostExecute.
            new PageLoader.asyncParse() {
                protected void onPostExecute(PageLoader pgLoader) {
                    boolean loadPic = false;
                    if ((personalData != null) && (personalData != null)) {
                        // When the picture name is unchanged, the drawable already loaded is
                        // carried over to the new page and no image download is needed.
                        if (((String)personalData.getData(0, "picName")).compareTo((String)pgLoader.getData(0, "picName")) == 0) {
                            Drawable memPicDrawable = (Drawable)personalData.getData(0, "personalImage");
                            pgLoader.setData(0,"personalImage", memPicDrawable);
                        }
                        else {
                            loadPic = true;
                        }
                    }
                    else {
                        loadPic = true;
                    }
                    // The new page replaces personalData before the image loads, so other readers
                    // see the new counters at once.
                    personalData = pgLoader;
                    if (loadPic) {
                        // The image is downloaded in the background, stored in row 0 and then
                        // shown by a menu refresh.
                        new PageLoader.asyncImgLoad() {
                            protected void onPostExecute(Drawable imgDrawable) {
                                personalData.setData(0,"personalImage", imgDrawable);
                                setLeftSliderMenu(false);

                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)(personalData.getData(0, "picName")));

                    } else {
                        setLeftSliderMenu(false);
                    }

                }
            }
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
        } //if (loadProfile)
        else {
            // The drawer is wired only once per member; later calls skip to the header refresh at
            // the end.
            if (mDrawerLayout == null) {
                try {
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView)(findViewById(R.id.drawercontainer).findViewById(R.id.left_drawer));
                    mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            // Closing the drawer ends search mode, drops the search box's focus
                            // and hides the keyboard.
                            searchMemberMode = false;
                            findViewById(R.id.searchEditBox).clearFocus();
                            InputMethodManager imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);

                        }

                        @Override
                        public void onDrawerOpened(View drawerView) {
                        }

                        @Override
                        public void onDrawerSlide(
                                View drawerView, float slideOffset) {
                        }

                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }
                    });
                }
                //try
                catch (Exception e) {
                }
                final DrawerLayout dl = mDrawerLayout;
                // One drawer row: a header (with or without icon) or a content row (with or
                // without icon), plus the drawable id that displayScreen acts on.
                class LSMenuItem {
                    String text;
                    int imageResId;
                    int cellType = -1;
                    public static final int headerCell = 0;
                    public static final int headerEmptyCell = 1;
                    public static final int contentsCell = 2;
                    public static final int contentsCellNoIcon = 3;

                    public LSMenuItem(String in_Text, int in_imageResId, int in_cellType) {
                        text = in_Text;
                        imageResId = in_imageResId;
                        cellType = in_cellType;
                    }

                    /**
                     * Boost is ignored while its row carries the "disabledItem" overlay that
                     * performBoost adds for three minutes.
                     */
                    public void performAction() {
                        if (imageResId == R.drawable.boost2) {
                            // The boost row is found by a view id equal to R.drawable.boost2,
                            // which getView assigns to whichever row currently shows that item.
                            ViewGroup boostCell = (ViewGroup)(mDrawerList.findViewById(R.drawable.boost2));
                            if (boostCell != null) {
                                if (null != boostCell.findViewWithTag("disabledItem")) {
                                    return;
                                }
                            }
                        }
                        displayScreen(imageResId);
                        // The sound switch toggles in place, so the drawer stays open to show the
                        // new state.
                        if (imageResId != R.drawable.notifsound) {
                            dl.closeDrawer(Gravity.LEFT);
                        }

                    }
                }//class LSMenuItem

                // Order matters: getView colours the first rows with the app colour, and the list
                // header takes click position 0.
                LSMenuItem[] items = new LSMenuItem[23];
                items[0] = new LSMenuItem(((ATRAF_GIRLS == false)?"atraf extra":"AG extra"), R.drawable.extra3, LSMenuItem.contentsCell);
                items[1] = new LSMenuItem(atst.get("tabs:favorites"), R.drawable.favorites, LSMenuItem.contentsCell);
                items[2] = new LSMenuItem(atst.get("tabs:friends"), R.drawable.friends, LSMenuItem.contentsCell);
                items[3] = new LSMenuItem(atst.get("tabs:commercial"), R.drawable.commercial, LSMenuItem.contentsCell);
                items[4] = new LSMenuItem(atst.get("general:chat"), R.drawable.chat, LSMenuItem.contentsCell);
                items[5] = new LSMenuItem(atst.get("profile:updateprofsent"), R.drawable.speaker, LSMenuItem.contentsCell);
                items[6] = new LSMenuItem(atst.get("profile:persprofile"), R.drawable.slmep, LSMenuItem.headerCell);
                items[7] = new LSMenuItem(atst.get("general:photos"), R.drawable.photos, LSMenuItem.contentsCellNoIcon);
                items[8] = new LSMenuItem(atst.get("general:info"), R.drawable.profinfo, LSMenuItem.contentsCellNoIcon);
                items[9] = new LSMenuItem(atst.get("general:tags"), R.drawable.usertags, LSMenuItem.contentsCellNoIcon);
                items[10] = new LSMenuItem(atst.get("general:settings"), R.drawable.slmsett, LSMenuItem.headerCell);
                items[11] = new LSMenuItem(atst.get("profile:acctdetails"), R.drawable.acctdetails, LSMenuItem.contentsCellNoIcon);
                items[12] = new LSMenuItem(atst.get("general:onlinesettings"), R.drawable.browsesettings, LSMenuItem.contentsCellNoIcon);
                items[13] = new LSMenuItem(atst.get("profile:alertsndmsg2"), R.drawable.notifsound, LSMenuItem.contentsCellNoIcon);
                items[14] = new LSMenuItem(atst.get("general:info"), R.drawable.slminfo, LSMenuItem.headerCell);
                items[15] = new LSMenuItem(atst.get("general:about"), R.drawable.info, LSMenuItem.contentsCellNoIcon);
                items[16] = new LSMenuItem(atst.get("general:events"), R.drawable.parties, LSMenuItem.contentsCellNoIcon);
                items[17] = new LSMenuItem(atst.get("general:termsuse"), R.drawable.tou, LSMenuItem.contentsCellNoIcon);
                items[18] = new LSMenuItem("", 0, LSMenuItem.headerEmptyCell);
                items[19] = new LSMenuItem("Boost", R.drawable.boost2, LSMenuItem.contentsCell);
                items[20] = new LSMenuItem(atst.get("general:contact"), R.drawable.contact, LSMenuItem.contentsCell);
                items[21] = new LSMenuItem(atst.get("profile:profdeactlabel2"), R.drawable.susprofile, LSMenuItem.contentsCell);
                items[22] = new LSMenuItem(atst.get("general:exit"), R.drawable.exit, LSMenuItem.contentsCell);

                // English drops the events row. The target array is one shorter because exactly
                // one item uses R.drawable.parties.
                if (currentLanguage.compareTo("EN") == 0) {
                    ArrayList<LSMenuItem> tempArr = new ArrayList<LSMenuItem>();
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].imageResId == R.drawable.parties) {
                            continue;
                        }
                        tempArr.add(items[i]);
                    }
                    LSMenuItem[] memArr = new LSMenuItem[items.length-1];
                    tempArr.<LSMenuItem>toArray(memArr);

                    items = memArr;
                }

                // The variant drops the chat row; again exactly one item matches, so the array of
                // length - 1 fills exactly.
                if (ATRAF_GIRLS) {
                    LSMenuItem[] memItems = new LSMenuItem[items.length-1];
                    int index = 0;
                    for (LSMenuItem item: items) {
                        if (item.imageResId == R.drawable.chat) {
                            continue;
                        }
                        memItems[index++] = item;
                    }
                    items = memItems;
                }
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup lsmHeaderView = (ViewGroup) inflater.inflate(R.layout.leftmenuheader, null);
                ((TextView) lsmHeaderView.findViewById(R.id.editb)).setText(atst.get("general:edit"));
                ((TextView) lsmHeaderView.findViewById(R.id.editb)).setTypeface(tfAlmoniRegular);
                final View editb = lsmHeaderView.findViewById(R.id.editb);
                // Posted so the button has been measured; rcButton draws a bitmap of the view's
                // current size and gets nothing while that size is zero.
                editb.post(new Runnable() {
                    @Override
                    public void run() {
                        editb.setBackground(rcButton(editb, 0xffffffff, 0, 0));
                    }
                });

                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox)).setHint(atst.get("general:profsearch"));

                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The box is not focusable while idle, so the first tap makes it
                                // focusable, focuses it and opens the keyboard.
                                if (!(v.isFocusable())) {
                                    v.setFocusable(true);
                                    v.setFocusableInTouchMode(true);
                                    v.requestFocus();
                                    InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imgr.showSoftInput(v, 0, null);
                                }
                            }
                        });
                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox))
                        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId,
                                                          KeyEvent event) {
                                boolean consumed = false;
                                // Only the keyboard's search action is consumed; it runs the
                                // search and leaves search mode.
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    consumed = true;
                                    openSearchMember(v);
                                    searchMemberMode = false;
                                    v.clearFocus();
                                }
                                return consumed;
                            }
                        });

                // keeps the search box focused while the member search mode is on
                final Handler searchMemberModeHandler = new Handler() {
                    public void dispatchMessage(Message msg) {
                        if (searchMemberMode) {
                            ((View)(msg.obj)).requestFocus();
                        }
                    }
                };//searchMemberModeHandler = new Handler() {

                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox))
                        .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            // For one second after gaining focus, focus changes are not acted on;
                            // after that, a loss of focus in search mode is answered by taking
                            // focus back.
                            private boolean guardOn = false;

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Leaving search mode and losing focus empties the box and makes
                                // it unfocusable again.
                                if (!hasFocus) {
                                    if (!searchMemberMode) {
                                        ((EditText)v).setText("");
                                        v.setFocusable(false);
                                        v.setFocusableInTouchMode(false);
                                    }
                                }
                                if (!guardOn) {
                                    if (hasFocus) {
                                        guardOn = true;
                                        searchMemberMode = true;
                                        // The guard is lifted on a timer thread after 1000 ms.
                                        Timer t = new Timer();
                                        t.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                guardOn = false;
                                                t.cancel();
                                            }
                                        }, 1000);
                                    }//if (hasFocus) {
                                    else if (!hasFocus) {
                                        if(!searchMemberMode) {
                                            ((EditText)v).setText("");
                                            v.setFocusable(false);
                                            v.setFocusableInTouchMode(false);
                                        }
                                        else {
                                            // Focus is requested back through a handler message,
                                            // after the current focus change has finished.
                                            Message msg = new Message();
                                            msg.obj = v;
                                            searchMemberModeHandler.sendMessage(msg);
                                        }
                                    }// else if (!hasFocus) {
                                }//if (!guardOn) {
                            }
                        });

                try {
                    // A header from an earlier build is removed first, so the list never shows two
                    // headers.
                    if (mDrawerList.findViewById(R.id.leftmenuheader) != null)
                        mDrawerList.removeHeaderView(mDrawerList.findViewById(R.id.leftmenuheader));
                    mDrawerList.addHeaderView(lsmHeaderView);
                }
                //try
                catch (Exception e) {
                }


                ((TextView) mDrawerList.findViewById(R.id.editb))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // show profile edit screen
                                final LayoutInflater inflater = (LayoutInflater) getSystemService
                                        (Context.LAYOUT_INFLATER_SERVICE);

                                // Opens the account edit page in a modal web view with JavaScript
                                // on.
                                AtrafModalView newWebView = new AtrafModalView(AtrafMain.this,
                                        inflater.inflate(R.layout.modalwebview, null));
                                ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
                                ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
                                    int pageLoadCount = 0;

                                    @Override
                                    public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon) {
                                        // When a navigation starts while offline, the web view
                                        // goes back instead of showing an error page.
                                        if (!checkNetworkConnection(true)) {
                                            view.goBack();
                                        }
                                    }//public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon) {

                                    @Override
                                    public void onPageFinished(WebView view, String url){
                                        // The first finished load is the page itself; every later
                                        // one follows a form step, so the menu reloads the profile
                                        // to show the edits.
                                        if (pageLoadCount > 0) {
                                            setLeftSliderMenu(true);
                                        }
                                        pageLoadCount ++;
                                    }//public void onPageFinished(WebView view, String url){
                                });
                                newWebView.setData(R.id.webViewTitleView, ((currentLanguage.compareTo("EN") == 0)?"Account Settings":"עדכון פרטי חשבון"), null);
                                ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
                                if (checkNetworkConnection(true)) {
                                    ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl
                                                    (String.format(atst.get("profile:urleditacct"), mswStr, mcStr));
                                    newWebView.showModal();
                                }
                            }
                        });



                // One view shared by the list: getView moves it into whichever row shows the extra
                // item.
                final TextView atrafExtraButton = new TextView(this);
                atrafExtraButton.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                atrafExtraButton.setTextColor(0xff000000);
                atrafExtraButton.setGravity(Gravity.CENTER);
                atrafExtraButton.setTypeface(tfAlmoniRegular);
                atrafExtraButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                atrafExtraButton.setBackground(getResources().getDrawable(R.drawable.extrabttnbg));


                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                // The text depends on datingType 0 against any other value, and on Hebrew against
                // any other language.
                atrafExtraButton.setText((datingType == 0)?((currentLanguage.compareTo("HE") == 0)?"אטרף אקסטרה":"atraf extra"):((currentLanguage.compareTo("HE") == 0)?"מנוי פרסומי":"promotional subscription"));

                // One switch shared by the list, placed in the sound row. Its selected state
                // mirrors soundAlertFlag, and displayScreen finds it by the "notifSwitch" tag.
                final ImageView notifSoundSwitchButton = new ImageView(this);
                FrameLayout.LayoutParams nsblp = new FrameLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.FILL_PARENT);
                nsblp.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                nsblp.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                nsblp.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                notifSoundSwitchButton.setLayoutParams(nsblp);
                notifSoundSwitchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                notifSoundSwitchButton.setImageResource(R.drawable.switchimg);
                notifSoundSwitchButton.setSelected(soundAlertFlag);
                notifSoundSwitchButton.setTag("notifSwitch");



                mDrawerList.setAdapter(new ArrayAdapter<LSMenuItem>(this, R.layout.leftmenucell, R.id.lsmitemtxtid, items) {
                    // Left margins of the icon and the text in a content row, captured from the
                    // first content row drawn; -1 means not captured yet.
                    int imgMargin = -1;
                    int txtMargin = -1;

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View cview = super.getView(position, convertView, parent);
                        final LSMenuItem item = getItem(position);
                        try {
                            if (cview != null) {
                                // A newly inflated row gets its typefaces once; recycled rows keep
                                // them.
                                if (convertView == null) {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setTypeface(tfAlmoniRegular);
                                    ((TextView) (cview.findViewById(R.id.cellHeaderText))).setTypeface(tfAlmoniRegular);
                                }

                                ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setVisibility(View.VISIBLE);

                                int i2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                // The default row colour is the drawer container's own background
                                // colour.
                                int bgColor = ((ColorDrawable)(mainView.findViewById(R.id.drawercontainer).getBackground())).getColor();
                                int ImageVisibility = View.VISIBLE;
                                int textleftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                                // Rows 0 to 5 (extra, favorites, friends, commercial, chat,
                                // speaker) get the app colour; without the chat row in the variant
                                // only rows 0 to 4 do.
                                if (position < (6-((ATRAF_GIRLS == true)?1:0))) {
                                    bgColor = getResources().getColor(R.color.appcolor);
                                }

                                cview.setBackgroundColor(bgColor);

                                ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setVisibility(ImageVisibility);
                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) (((TextView) (cview.findViewById(R.id.lsmitemtxtid))).getLayoutParams());
                                mlp.leftMargin = textleftMargin;


                                if (item.imageResId == R.drawable.extra3) {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setTextColor(0xff000000);
                                } else {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setTextColor(Color.parseColor("#ffffff"));
                                }

                                // Rows are recycled, so the boost id and any disabled overlay move
                                // from the row that had them to the row that now shows boost, and
                                // the disabled state stays with the item.
                                if (item.imageResId == R.drawable.boost2) {
                                    ViewGroup boostCell = (ViewGroup)(mDrawerList.findViewById(R.drawable.boost2));
                                    if (boostCell != null) {
                                        if (boostCell != cview) {
                                            boostCell.setId(0);
                                            View disabledItem = boostCell.findViewWithTag("disabledItem");
                                            if (disabledItem != null) {
                                                boostCell.removeView(disabledItem);
                                                ((ViewGroup)cview).addView(disabledItem);
                                            }
                                        }
                                    }
                                    cview.setId(R.drawable.boost2);

                                }

                                ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setText(item.text);
                                ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setImageResource(item.imageResId);

                                // The extra row shows only the shared button; its text and icon
                                // are blanked.
                                if (item.imageResId == R.drawable.extra3) {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setText("");
                                    ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setImageDrawable(null);

                                    if (atrafExtraButton.getParent() != null) {
                                        ((ViewGroup) (atrafExtraButton.getParent())).removeView(atrafExtraButton);
                                    }
                                    ((ViewGroup)cview).addView(atrafExtraButton);
                                }
                                else {
                                    // A recycled row that held the button but now shows another
                                    // item gives it up.
                                    if (atrafExtraButton.getParent() == cview) {
                                        ((ViewGroup)cview).removeView(atrafExtraButton);
                                    }

                                }

                                // The sound row puts its text where the icon sits, hides the icon
                                // and hosts the shared switch.
                                if (item.imageResId == R.drawable.notifsound) {
                                    ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin = imgMargin;
                                    cview.findViewById(R.id.lsmitemimgid).setVisibility(View.GONE);
                                    if (notifSoundSwitchButton.getParent() != null) {
                                        ((ViewGroup) (notifSoundSwitchButton.getParent())).removeView(notifSoundSwitchButton);
                                    }
                                    ((ViewGroup)cview).addView(notifSoundSwitchButton);
                                }
                                else {
                                    if (notifSoundSwitchButton.getParent() == cview) {
                                        ((ViewGroup)cview).removeView(notifSoundSwitchButton);
                                    }

                                }

                            }//if (cview != null) {
                            // Content rows are made non-clickable so that taps reach the list's
                            // item click listener; header rows are clickable and absorb taps with
                            // no action.
                            if ((item.cellType == LSMenuItem.contentsCell) || (item.cellType == LSMenuItem.contentsCellNoIcon)) {
                                // The first content row records the two margins; icon rows use
                                // txtMargin, and rows without an icon move their text to
                                // imgMargin.
                                if (imgMargin == -1) {
                                    imgMargin = ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemimgid).getLayoutParams())).leftMargin;
                                    txtMargin = ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin;
                                }
                                if (item.cellType == LSMenuItem.contentsCell) {
                                    ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin = txtMargin;
                                    cview.findViewById(R.id.lsmitemimgid).setVisibility(View.VISIBLE);
                                } else {
                                    ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin = imgMargin;
                                    cview.findViewById(R.id.lsmitemimgid).setVisibility(View.GONE);
                                }
                                cview.setClickable(false);
                                cview.findViewById(R.id.cellHeaderFrame).setVisibility(View.GONE);
                                cview.findViewById(R.id.cellContentsFrame).setVisibility(View.VISIBLE);
                            }
                            else if ((item.cellType == LSMenuItem.headerCell) || (item.cellType == LSMenuItem.headerEmptyCell)) {
                                cview.setClickable(true);
                                ((TextView)(cview.findViewById(R.id.cellHeaderText))).setText(item.text);

                                if (item.cellType == LSMenuItem.headerCell) {
                                    ((ImageView) (cview.findViewById(R.id.cellHeaderImage))).setImageResource(item.imageResId);
                                    cview.findViewById(R.id.headerDivider).setVisibility(View.VISIBLE);
                                }
                                else {
                                    ((ImageView) (cview.findViewById(R.id.cellHeaderImage))).setImageDrawable(null);
                                    cview.findViewById(R.id.headerDivider).setVisibility(View.GONE);
                                }

                                cview.findViewById(R.id.cellHeaderFrame).setVisibility(View.VISIBLE);
                                cview.findViewById(R.id.cellContentsFrame).setVisibility(View.GONE);
                            }


                        } //try
                        catch (Exception e) {
                        }

                        return cview;
                    }//public View getView(int position, View convertView, ViewGroup parent) {
                }); //mDrawerList.setAdapter
                // Position 0 is the header added above, which opens the member's own profile.
                // Other positions go through the header-aware adapter, so getItem returns the
                // matching menu item.
                mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        try {
                            if (position == 0) {
                                AtrafModalView profileView = AtrafModalView.createMemberProfileView(AtrafMain.this, (String)personalData.getData(0, "membername"),
                                        (String)personalData.getData(0, "profileUrl"), "personal_profile");
                                profileView.showModal();
                            }
                            else {
                                LSMenuItem item = (LSMenuItem) (mDrawerList.getAdapter().getItem(position));
                                item.performAction();
                            }
                        }
                        //try
                        catch (Exception e){

                        }
                    }
                });

            }

            // Refreshes the header's nick, region and photo on every call once the profile is
            // loaded.
            if (personalData != null) {

                ((TextView) mDrawerList.findViewById(R.id.profileNick)).setText((String) (personalData.getData(0, "membername")));
                ((TextView) mDrawerList.findViewById(R.id.profileNick)).setTypeface(tfAlmoniBlack);
                ((TextView) mDrawerList.findViewById(R.id.profileLocation)).setText((String) (personalData.getData(0, "regionName")));
                ((TextView) mDrawerList.findViewById(R.id.profileLocation)).setTypeface(tfAlmoniRegular);

                try {
                    ((ImageView) mDrawerList.findViewById(R.id.profilePic)).setImageDrawable((Drawable) (personalData.getData(0, "personalImage")));
                } //try
                catch (Exception e) {
                }
            }
        } //else if (loadProfile) {
    }

	public void setMessageLabel(int visibility, String text) {
		// Views missing from the current layout (the splash or login screen) are skipped without
		// error.
		try {
			((TextView) findViewById(R.id.messageLabel)).setText(text);
			((TextView) findViewById(R.id.messageLabel)).setVisibility(visibility);
		}
		catch (Exception e) {
		}
	}

	// Modal views are stacked on the main view's parent, above the main view itself.
	public void closeAllModalViews() {
		// Everything above index 0 (mainView) is removed, top first.
		try {
			ViewGroup vp=(ViewGroup) mainView.getParent();
			while(vp.getChildCount()>1) {
				vp.removeViewAt(vp.getChildCount()-1);
			}
			System.gc();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns the top modal view, or null when only mainView is in the frame.
	 */
	public Object getTopViewObject() {
		ViewGroup vp=(ViewGroup) mainView.getParent();
		return vp.getChildCount()>1? vp.getChildAt(vp.getChildCount()-1) : null;
	}

	/**
	 * Returns true when something was closed, false when no modal is open; onBackPressed falls
	 * through to the drawer and exit checks on false.
	 */
	public boolean closeModalView(View view) {
		ViewGroup vp=(ViewGroup) mainView.getParent();
		if(vp.getChildCount()>1) {
			View top=vp.getChildAt(vp.getChildCount()-1);
			// In a chat view the keyboard is hidden before the view is removed.
			if(top.getId()==R.id.chatmsgview) {
				// an open options panel in the chat view is closed before the view itself
				ViewGroup optionsView=(ViewGroup) top.findViewById(R.id.optionsView);
				if(optionsView.getVisibility()==View.VISIBLE) {
					optionsView.setVisibility(View.INVISIBLE);
					optionsView.getLayoutParams().height=0;
					optionsView.requestLayout();
					return true;
				}
				InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(top.getWindowToken(), 0);
			}
			vp.removeViewAt(vp.getChildCount()-1);
			// Back to mainView only: when the current screen is the messages list, the unread
			// count and list are refreshed.
			if(vp.getChildCount()==1) {
				// back on the messages screen: refresh it
				View msgScreen=((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0);
				if(msgScreen.getClass()==AtrafListView2.class && ((AtrafListView2) msgScreen).getScreenParams()!=null
						&& ((AtrafListView2) msgScreen).getScreenParams().get("screenName")!=null
						&& ((String) ((AtrafListView2) msgScreen).getScreenParams().get("screenName")).compareTo("messages")==0) {
					CheckMessages(0);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Managed dialogs: showDialog calls this once per id and then reuses the dialog, so ids 0 to 2
	 * return shared fields whose text callers change before showing.
	 */
	protected Dialog onCreateDialog(int id) {
			 
		AlertDialog aDialog=null;
		switch(id) {
	    case 0:
	    	aDialog=alertDialog;
	    	break;
	    case 1:
	    	aDialog=exitAlert;
	    	break;
	    case 2:
	    	aDialog=newMsgAlert;
	    	break;

	    // Built on the first showDialog(3), with the message language fixed by currentLanguage at
	    // that moment.
	    case 3:
	    	aDialog=new AlertDialog.Builder(this).create();
			aDialog.setButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startActivity(new Intent(Intent.ACTION_VIEW, 
				                Uri.parse("http://www.dating-site.example")));
						}	
					});
			aDialog.setButton2("Cancel", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}	
					});
			String msg;
			if(currentLanguage.compareTo("EN")==0) {
				msg="Please enter Atraf Dating website in order to purchase the subscription";
			}
			else {
				msg="לרכישת המנוי עליך להכנס לאתר האינטרנט";
			}
			aDialog.setMessage(msg);
	    	break;

		// Shown when the login reply belongs to the other app variant; OK opens that variant's
		// store page.
		case 4:
			aDialog=new AlertDialog.Builder(this).create();
			aDialog.setButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if(!ATRAF_GIRLS) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=com.ixranix.android.atrafgirls&hl=en")));
							}
							else {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id=com.ixranix.android.atraf&hl=en")));
							}

						}
					});

			aDialog.setMessage(!ATRAF_GIRLS? "Please download AG Android app in order to login to your account" : "Please download Atraf Android app in order to login to your account");
			break;
	    default:
	        aDialog=null;
	    }
	    return aDialog;
	}

		private void SetLanguage() {

			// A fresh table is built on every call. A failed download or parse leaves it empty.
			atst=new Hashtable<String, String>();
			atst.clear();
		
		try {
			URL url = new URL("https://iphone.dating-site.example/languages.xml");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			
			SAXParserFactory pfact = SAXParserFactory.newInstance();
			// external entities are not resolved where the parser allows turning them off
			try {
				pfact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			try {
				pfact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			SAXParser languageParser=pfact.newSAXParser();

			// SAX callbacks read the current element kind from elementType and build keys from the
			// last screenName and stringName seen.
			HandlerBase languageHandler= new HandlerBase() {
				
				private int elementType;
				private String screenName,stringName;

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					// Only the slice from start to start + length is this callback's text; '@'
					// characters in it become 's'.
					String val= new String(ch);
					val=val.substring(0+start, 0+start+length);
					val=val.replace('@', 's');

					switch (elementType) {
					case 0:
						screenName=screenName + val;
						break;
					case 1:
						stringName=stringName + val;
						break;
					case 2:

						// A value may arrive in several characters calls, so each chunk is
						// appended to what is already stored under the key.
						String valNew=atst.get(screenName+":"+stringName);
						if(valNew==null) {
							valNew=val;
						}
						else {
							valNew+=val;
						}
						// In the variant each chunk passes through the gender adjustment before it
						// is stored.
						if(ATRAF_GIRLS) {
							valNew=gListener.adjustLangGender(valNew);
						}
						atst.put(screenName+":"+stringName,valNew );
						break;
					default:
						break;
					}
				}

				// Empty names at the start, so that the first append does not produce "null".
				@Override
				public void startDocument() throws SAXException {
					elementType=-1;
					screenName="";
					stringName="";
					
				}

				@Override
				public void endDocument() throws SAXException {
					// "%f" in the near-me URL becomes "%s" so displayScreen can pass coordinates
					// already formatted with Locale.US. Without this key the replace throws,
					// parsing fails and the table is emptied.
					String nearmeURL=atst.get("nearme:urlxml");
					nearmeURL=nearmeURL.replace("%f", "%s");
					atst.put("nearme:urlxml", nearmeURL);

				}

				// The end of a value clears stringName, and the end of a screen clears screenName,
				// so the values that follow in the same screen keep its name.
				@Override
				public void endElement(String name) throws SAXException {
					if(name.compareTo("stringValue"+currentLanguage)==0) {
						stringName="";
					}
					else if(name.compareTo("screen")==0) {
						screenName="";
					}
					elementType=-1;
				}

				@Override
				public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
										
				}

				// For example, screenName "tabs", stringName "nearme" and stringValueEN "Near me"
				// store "tabs:nearme" = "Near me" when currentLanguage is "EN"; other elements
				// switch collection off.
				@Override
				public void startElement(String name, AttributeList atts) throws SAXException {
					if(name.compareTo("screenName")==0) {
						elementType=0;
					}
					else if(name.compareTo("stringName")==0) {
						elementType=1;
					}
					else if(name.compareTo("stringValue"+currentLanguage)==0) {
						elementType=2;
					}
					else {
						elementType=-1;
					}
				}
			};
			languageParser.parse(in, languageHandler);
			in.close();
			urlConnection.disconnect();
		}
		catch (Exception e1) {
			// Any failure leaves an empty table, which message 0 reports as the server not
			// responding.
			atst.clear();
		}
	}

	public void CreateAtrafViews() {
		
		TextView tv;
				
		tv= (TextView) mainView.findViewById(R.id.messageLabel);
		tv.setTypeface(tfAlmoniRegular);

		int []tabids={	R.drawable.nearme,R.drawable.online, R.drawable.tracks, R.drawable.updates,
				R.drawable.messages};

		for(int tabid:tabids) {
			// Each tab view has the id of its icon drawable, so the same id selects the view, sets
			// its image and later reaches displayScreen.
			ImageView img= (ImageView) findViewById(tabid).findViewWithTag("tabimg");
			img.setImageResource(tabid);
			Drawable d = ((ImageView)(findViewById(tabid).findViewWithTag("tabimg"))).getDrawable();
			d.setColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY);
		}

		membersSearch=new AtrafListView(this); 
		membersSearch.setName("members_search");
		// Overrides the server text for this key with a fixed Hebrew or English string.
		atst.put("messages:notfound", currentLanguage.compareTo("HE")==0? "אין הודעות":"No Messages");
		membersSearch.setTitleString(atst.get("tabs:search"));

		membersSearch.setXMLUrl(atst.get("search:urlxml"));
		membersSearch.winType="search";
		membersSearch.dispFlags=Gravity.BOTTOM;

		try {
			
			ViewGroup viewGroup=(ViewGroup)findViewById(R.id.tabmenubar);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
				
			// Each tab gets the screen width divided by the tab count; for example 1080 px over 5
			// tabs is 216 px.
			float tabWidthFloat=metrics.widthPixels*1/(float)viewGroup.getChildCount();
			int tabWidth=(int) tabWidthFloat;
			
			for (int i=0;i<viewGroup.getChildCount();i++) {
				ViewGroup v=(ViewGroup)viewGroup.getChildAt(i);
				LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) v.getLayoutParams();
				lp.width=(int) tabWidthFloat;
				if(i==viewGroup.getChildCount()-1) {
					v.findViewWithTag("divider").setVisibility(View.GONE);
				}
			}
	
			TextView numMsgAlertNew=(TextView) findViewById(R.id.numMsgAlert);
			FrameLayout.LayoutParams lp= (android.widget.FrameLayout.LayoutParams) numMsgAlertNew.getLayoutParams();
			// Positions the unread badge relative to the tab width; for a 216 px tab the right
			// margin is 108 - 50 = 58 px.
			lp.rightMargin =  (tabWidth/2)-50;
		}
					
		catch (Exception e) {
		}	
		
	}
	  public void GASend(String screenName) {
		  // No-op until the tracker has been created on the background handler.
		  if (mTracker == null) return;
		  mTracker.setScreenName(screenName);
		  mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	  }

	/**
	 * With null args it shows or hides the banner and loads its page; with [pgLoader, rowView,
	 * position, ...] from a list it pads the last row so the banner does not cover it.
	 */
	public View actionAtrafAdBanner(Object[] args) {

		atrafAdBannerView= (WebView) findViewById(R.id.atrafAdBannerView);

		FrameLayout ll;
		if(args!=null && allowAds) {
			PageLoader pgLoader= (PageLoader) args[0];
			View adView = (View) args[1];
			int position=(Integer) args[2];
			// A fourth argument selects the in-place mode: the last row gains padding, and other
			// rows that still have padding lose it, with their backgrounds restored.
			if( args.length>3 ) {
				if(position==pgLoader.getCount()-1 && adView.getPaddingBottom()==0) {
					ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) atrafAdBannerView.getLayoutParams();
					// Padding = banner height + 2 × (banner bottom margin - tab height); for
					// example a height of 50, a margin of 110 and a tab of 60 give 50 + 2 × 50 =
					// 150 px.
					int bottomMargin=mlp.bottomMargin - ((ViewGroup)findViewById(R.id.tabmenubar)).getChildAt(0).getLayoutParams().height;
					int paddingBottom=mlp.height +2*bottomMargin;
					((FrameLayout)adView).setPadding(0, 0, 0, paddingBottom);
					View child=((ViewGroup) adView).getChildAt(0);

					try {
						// The row's own background is layered under the child's so that it stays
						// visible once the row turns black around it.
						LayerDrawable ld2 = new LayerDrawable(new Drawable[]{adView.getBackground(), child.getBackground()});
						child.setBackgroundDrawable(ld2);
						adView.setBackgroundColor(Color.BLACK);
					} catch (Exception e) {
					}
				}
				else if(adView.getPaddingBottom()>0 ){

					((FrameLayout)adView).setPadding(0, 0, 0, 0);
					// The layered background is split back into row and child drawables, or the
					// default list background is used.
					View child=((ViewGroup) adView).getChildAt(0);
					if(child.getBackground().getClass()== LayerDrawable.class ) {
						LayerDrawable ld2= (LayerDrawable)child.getBackground();
						adView.setBackgroundDrawable(ld2.getDrawable(0));
						child.setBackgroundDrawable(ld2.getDrawable(1));
					}
					else {
						adView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bglist));
					}
					adView.requestLayout();
				}

				return null;
			}
			// Three-argument mode: the last carpet row is wrapped in a FrameLayout (or its
			// existing wrapper is reused) carrying the padding, and the wrapper is returned.
			if(position==pgLoader.getCount()-1) {
				AtrafCarpetView.CarpetView carpet=null;
				if(adView.getClass()==FrameLayout.class) {
					ll = (FrameLayout) adView;
					carpet = (AtrafCarpetView.CarpetView) ll.getChildAt(0);
				}
				else {
					ll = new FrameLayout(this);
					ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					carpet = (AtrafCarpetView.CarpetView) adView;
					carpet.setLayoutParams(new AbsListView.LayoutParams(adView.getLayoutParams()));
					ll.addView(carpet);
				}

				ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) atrafAdBannerView.getLayoutParams();
				int bottomMargin=mlp.bottomMargin - ((ViewGroup)findViewById(R.id.tabmenubar)).getChildAt(0).getLayoutParams().height;
				int paddingBottom=mlp.height +2*bottomMargin;
				ll.setPadding(0, 0, 0, paddingBottom);

				carpet.setBackgroundDrawable(adView.getBackground(),position);
				ll.setBackgroundDrawable(null);
				return ll;
			}
			if(adView.getClass()==FrameLayout.class) {
				;
			}
		}

		// The banner is hidden and nothing is loaded unless ads are allowed.
		atrafAdBannerView.setVisibility(allowAds? View.VISIBLE :View.GONE);
		if(!allowAds) {
			return null;
		}
		// The JavaScript flag marks the banner as already set up, so the client is attached once.
		if(atrafAdBannerView.getSettings().getJavaScriptEnabled()==false) {
			atrafAdBannerView.getSettings().setJavaScriptEnabled(true);
			atrafAdBannerView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					// Links containing "opensafari" open in the external browser, and
					// "buyextra=true" opens the extra screen; other links load in the banner.
					if(url.toLowerCase().contains("opensafari")){
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
						return true;
					}
					else if (url.toLowerCase().contains("buyextra=true") ){
						displayScreen(R.drawable.extra3);
						return true;

					}
					return false;
				}
			});

		}
		// Only the null-args call reloads the banner page.
		if(args == null) {
			atrafAdBannerView.loadUrl(String.format(atst.get("general:atrafadsurl"),mswStr,mcStr));
		}
		return null;
	}

	public void login(final int loginOption){
		
		// Without a push token the token is fetched first, and getPushToken calls login again with
		// the same option.
		if(gphoneTalken == null || gphoneTalken.length()==0){
			try{
				getPushToken(loginOption);
			}
			catch(Exception exc){}
			return;
		}

	    
	    // Chosen here because every later preference read and write in this class uses this file.
	    atrafDataFile = !ATRAF_GIRLS ? "atrafdt" : "gatrafdt";

	    // A one-element array lets the worker thread hand the chosen preferences back to this
	    // method.
	    final SharedPreferences[] fSp = {null};
	    // Moves the values of the activity's own preferences into the shared data file
		Thread spThread = new Thread(){
			public void run(){		
				synchronized (this) {
				try{
				try{
					// Values found in the activity's private preferences are copied by type into
					// the shared file and then deleted, so later runs copy nothing.
					fSp[0] = AtrafMain.this.getPreferences(MODE_PRIVATE);
					
					SharedPreferences spNew = AtrafMain.this.getSharedPreferences(atrafDataFile, MODE_PRIVATE);
					
					SharedPreferences.Editor newEditor = spNew.edit();
					
					@SuppressWarnings("unchecked")
					Map<String,Object> vals = (Map<String,Object>) fSp[0].getAll();
					Iterator<String> it = vals.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						Object val = vals.get(key);
						// Only the five preference types are copied; a string set would be
						// skipped.
						if(val.getClass() == String.class)
							newEditor.putString(key, (String)val);
						else if(val.getClass() == Boolean.class)
							newEditor.putBoolean(key, (Boolean)val);
						else if(val.getClass() == Float.class)
							newEditor.putFloat(key, (Float)val);
						else if(val.getClass() == Integer.class)
							newEditor.putInt(key, (Integer)val);
						else if(val.getClass() == Long.class)
							newEditor.putLong(key, (Long)val);
					}
					
					newEditor.commit();
					
					SharedPreferences.Editor oldEditor = fSp[0].edit();
					oldEditor.clear();
					oldEditor.commit();
					
					fSp[0] = spNew;
				}
				catch (NullPointerException exc) {
					// On a null preference the shared file is opened directly, with no copying.
					fSp[0] = AtrafMain.this.getSharedPreferences(atrafDataFile, MODE_PRIVATE);
				}
				notify();
				}
				catch(Exception exc){}
				}
			}};

		spThread.start();
		
		// re-checked every 10 ms: on Android a thread's end wakes no wait on it
		synchronized (spThread){
			try {
				while (spThread.isAlive()) spThread.wait(10);
			} catch (InterruptedException e1) {}
		}
		
		// The worker has ended by this point, so fSp[0] holds the shared file, or null if the
		// thread failed some other way.
		SharedPreferences sp = fSp[0];
		infoProfSwipe = sp.getBoolean("infoProfSwipe", false);

		
		// A missing or empty "soundAlert" counts as on; only "0" turns the sound off.
		String soundAlert = sp.getString("soundAlert", "");
		if(soundAlert!=null && soundAlert!="")
		{
			if(soundAlert.equals("0"))
				soundAlertFlag = false;
			else
				soundAlertFlag = true;
		}
		else soundAlertFlag = true;
		GCMIntentService.soundAlert = soundAlertFlag ? 1:0;

	
	    if(findViewById(R.id.splashText) != null)
    	{
	    	((TextView)findViewById(R.id.splashText)).setText("CONNECTING TO SERVER");
	    }

	    if(loginOption == 1)	{
	    	// Stored codes are loaded only when none are in memory, so codes set by onResume after
	    	// registration are kept.
	    	if(sp.contains("mcStr") && (mswStr == null || mswStr.equals(""))){
	    		mcStr = sp.getString("mcStr", "");
	    		mswStr = sp.getString("mswStr", "");

	    	}
	    	
	    	// With no codes at all the login form is shown and this method ends; the button calls
	    	// login(2) with the typed values.
	    	if((mswStr == null && mcStr == null) || ("".equals(mswStr) && "".equals(mcStr))){
	    		setContentView(R.layout.login);
	    		
	    		loginButton = (ImageButton)findViewById(R.id.loginButton);
	    		
	    		loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				    	final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.passwordEditText)).getWindowToken(), 0);
	 					try{
							login(2);
	 					}
	 					catch(Exception e){}
 				    }
	    		});

	    		return;
	    	}
	    }
	    

        String userName = "";
        String password = "";

        // Option 2 reads the two fields of the login layout, which must be on screen.
        if(loginOption == 2){
	   		 TextView et = (TextView)findViewById(R.id.userNameEdit);
	   		 userName = et.getText().toString();
	   		 et = (TextView)findViewById(R.id.passwordEditText);
	   		 password = et.getText().toString();
        }

        
		HashMap<String,Object> postDict = new HashMap<String,Object>();
		String getString = "";
		
		// The credentials travel as a query appended to the login URL, e.g. "&a=<msw>&b=<mc>"; the
		// name and password are URL-encoded after trimming.
		switch(loginOption){
			case 1:
				postDict.put("a", mswStr.trim());
				postDict.put("b", mcStr.trim());		
				getString = String.format("&a=%s&b=%s", postDict.get("a"), postDict.get("b"));
				break;

			case 2:
				showLoadingIndicator(true);
				postDict.put("username", URLEncoder.encode(userName.trim()));
				postDict.put("password", URLEncoder.encode(password.trim()));
				getString = String.format("&username=%s&password=%s", postDict.get("username"), postDict.get("password"));
				break;
		}
		
		HashMap<String,Object> getDict = new HashMap<String,Object>();
		
		// Formatted with Locale.US so the decimal separator is a dot in the URL.
		latValueStr = String.format(Locale.US, "%f", latValue);
		lonValueStr = String.format(Locale.US, "%f", lonValue);
		
		// In the default variant the app version fills the first placeholder; the push token is
		// appended after the format string.
		if(!ATRAF_GIRLS)
			postDict.put("target_url", String.format(checkLogin + "&phoneTalken=" + gphoneTalken  ,getResources().getString(R.string.version_name), latValueStr, lonValueStr, firstLogin, geoLocCountry, geoLocCity, geoLocRegion, geoLocCountryHeb, geoLocCityHeb, geoLocRegionHeb, geoLocLatitude, geoLocLongitude, geoLocCountryShortName));
		else 
			postDict.put("target_url", String.format(checkLogin + "&phoneTalken=" + gphoneTalken  , latValueStr, lonValueStr, firstLogin, geoLocCountry, geoLocCity, geoLocRegion, geoLocCountryHeb, geoLocCityHeb, geoLocRegionHeb, geoLocLatitude, geoLocLongitude, geoLocCountryShortName));
		
		getDict.put("target_url", postDict.get("target_url")+getString);
		// The loader's asyncLoader fetches target_url in the background and passes the reply text
		// to onPostExecute on the UI thread.
		final PageLoader pgLoader = new PageLoader("iphoneLogin");
		
		final AtrafMain main = this;
		pgLoader.new asyncLoader(){

		@Override protected void onPostExecute(String respString){
			int responseCode = getResponseCode();
			// A 200 reply that contains "ERROR" or is empty is a rejected login: ERROR shows a
			// toast; an empty reply while the main layout is showing is ignored; otherwise the
			// login form is shown.
			if(((respString!=null && respString.contains("ERROR")) || respString==null || (respString != null && respString.trim().length()==0)) && responseCode==200){
				showLoadingIndicator(false);
				if(respString != null && respString.contains("ERROR")){
					Toast.makeText(main, "Error: incorrect user name or password", Toast.LENGTH_LONG).show();
			    } else if(((Activity)main).findViewById(R.id.mainLayout)!=null){
			    	return;
			    }
				// Set to 1 so that the next good login builds the main views again.
				locationCounter = 1;
    		
	    		setContentView(R.layout.login);
	    		
	    		loginButton = (ImageButton)findViewById(R.id.loginButton);
	    		
	    		loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				    	final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.passwordEditText)).getWindowToken(), 0);
				     	try{
							login(2);
				     	}
				     	catch(Error | Exception e){}  
				    }
	    		});
	    		
	        } else {

	        	// Any status other than 200, 521 or 524 shows the server error on the splash
	        	// screen, with a try again button that restarts login(1).
	        	if(responseCode != 200 && responseCode!=521 && responseCode!=524){
	        	    if(findViewById(R.id.splashText)!=null){
	        			findViewById(R.id.MyProgressBar).clearAnimation();
	        			findViewById(R.id.MyProgressBar).setVisibility(View.INVISIBLE);
	        	    	((TextView)findViewById(R.id.splashText)).setText("Server not responding\r\nplease try connecting again soon...");
	        	    	((TextView)findViewById(R.id.tryagainbtn)).setVisibility(View.VISIBLE);
	        	    	((TextView)findViewById(R.id.tryagainbtn)).setOnClickListener(new View.OnClickListener() {
	    	    			@Override
	    					public void onClick(View v) {
	        	    			((TextView)findViewById(R.id.tryagainbtn)).setVisibility(View.GONE);
	        	    			findViewById(R.id.MyProgressBar).setVisibility(View.INVISIBLE);
	    	    				findViewById(R.id.MyProgressBar).setAnimation(loaderAnimation);
	    	    				loaderAnimation.start();
	    	    				login(1);
	    	    			}				    	    		
	    				});
	        	    }
	        	    
	        	    return;
	        	}
	        	
    			if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("logout").build());

	        	try{
		        	pgLoader.ParseXml(respString);
		        	
		        	String siteAudience = (String)pgLoader.getData(0, "siteAudience");

		        	// A reply meant for the other app variant stops here and offers that app
		        	// through dialog 4.
		        	if((!ATRAF_GIRLS && siteAudience.compareTo("girls")==0) || (ATRAF_GIRLS && siteAudience.compareTo("atraf")==0)){
		        		showDialog(4);
		        		return;
		        	}
		        	
	        	
	        	    // Cleared before reading, so a reply without these keys leaves them null
	        	    // rather than holding the previous member's values.
	        	    mcStr = "";
	        	    mswStr = "";
	        	    currentLanguage = "";
	 
		        	mcStr = (String)pgLoader.getData(0, "membercode");
		        	mswStr = (String)pgLoader.getData(0, "MSW");
		        	currentLanguage = (String)pgLoader.getData(0, "language");
		        	// Ads show only when the reply has showAdvertisements equal to "1".
		        	allowAds = pgLoader.getData(0, "showAdvertisements")!=null && ((String)pgLoader.getData(0, "showAdvertisements")).compareTo("1")==0;
		        	
		        	// Skipped when the value is missing or contains "null"; a non-numeric value
		        	// sets 0.
		        	if(pgLoader.getData(0, "datingType")!=null && !((String)pgLoader.getData(0, "datingType")).contains("null"))
		        		try{datingType = Integer.valueOf((String)pgLoader.getData(0, "datingType"));}catch(Exception exc){datingType=0;}

		        	if(pgLoader.getData(0, "show360Flag")!=null && !((String)pgLoader.getData(0, "show360Flag")).contains("null"))
		        		try{show360Flag = Integer.valueOf((String)pgLoader.getData(0, "show360Flag"));}catch(Exception exc){show360Flag=0;}

		        	// The codes and token are saved on a background thread; the sound setting is
		        	// written as "1" only when none was stored.
		        	new Thread(){
		        		public void run(){
		        			
		        	    	SharedPreferences sp = getSharedPreferences(atrafDataFile, MODE_PRIVATE);

		        			SharedPreferences.Editor editor = sp.edit();
		        			
		        		    editor.putString("mcStr", mcStr);
		        		    editor.putString("mswStr", mswStr);
		        		    editor.putString("gphoneTalken", gphoneTalken);
		        		    if(soundAlert == null || soundAlert == ""){
			        			editor.putString("soundAlert", "1");
		        		    }
		        			editor.commit();
		        		}		        		
		        	}.start();
		        	
		        	// The renew details are kept only when the reply has dayEndVipAlert, and the
		        	// check below drops them on any login after the first.
		        	if(pgLoader.getData(0, "dayEndVipAlert")!=null){
		        		needsAtrafExtraRenew = new HashMap<String,String>();
		        		
		        		needsAtrafExtraRenew.put("dayEndVipAlert", (String)pgLoader.getData(0, "dayEndVipAlert"));
		        		needsAtrafExtraRenew.put("dayEndVipButton", (String)pgLoader.getData(0, "dayEndVipButton"));
		        		needsAtrafExtraRenew.put("dayEndVipUrl", (String)pgLoader.getData(0, "dayEndVipUrl"));
		        	}
		        	else
		        		needsAtrafExtraRenew = null;

		        	if(firstLogin!=1)
		        		needsAtrafExtraRenew = null;
		        	
		        	needsTagsUpdate = Integer.valueOf((String)pgLoader.getData(0, "updateMembersProfileInfoTags")) == 1;
		        	if(firstLogin!=1)
		        		needsTagsUpdate = false;
		        	
		        	String adpic = (String)pgLoader.getData(0, "loginAdvertisementPic");
		        	String adlink = (String)pgLoader.getData(0, "loginAdvertisementUrl");
		        	
		        	// When the server asks for geocoding and a city is found, the login is
		        	// repeated through a LoginTimer so that the next request carries the address
		        	// fields; the rest of this reply is not used.
		        	if(((String)pgLoader.getData(0, "activateGoogleGeoLocApi")).compareTo("1")==0){
		        		getGeocode();
		        		
		        		if(geoLocCity.length() > 0){
		        			new LoginTimer();
		        			return;
		        		}
		        	}
		        	
		        	// String.format("%s") turns a missing value into "null", so the map never
		        	// holds null for the travel alert.
		        	String alertGeoLoc = (String)pgLoader.getData(0, "alertGeoLoc");
		        	
		        	Message msg = new Message();
					msg.what = 0;
					
					HashMap<String,String> postLoginActionsDict = new HashMap<String, String>();
					
					postLoginActionsDict.put("displayTravelAlert", String.format("%s", alertGeoLoc));

		        	// The ad entry is added only when a picture or a link exists; message 0 checks
		        	// for its key.
		        	if(adpic != null || adlink != null)
		        		postLoginActionsDict.put("displaySplashAd", String.format("%s,%s", adpic, adlink));
					
					msg.obj = postLoginActionsDict;
					thisHandler.sendMessage(msg);
		        	
		        	// After a good login, firstLogin becomes 0 and the geocode fields are emptied,
		        	// so they are sent once.
		        	firstLogin = 0;
		        	geoLocCountryHeb = "";
		        	geoLocCityHeb = "";
		        	geoLocRegionHeb = "";
		        	geoLocCountry = "";
		        	geoLocCity = "";
		        	geoLocRegion = "";
		        	geoLocLatitude = "0.0";
					geoLocLongitude = "0.0";
					geoLocCountryShortName = "";
		        	}
	        	catch(Error err){}
	        	catch (Exception exc){}
	        }
		}}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);
	}

	public void displayTravelAlert(){
		try{
			// Full-screen web view kept invisible until its first page has finished loading.
			WebView travelWV = new WebView(this);
			travelWV.setClickable(true);
			travelWV.setTag("travelWV");
			travelWV.setVisibility(View.INVISIBLE);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

			travelWV.getSettings().setJavaScriptEnabled(true);
			travelWV.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					boolean retval = false;
						
					// The page closes the popup by navigating to a URL containing
					// "closeuiwebview", which removes the web view.
					if(url.toLowerCase().contains("closeuiwebview")){
						((ViewGroup)(view.getParent())).removeView((View)view);
						retval = true;
					};

					return retval;
		        }
				
				@Override
				public void onPageFinished(WebView view, String url) {
					view.setVisibility(View.VISIBLE);
					
					if(!url.toLowerCase().contains("closeuiwebview"))
					{
						
					}
				}
			});
			
			// The default locale may write "32,080000"; the comma is replaced to give "32.080000".
			String latValueStr = String.format("%f", latValue).replace(',', '.');
			String lonValueStr = String.format("%f", lonValue).replace(',', '.');

			travelWV.setLayoutParams(lp);
			travelWV.loadUrl(String.format("http://mobile.datingsite.example%s/travels/locationPopup.aspx?a=%s&b=%s&latitude=%s&longitude=%s&siteAudience=%s", currentLanguage.compareTo("EN")==0? "/english" : "",  mswStr, mcStr, latValueStr, lonValueStr, !ATRAF_GIRLS ? "atraf" : "girls"));
			// Added above the current content; addContentView first sets it to alpha 0.
			addContentView(travelWV, lp);
		}
		catch(Exception exc){}
	}
	
	public void logout(int option){
		
		
		// Option 1 only asks; choosing yes calls logout(2), which does the sign-out.
		if(option==1){
			exitAlert.setMessage(atst.get("general:exitmsg"));
			exitAlert.setButton(atst.get("general:yes"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	try{
		        		logout(2);
		        	}catch(Exception exc){
		    			 String stackTrace=""; 
		    			 for(StackTraceElement trace : exc.getStackTrace()){ 
		    				 stackTrace+=trace.getClassName()+" "+trace.getMethodName()+" "+trace.getLineNumber(); 
		    			 }
			              Toast.makeText(getApplicationContext(), exc.toString(), Toast.LENGTH_LONG).show();
		        	}
		        }
		    });
			exitAlert.setButton2(atst.get("general:no"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    });
			
			showDialog(1);
			
		}
		else
		{
			// The sign-out request is sent without waiting for its reply, and local state is reset
			// at once.
			String logoutURL = String.format("http://mobile.datingsite.example/login/exitSignMember.aspx?a=%s&b=%s&uid=UIDREQUEST&phoneTalken=%s", mswStr, mcStr, gphoneTalken);
	    	
			HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("target_url", logoutURL);
			
			(new PageLoader()).new asyncLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			mswStr = null;
			mcStr = null;

			// Sets the launcher badge count to 0.
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", 0);
			intent.putExtra("badge_count_package_name", getPackageName());
			intent.putExtra("badge_count_class_name", AtrafMain.class.getName());
			sendBroadcast(intent);
			
			mDrawerLayout = null;
			SharedPreferences sp = getSharedPreferences(atrafDataFile, MODE_PRIVATE);
			 
			SharedPreferences.Editor editor = sp.edit();
			 
		    editor.putString("mcStr", "");
		    editor.putString("mswStr", "");
		    editor.putString("gphoneTalken", "");
			editor.commit();
			
			 
		    // Back to 1 so that the next login rebuilds the main views, menu and banner.
		    locationCounter = 1;
		    PageLoader.clearCookies();
			personalData = null;
			
			checkMissingPhoto = true;
			needsTagsUpdate = false;
			show360Flag = -1;
			datingType = 0;
			
			// Cached pages belong to the previous member and are dropped.
			dataCache.clear();

	    	findViewById(R.id.missingPhotoAlertView).setVisibility(View.GONE);

			currentView = null;
			
			// The login form replaces the main layout; its button calls login(2).
			setContentView(R.layout.login);
			
    		loginButton = (ImageButton)findViewById(R.id.loginButton);
    		
    		loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.passwordEditText)).getWindowToken(), 0);
					try{
						login(2);
					}
					catch(Exception exc){}
					
					// The token is cleared after the login request has been built, so the next
					// login fetches it again.
					gphoneTalken = null;
			    }
    		});

			if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("logout").build());
		}
	}

	// Location lookup, geocoding, and the profile, sign-up, saved-messages and search screens.
	// Members used here but declared elsewhere in the class:
	//   Handler thisHandler
	//   public void setLeftSliderMenu(boolean loadProfile)
	//   public boolean closeModalView(View view)
	//   public void GASend(String screenName)
	//   public void displayScreen(View view)
	//   public void openTagsScreen(View view)
	//   public void alert(String msg)
	//   public void displayScreen(int id)
	//   public boolean checkNetworkConnection(boolean showAlert)
	//   public void manageUserPhotos(Object obj)
	//   public void openAtrafAR360(View view)
	//   public class NewMessageReceiver extends BroadcastReceiver

	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		
		// Location answer: only the first result is acted on. A grant restarts the lookup; a
		// denial logs in without coordinates through a LoginTimer.
		if(requestCode == ATRAF_LOCATION_PERMISSION) {
			
			if(!locationPermissionGranted) {
				locationPermissionGranted = true;
		        if (grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            // permission was granted
		        	GetLatLon();
		        } else {
		        	// permission denied
		        	latValue = 0.0;lonValue = 0.0;
		        	locationServicesEnabled = false;
					locationCounter++;
					new LoginTimer();
		        }
			}
			
		} else if(requestCode == this.ATRAF_CAMERA_PERMISSIONS_MP || requestCode == this.ATRAF_CAMERA_PERMISSIONS_CV || requestCode == this.ATRAF_CAMERA_PERMISSIONS_AR) {
			
			// A camera grant repeats the action that asked: the photo choice for the profile, a
			// picture for the top chat, or the 360 view.
			if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(requestCode == ATRAF_CAMERA_PERMISSIONS_MP)
		        	manageUserPhotos("selectionDialog");
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_CV)
					msgReceiver.getTopActiveChatView().takePicAction(-1);
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_AR)
					openAtrafAR360(null);
			}
			
		} else if(requestCode == this.ATRAF_MEDIA_REC_PERMISSION) {
			
			// Only a denial of audio recording is reported; a grant needs no action here.
			if (grantResults.length > 0
			        && grantResults[0] != PackageManager.PERMISSION_GRANTED) 
			{
				AtrafAudioMessage.permissionNotGranted(this);
			}
		} 
		
	}
	
	public void GetLatLon_GoogleServices(){
		
		// On Android 6 and later without coarse location, permissions are requested and this call
		// ends; onRequestPermissionsResult continues the lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// ask for permissions
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
			            ATRAF_LOCATION_PERMISSION);
			
        } else {
			// A client left from an earlier lookup is disconnected before a new one is built.
			if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
				mGoogleApiClient.disconnect();
			}
            final LocationManager locman =(LocationManager)getSystemService(Activity.LOCATION_SERVICE);
            // With both providers off there is nothing to wait for: zero coordinates, services
            // marked off, and login proceeds.
            if(!locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            	
            	latValue = 0.0;lonValue = 0.0;
            	locationCounter++;
				
				locationServicesEnabled = false;
            	new LoginTimer();
            } else {
			// One finder per lookup. It receives the API client's connection callbacks, the fused
			// location updates and GPS status events, and owns the timeout; its own timer field
			// shadows the activity's field of the same name.
			final class MyLocationFinder implements LocationListener,GpsStatus.Listener,GpsStatus.NmeaListener,
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
				
				Timer locationTimeoutTimer;
				/**
				 * 10 s on the first attempt, 15 s on later ones.
				 */
				long timeoutDuration = locationCounter==0? 10000 : 15000;
				/**
				 * Runs on the timer thread once no fix has arrived in time. It takes the last
				 * known fix if any, unregisters everything, and in finally always starts a
				 * LoginTimer.
				 */
				TimerTask timeoutTask = new TimerTask(){
					@Override
					public void run() {
						// this only runs if the location has not already been found
						// stop receiving updates (if they're indeed being received)
						try {
							Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
							if (mLastLocation != null) {
								latValue = mLastLocation.getLatitude();
								lonValue = mLastLocation.getLongitude();
							}
							
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionCallbacks(MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionFailedListener(MyLocationFinder.this);
							mGoogleApiClient.disconnect();
							locationCounter++;
							LocationManager locman = (LocationManager) getSystemService(Activity.LOCATION_SERVICE);
							locman.removeGpsStatusListener(MyLocationFinder.this);
							locman.removeNmeaListener(MyLocationFinder.this);
						} catch (SecurityException se) {
						} catch (Exception e) {
						}
						finally {
							// Only a 0,0 result marks location services as off.
							if(latValue == 0 && lonValue == 0)
								locationServicesEnabled = false;
							new LoginTimer();
						}
					}
				};
				/**
				 * A failed connection logs in without coordinates; the counter is set to 1, not
				 * increased, so that message 0 still builds the main views.
				 */
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					Toast.makeText(AtrafMain.this, "Failed to access location services", Toast.LENGTH_LONG).show();
					
					locationCounter = 1;
					latValue = 0.0;lonValue = 0.0;
					locationServicesEnabled = false;
					new LoginTimer();
					
					
				}
				@Override
				public void onConnected(Bundle connectionHint) {
				// connection to the location services API has been established
					latValue = 0.0;lonValue = 0.0;
					
					// Before Android 6 the install-time permissions count as granted.
					boolean coarseLoc = false;
					boolean fineLoc = false;
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if ( checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							coarseLoc = true;
						if ( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							fineLoc = true;
					} else {
						coarseLoc = true;
					    fineLoc = true;
					}
					    
					
					LocationManager locman =(LocationManager)getSystemService(Activity.LOCATION_SERVICE);
					if(fineLoc)
						locman.addGpsStatusListener(this);
					if(fineLoc)
						locman.addNmeaListener(this);
					
					// Balanced accuracy by default; high accuracy when the network provider is off
					// but fine location is allowed.
					int locationMethod = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
					if(!fineLoc && !coarseLoc && !locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// location not available
						locationMethod = LocationRequest.PRIORITY_HIGH_ACCURACY;
						if(findViewById(R.id.splashText) != null) {
							latValue = 0.0;lonValue = 0.0;
							locationServicesEnabled = false;
							locationCounter++;
							new LoginTimer();
							return;
						}
					}
					else {
						locationServicesEnabled = true;
						if(!locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && fineLoc)
							locationMethod = LocationRequest.PRIORITY_HIGH_ACCURACY;
						if(findViewById(R.id.splashText) != null) {
							((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
						}
					}
					// Updates every 2 s, or every 5 s when GPS is on.
					LocationRequest locationRequest = LocationRequest.create().setPriority(locationMethod).setInterval(2000);
					if(locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						locationRequest.setInterval(5000);
					}
					
					// The timeout is armed only when some provider is on; otherwise
					// onGpsStatusChanged may arm it when GPS starts.
					if(locman.isProviderEnabled(LocationManager.GPS_PROVIDER) || locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					try {
						locationTimeoutTimer = new Timer();
						locationTimeoutTimer.schedule(timeoutTask,timeoutDuration);
					}catch(Exception e){}
					
					try {
						LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
					} catch (SecurityException se) {
					} catch(Exception e){
					}
					
				}
				@Override
				public void onConnectionSuspended(int cause) {
					
				}
				/**
				 * First fix: the timeout is cancelled, listeners are removed, the client is
				 * disconnected and the coordinates are kept.
				 */
				@Override
				public void onLocationChanged(Location location) {
				// when the location is found this listener will run
					if(locationTimeoutTimer != null)
						locationTimeoutTimer.cancel();
					LocationManager locman =(LocationManager)getSystemService(Activity.LOCATION_SERVICE);
					locman.removeGpsStatusListener(this);
					locman.removeNmeaListener(this);
					
					latValue = location.getLatitude();
					lonValue = location.getLongitude();
					try {
			        	if(mGoogleApiClient.isConnected()) {
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
							mGoogleApiClient.unregisterConnectionCallbacks(this);
							mGoogleApiClient.unregisterConnectionFailedListener(this);
				            mGoogleApiClient.disconnect();
				            
			        	}
			        } catch(Exception e){}
					locationCounter++;
					
					// On the first login the address is geocoded on a new thread before the
					// LoginTimer, so the login request carries it.
					if(firstLogin == 1) {
						new Thread() { public void run() { 
							getGeocode();
							new LoginTimer();
						} }.start();
					} else {
						new LoginTimer();
					}
					
				}
				@Override
				public void onNmeaReceived(long timestamp, String nmea) {
				}
				/**
				 * When GPS starts, the splash text changes and the timeout is armed if it was not
				 * armed yet.
				 */
				@Override
				public void onGpsStatusChanged(int event) {
					// update the splash text and start the timeout once the GPS starts
					if(findViewById(R.id.splashText) != null) {
						
						if( event == (GpsStatus.GPS_EVENT_STARTED) )
						    {
								((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
								if(locationTimeoutTimer == null) {
									locationTimeoutTimer = new Timer();
									locationTimeoutTimer.schedule(timeoutTask,timeoutDuration);
								}
						    }
						
					}
					
				}
			}
			// The finder is the client's callback target; connect() returns at once and
			// onConnected or onConnectionFailed follows.
			; MyLocationFinder locationFinder = new MyLocationFinder();
			try {
	            mGoogleApiClient =  new GoogleApiClient.Builder(this)
	            .addConnectionCallbacks(locationFinder)
	            .addOnConnectionFailedListener(locationFinder)
	            .addApi(LocationServices.API)
	            .build();
	            mGoogleApiClient.connect();
	        } catch (Exception e) {
	        	Log.d("MSG","failed to connect to location services");
	        }
            }
		
        }
	}
	public void getGeocode() {
		
		// Locale.US makes the geocoder return English names; up to 10 addresses are asked for.
		Geocoder geocoder = new Geocoder(this, Locale.US);
		try {
			List<Address> la = geocoder.getFromLocation(latValue, lonValue, 10);

			// Fields are reset before the lookup, so a failure or an empty result (get(0) throws)
			// leaves empty values.
			geoLocCountry = "";
			geoLocCity = "";
			geoLocRegion = "";

			geoLocCountryHeb = "";
			geoLocCityHeb = "";
			geoLocRegionHeb = "";
			
			geoLocLatitude = "0.0";
			geoLocLongitude = "0.0";
			geoLocCountryShortName = ""; 
			
			// Country, city, country code and coordinates come from the first address; each name
			// is URL-encoded, e.g. "New York" becomes "New+York".
			if (la != null) {
				Address addrs = la.get(0);
				if (addrs.getCountryName() != null) {
					geoLocCountry= URLEncoder.encode(addrs.getCountryName(), "UTF-8");
					geoLocCountryHeb= URLEncoder.encode(addrs.getCountryName(), "UTF-8");
					
				}
				if (addrs.getLocality() != null) {
					geoLocCity = URLEncoder.encode(addrs.getLocality(), "UTF-8");
					geoLocCityHeb = URLEncoder.encode(addrs.getLocality(), "UTF-8");
					
				}
				// The region comes from the first address that has an admin area, which need not
				// be the first address.
				for(int i = 0; i < la.size(); i++) {
					if(la.get(i).getAdminArea() != null) {
						geoLocRegion = URLEncoder.encode(la.get(i).getAdminArea(), "UTF-8");
						geoLocRegionHeb = URLEncoder.encode(la.get(i).getAdminArea(), "UTF-8");
						break;
					}
				}
	
				if (addrs.getCountryCode() != null) {
					geoLocCountryShortName = URLEncoder.encode(addrs.getCountryCode(), "UTF-8");
				}
				geoLocLatitude = String.valueOf(addrs.getLatitude());
				geoLocLongitude = String.valueOf(addrs.getLongitude());
			}
		} catch (Exception e) {
		}
		
	}
	public void GetLatLon() {
		GetLatLon_GoogleServices();
	}
	
	public void openSignUpWindow(View v) {
 		GASend("registration_screen");
        	
			String screenTitle = "Atraf Registration";			
			String webURL = atrafRegistrationURL;
			
			try {
				// AtrafWebView reads its title, URL and type from static fields, so they are set
				// before the activity starts; onResume starts it again while type is still "reg"
				// or "forgot".
				Intent launchWebView = new Intent(this,AtrafWebView.class);
				AtrafWebView.screenTitle = screenTitle;
				AtrafWebView.url = webURL;
				AtrafWebView.type = "reg"; // registration
				startActivity(launchWebView);
			} catch (Exception e) {
				alert(e.toString());
			}
		
	}
	
	public void openProfileWindow(View v) {
	// Called with null it builds the settings modal; called with the sound toggle it saves that
	// toggle's state.
	if(v == null) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		LinearLayout profScreen = (LinearLayout) inflater.inflate( R.layout.editprofile, null );
		
		final AtrafModalView newModalView = new AtrafModalView(this,profScreen);
		newModalView.setName("personal_settings");
		newModalView.showModal();
		newModalView.setData(R.id.profileTitleView, atst.get("profile:title"), null);
		final AtrafMain main = this;

		// The first button opens the profile edit page; while offline, navigations go back.
		newModalView.setData(R.id.profileButton1, atst.get("profile:persprofile"), new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  
			final AtrafModalView newWebView = new AtrafModalView((Activity)main,inflater.inflate(R.layout.modalwebview, null));
			
			
				((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
			((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {

			        if(!checkNetworkConnection(true))
			        	view.goBack();
			    }

			});
			
				
			newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN") == 0)?"Profile Details":"עדכון פרופיל אישי", null);
			
			    
			    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
		    	if(checkNetworkConnection(true)) {
		    		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl((
		    				String.format(atst.get("profile:urleditprof"), mswStr, mcStr)));
		    		newWebView.showModal();
		    	}
			    
			
		  }
		});
		
		// The second button opens the account page; every page finished after the first reloads
		// the slider menu's profile.
		newModalView.setData(R.id.profileButton2, atst.get("profile:acctdetails"), new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {

		    final AtrafModalView newWebView = new AtrafModalView((Activity)main,inflater.inflate(R.layout.modalwebview, null));
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
		    	  
		    });
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			    int pageLoadCount = 0;
		   	 	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		   	 		if(!checkNetworkConnection(true))
		   	 			view.goBack();
		   	 	}
		   	 	public void onPageFinished(WebView view,String url){
		   	 	// refresh the slider menu after every load except the first
		   	 		if(pageLoadCount > 0)
		   	 			setLeftSliderMenu(true);
		   	 		pageLoadCount++;
		   	 	}
   	 		});
		    newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN") == 0)?"Account Settings":"עדכון פרטי חשבון", null);
		    
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
	     	if(checkNetworkConnection(true)) {
	     		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl((
	  					String.format(atst.get("profile:urleditacct"), mswStr, mcStr)));
	     		newWebView.showModal();
	     	}
		    
		    
		  }
		});
			
			
			newModalView.setData(R.id.profileButton3, atst.get("general:edittagssent2"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTagsScreen(null);
				}
			});
			
			
		// The toggle text comes from fixed English strings or from resources, and its state
		// reflects soundAlertFlag.
		ToggleButton mas = (ToggleButton)newModalView.view.findViewById(R.id.soundAlertToggleButton);
        if(currentLanguage.compareTo("EN") == 0) {
        	mas.setTextOff("New Message Sound - Off");
        	mas.setTextOn("New Message Sound - On");
        	
		} else {
			mas.setTextOff(this.getString(R.string.sound_alert_off));
        	mas.setTextOn(this.getString(R.string.sound_alert_on));
		}
		if(soundAlertFlag)
			mas.setChecked(true);
		else 
			mas.setChecked(false);
        
	} else if( v == findViewById(R.id.soundAlertToggleButton)) {
		// Saves "1" or "0" in the preferences file and copies the setting to the push service.
		ToggleButton mas = (ToggleButton)findViewById(R.id.soundAlertToggleButton);
		if(mas.isChecked()){
			soundAlertFlag = true;
		}
		else {
			soundAlertFlag = false;
		}
		
		SharedPreferences sp = this.getSharedPreferences(atrafDataFile,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if(soundAlertFlag)
            editor.putString("soundAlert", "1");
        else 
            editor.putString("soundAlert", "0");
        
        editor.commit();
    	GCMIntentService.soundAlert = soundAlertFlag?1:0;
	}
		
	}
	
	public void deleteMessage(View v) {
	}
	public void openSavedMessages(View v) {
		String title;
		String url;
		if(currentLanguage.compareTo("HE") == 0)
			title = "הודעות שמורות";
		else
			title = "Saved Messages";
		// The saved messages URL takes the two member codes.
		url = String.format(atst.get("message:saved"), mswStr, mcStr);
		
		AtrafModalView.createMemberProfileView(this, title, url, "saved_messages").showModal();
	}
	
	public void openFilterSearchOnline(View v) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		LinearLayout filterSearchScreen = (LinearLayout) inflater.inflate( R.layout.modalwebview, null );
		
		final AtrafModalView newModalView = new AtrafModalView(this,filterSearchScreen);
		newModalView.setName("search_settings");

		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
	  	  
	  	});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {

		        if(!checkNetworkConnection(true))
		        	view.goBack();
		    }
		    
		});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
			// A page title of "goToOnlineIphoneApp" closes this modal and shows the online screen.
			// This client replaces the empty chrome client set above.
			@Override
			 public void onReceivedTitle(WebView view, String title) {
			        if (title.compareTo("goToOnlineIphoneApp")==0) {
			            closeModalView(null);
			            displayScreen(R.drawable.online);
			        } 
			 }
		});
			newModalView.setData(R.id.webViewTitleView, atst.get("online:srchupdtbtn"), null);
		    ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).clearView();
	     	if(checkNetworkConnection(true)) {
	     		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl((
	  					String.format(atst.get("profile:urleditsrch"), mswStr, mcStr)));
	     		newModalView.showModal();
	     	}
		
	}

	public void openSearchMember(View view)
	{
		String memberNickSearch = ((EditText) view).getText().toString();

		// The nick is trimmed first; fewer than 3 characters ("ab", or " ab " after trimming) only
		// shows an alert.
		memberNickSearch = memberNickSearch.trim();

		if(memberNickSearch.length() < 3)
			alert("At least 3 characters");
		else
		{    							
			try
			{	
				membersSearch.memPostData = new HashMap<>();
			
				URLEncoder.encode(memberNickSearch, "UTF-8");
					
				// The raw nick is stored; displayScreen URL-encodes it when it builds the results
				// URL.
				membersSearch.memPostData.put("q", memberNickSearch);
				
				view = new View(this.getApplicationContext());
				view.setTag("15");
				
				// The drawer is closed before the results screen opens; the id below selects the
				// search results branch of displayScreen.
				mDrawerLayout.closeDrawer(Gravity.LEFT);
	 			
				// show the member search results screen
	 			displayScreen(2130838999);  			
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}
	}

	public void displayScreen(View view)
	{
		try
		{
			// Tab views carry their icon drawable id as their view id, so forwarding the id opens
			// that screen; the menu button opens the drawer instead.
			if (view.getId() == R.id.menuButton)
				mDrawerLayout.openDrawer(Gravity.LEFT);
			else
				displayScreen(view.getId());
		}
		catch (Exception e) {}
	}

	public void openAboutScreen(View view)
	{
		// Called with null it shows the about modal; called from a view inside it, the view's tag
		// picks the action.
		if (view == null)
		{
	 		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout settingsScreen = (LinearLayout) inflater.inflate(R.layout.about, null);
	  		
	  		final AtrafModalView newModalView = new AtrafModalView(this, settingsScreen);
	  		newModalView.setName("about_screen");
	  		
	  		setBackButtonImage(this, newModalView.view.findViewById(R.id.webViewBackButton));
	  		
		  	newModalView.showModal();
			
			return;
		}
		
	
		try 
		{
			// "tellFriend" opens the mail link and "termsUse" opens the terms page for the current
			// language.
			if (((String)view.getTag()).compareTo("tellFriend") == 0)	
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(aboutMailtoString)));
	
			else
				if (((String)view.getTag()).compareTo("termsUse") == 0)
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse((0 == currentLanguage.compareTo("HE")) ? "https://www.portal.example/Landing_Page/default.aspx?PageId=3" : "https://www.portal.example/Landing_Page/default.aspx?PageId=39")));			
		}
		catch (Exception e) {}
	}

	public void openTagsScreen(View view)
	{
	  	LinearLayout settingsScreen = (LinearLayout) LinearLayout.inflate(this, R.layout.modalwebview, null);
	  	
	  	final AtrafModalView newModalView = new AtrafModalView(this, settingsScreen);
 		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient()
  		{

  			public boolean onJsAlert(WebView webView, String url, String message, android.webkit.JsResult result)
  			{
				return super.onJsAlert(webView, url, message, result);
  			}
  			
  			// The modal title follows the page's own title.
  			public void onReceivedTitle(WebView webView, String title)
  			{
  				newModalView.setData(R.id.webViewTitleView, title, null);
  			}
  		});
  		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() ); // forces web view to use our own web view client
	  	newModalView.showModal();
			
  		String url = String.format(atst.get("general:edittagsurl"), mswStr, mcStr);
  		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(url);
	}
  		
	public void openSurfSettings(View view)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout settingsScreen = (LinearLayout) inflater.inflate(R.layout.modalwebview, null);
  		
  		final AtrafModalView newModalView = new AtrafModalView(this, settingsScreen);
  		newModalView.setName("surf_settings");
 		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient()
  		{
  		});
  		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient()
  		{

      		@Override
      		public void onPageStarted(WebView view, String url, Bitmap favicon) 
      		{
      			if (!checkNetworkConnection(true))
      				view.goBack();
      		}

      		@Override
      		public void onPageFinished(WebView view, String url) 
      		{
      			// The title is hidden for pages without a title and for the upgrade page.
      			String s = view.getTitle();
				if ((s == null) || (s.length() <= 0) || 
					s.contains("upgradeVipMembers"))
					newModalView.view.findViewById(R.id.webViewTitleView).setVisibility(View.INVISIBLE);
      		}
  		}); // forces web view to use our own web view client
  		
  		
  		newModalView.setData(R.id.webViewTitleView, (0 == currentLanguage.compareTo("EN")) ? "Online settings" : "הגדרות גלישה", null);	
  		
		if (checkNetworkConnection(true))
		{  		
			((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urlsettings"), mswStr, mcStr)); // loads the entire page into settings
		  	newModalView.showModal();
		}
	}

	public void updateProfileSentence(View view)
	{
		// Recorded before the editor opens, so only an update button that was visible is hidden
		// while editing and shown again afterwards.
		final boolean buttonShowing = (mainView.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE);
		
		try
		{
			new AtrafEditDataView(this)
			{
				// Restores the update button when the editor leaves the window.
				protected void onDetachedFromWindow()
				{
					super.onDetachedFromWindow();
					
					if (buttonShowing)
						AtrafMain.this.mainView.findViewById(R.id.updateButton).setVisibility(View.VISIBLE);		
				}
				
				protected void onAttachedToWindow()
				{
					super.onAttachedToWindow();
					
					if (buttonShowing)
						AtrafMain.this.mainView.findViewById(R.id.updateButton).setVisibility(View.GONE);						
				}
				
				// Downloads the profile XML on a new thread and puts the current sentence in the
				// edit box.
				public void onShow()
				{
					new Thread()
					{
						public void run()
						{
							try
							{
								// establish connection
								URL url = new URL(String.format(AtrafMain.this.atst.get("profile:urlxml"), AtrafMain.this.mswStr, AtrafMain.this.mcStr));
							    HttpURLConnection conn = (HttpURLConnection) url.openConnection();				

								conn.setRequestProperty("Content-Type", "text/html;charset=utf-8" );
								
							    // download data into bytes
							    InputStream is = conn.getInputStream();
							    ByteArrayOutputStream bos = new ByteArrayOutputStream();
							    byte[] barr = new byte[2048];
							    // Reads the whole reply; read returns -1 only at its end.
							    for (int n; (n = is.read(barr)) != -1; ) bos.write(barr, 0, n);

							    is.close();
							    conn.disconnect();

							    // Takes the text after "<im:profileTextLine>" up to the next
							    // "]]><" and strips "<![CDATA[". For example,
							    // "<im:profileTextLine><![CDATA[Hi]]></..." gives "Hi". The whole
							    // reply is searched. If the marker is absent, index 1 throws, the
							    // exception is swallowed, and the field is left unchanged.
							    final String profSentence = (new String(bos.toByteArray())).split("<im:profileTextLine>")[1].split("]]><")[0].replace("<![CDATA[", "");     

							    // The edit box is changed on the UI thread, with the cursor placed
							    // after the text.
							    editText.post(new Runnable()
							    {
							    	public void run()
							    	{
							    		editText.setText(profSentence);
							    		editText.setSelection(editText.getText().length(), editText.getText().length());
							    	}
							    } );	
							}
							catch (Exception e)
							{
							}
						}
					}.start();
				}
				
				public void onSubmit()
				{
					String profSentence = editText.getText().toString().trim();
					// The sentence is cut to 50 characters; a 60-character text keeps its first
					// 50.
					if (profSentence.length() > 50)
						profSentence = profSentence.substring(0, 50);
								
					HashMap<String, String> dict = new HashMap<String, String>();
					
					dict.put("target_url", String.format(AtrafMain.this.atst.get("profile:urlxml"), AtrafMain.this.mswStr, AtrafMain.this.mcStr));
					dict.put("method", "post");
					dict.put("start_element", "entry");
					dict.put("submitForm", "True");
					dict.put("profileTextLine", profSentence);
			        
					PageLoader pgLoader = new PageLoader("postProfileSentence");
			        pgLoader.new asyncLoader()
			        {				
						protected void onPostExecute(String respString) 
						{
							// The editor closes on the UI thread once the server has answered.
							post(new Runnable() 
							{
								public void run() {
									closeAtrafDataEditor();
								}
							} );
						}
			        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
				}
				
			};
		}
		catch (Exception e1) { }
	}
	
	// load browser to add new picture!
	public void addNewPhoto(View view)
	{
		// Opens the add-picture page in the external browser.
		try
		{
			GASend("add_personal_photo");
			
			Uri uri = Uri.parse(String.format(atst.get("profile:urladdnewpic"), mswStr, mcStr));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		catch (Exception e) 
		{
			Log.d("MSG", e.toString());
		}
	}
	
	public AtrafModalView openProfilePhotos(View view)
	{
		LinearLayout photosScreen;

		try
		{
			photosScreen = (LinearLayout) LinearLayout.inflate(this, R.layout.modalwebview, null);
		}
		catch (Error | Exception e1)
		{
			return null;
		}

	  	AtrafModalView modalView = new AtrafModalView(this, photosScreen);
	
		modalView.setName("personal_photos");
	
	  	((WebView) modalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);  		
	  	((WebView) modalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient()
	  	{
	  		     @Override
	  		    public boolean shouldOverrideUrlLoading(WebView view, String url)
	  		     {
	  		    	 boolean handled = false;
	  		    	 
	  		    	// The page's add link is caught and opens the photo choice dialog instead.
	  		    	if (url.contains("addNewPicture"))							//ADDING NEW PIC!
	  		    	{
	  		    		manageUserPhotos("selectionDialog");
	  		    		handled = true;
	  		    	}
	  		    	
	  		    	return handled;
	  		     };

	  		public void onPageStarted(WebView view, String url, Bitmap favicon)
	  		{
	  			// A delete link lowers the stored photo count (e.g. "3" to "2"), so the upload
	  			// limit check sees the change.
	  			if (url.contains("delete_picture"))
				{
					// update counterPics!
					String newCounterPics = String.format("%d", Integer.parseInt((String) personalData.getData(0, "counterPics")) - 1);							
					personalData.setData(0, "counterPics", newCounterPics);
				}
	  		};

	  	});
	  		
	  	String title = atst.get("profile:updatepics");

	  	modalView.setData(R.id.webViewTitleView, title, null);
	  	
	  	((WebView) modalView.view.findViewById(R.id.modalWebViewContent)).clearView();			
	  		
	  	if (checkNetworkConnection(true))
	  	{  			
	  		((WebView) modalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditpic2"), mswStr, mcStr));  		
	  		modalView.showModal();	   	
	  	}
	
	  	// The modal is returned even when it was not shown for lack of a network.
	  	return modalView;
	}
	
	public void CheckMessages(int option)
	{
		try
		{
			// With no modal open and the messages list on screen, the list reloads before the
			// count is fetched.
			if (((ViewGroup) mainView.getParent()).getChildCount() == 1)
			{
				final View msgScreen = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0);
				if ((msgScreen.getClass() == AtrafListView2.class) && (((AtrafListView2) msgScreen).getScreenParams() != null) && 
					(((AtrafListView2) msgScreen).getScreenParams().get("screenName") != null) && (0 == ((String) ((AtrafListView2) msgScreen).getScreenParams().get("screenName")).compareTo("messages")) &&
					(((AtrafListView2) msgScreen).atrafAbsListView.pgLoader != null))
				{
					((AtrafListView2) msgScreen).atrafAbsListView.reload();				
				}
			}

			HashMap<String, Object> getDict = new HashMap<String, Object>();

			String tmpStr = "https://iphone.portal.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";

	        getDict.put("target_url", String.format(tmpStr, mswStr, mcStr));

	        PageLoader pgLoader = new PageLoader("checkMessages");
	        pgLoader.new asyncLoader()
	        {
				protected void onPostExecute(String respString) 
				{
					try
					{
						// The reply must be a bare integer; anything else throws and is logged.
						int num = Integer.valueOf(respString.trim());
						
						TextView numMsgAlertNew = (TextView) findViewById(R.id.numMsgAlert);
						
						// A positive count shows the tab badge with the number; zero or a negative
						// value hides it.
						if (num > 0)
						{
							numMsgAlertNew.setVisibility(View.VISIBLE);
							numMsgAlertNew.setText("" + num);
						}
						else
						{
							numMsgAlertNew.setVisibility(View.GONE);
							numMsgAlertNew.setText("");							
						}
						
						// The launcher badge gets the same count.
						Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
						intent.putExtra("badge_count", num);
						intent.putExtra("badge_count_package_name", getPackageName());
						intent.putExtra("badge_count_class_name", AtrafMain.class.getName());
						sendBroadcast(intent);
					}
					catch (Exception e)
					{
						Log.d("MSG", "mark main2: " + e.toString());
						logExceptionStack(e);
					}
				}
	        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);	
		}
		catch (Exception e2)
		{
			Log.d("MSG", "mark main1: " + e2.toString());
			logExceptionStack(e2);
		}
	}
	
	public void alert(String msg) 
	{
		try 
		{
			// The message is set before showDialog(0), because the dialog object is reused.
			alertDialog.setMessage(msg);
			showDialog(0);
		} 
		catch (Exception e) { }
	}

	@SuppressWarnings("unused")
	public void onLocationChanged_OLD(Location location) 
	{
		// Older location callback: it keeps the fix and moves on to the login.
		if (locationTimeoutTimer != null)
			locationTimeoutTimer.cancel();
		
		latValue = location.getLatitude();
		lonValue = location.getLongitude();
		
		locationManager = null; 

		locationCounter++;
		new LoginTimer();
	}

	@SuppressWarnings("unused")
	public void onProviderDisabled_OLD(String provider) 
	{
		// Older provider callback: it zeroes the coordinates and asks the member to enable
		// location.
		if (locationTimeoutTimer != null)
			locationTimeoutTimer.cancel();
		
		if (findViewById(R.id.splashText) != null)
			((TextView) findViewById(R.id.splashText)).setText("Location Services disabled\nCan't find location");
		
		latValue = 0; 
		lonValue = 0;
		alert("Please enable your Location Services:\r\n\r\nSettings > Location Services > (Check) Use Wireless Network");
	}

	@SuppressWarnings("unused")
	public void onProviderEnabled_OLD(String provider) 
	{
		// Older provider callback: it starts a new lookup.
		locationManager = null; 
		GetLatLon();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
	
	@Override
	public void onBackPressed() 
	{		
		try 
		{
			// Back is handled in order: close the options overlay, exit from the login screen,
			// close the top modal, close the drawer, then leave the screen through onCloseAtraf.
			// Any exception finishes the activity.
			if ((optionsMenu != null) && (optionsMenu.getParent() != null))
				((ViewGroup) optionsMenu.getParent()).removeView((View) optionsMenu); 
			else
			{
				if (findViewById(R.id.loginButton) != null)   // on login screen
					finish();			
				else
					if (closeModalView(null) == false)
					{
						if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
							mDrawerLayout.closeDrawer(Gravity.LEFT);
						else
							onCloseAtraf();
					}
			}
		}
		catch (Exception e)
		{ 
			finish(); 
		}
	}
	
	public void onCloseAtraf()
	{
		int i;
		
		// The first newer-style screen in contentViews decides: on near-me the app finishes,
		// otherwise near-me is shown.
		for (i = 0; i < ((ViewGroup) findViewById(R.id.contentViews)).getChildCount(); i++)
		{
			View child = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(i);
			
			if ((child.getClass() == AtrafCarpetView2.class) || (child.getClass() == AtrafListView2.class))
			{
				String screenName;
			    	
				if (child.getClass() == AtrafCarpetView2.class)
					screenName = (String) ((AtrafCarpetView2) child).getScreenParams().get("screenName");
				else
					screenName = (String) ((AtrafListView2) child).getScreenParams().get("screenName");						
				
		    	if ((screenName != null) && (screenName.compareTo("nearme") == 0))
		    		finish();	
		    	else
		    		displayScreen(R.drawable.nearme);
				
				return;
			}
		}

		// Without a newer-style screen, the older currentView is checked the same way.
		if (null != currentView)
		{
			if (currentView.getClass() == AtrafCarpetView.class)
			{
				if (((AtrafCarpetView) currentView).winType.compareTo("nearme") == 0)
					finish();
				else
					if((currentView.getClass() == AtrafListView.class) && (((AtrafCarpetView) currentView).winType.compareTo("online") == 0))
						finish();
					else
						displayScreen(R.drawable.nearme);
			}
			else
				displayScreen(R.drawable.nearme);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The login form has no menu.
		if (findViewById(R.id.userNameEdit) != null) // if on login screen, no main menu
			return false;
		else
			return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu key opens the drawer; returning false shows no options menu.
		displayScreen(findViewById(R.id.menuButton)); // open slide-in menu
		
		return false;
	}

	public void displayScreen(int id) {
		try {
			// Any screen change ends drawer search mode and hides the message label.
			searchMemberMode = false;
			TextView tv = (TextView)findViewById(R.id.titleView);
			tv.setTypeface(tfAlmoniBlack);
			setMessageLabel(View.GONE,"");
			// Ids outside this list are list screens: the current list screen is removed and the
			// older view hidden. Ids in the list are actions or modals that leave the current
			// screen in place.
			if ((id != R.drawable.info) && (id != R.drawable.settings) && (id != R.drawable.photos) && (id != R.drawable.profile) && (id != R.drawable.exit)
					&& (id != R.drawable.search) && (id != R.drawable.chat) && (id != R.drawable.boost2) && (id != R.drawable.extra3) && (id != R.drawable.speaker)
					&& (id != R.drawable.profinfo) && (id != R.drawable.usertags) && (id != R.drawable.acctdetails) && (id != R.drawable.browsesettings)
					&& (id!= R.drawable.parties) && (id != R.drawable.notifsound)&& (id != R.drawable.susprofile)&& (id != R.drawable.tou)
					&& (id != R.drawable.contact)) {
				for(int i=0;i<((ViewGroup)findViewById(R.id.contentViews)).getChildCount();i++) {
					Object obj = ((ViewGroup)findViewById(R.id.contentViews)).getChildAt(i);
					if((obj.getClass() == AtrafListView2.class) || (obj.getClass() == AtrafCarpetView2.class)) {
						((ViewGroup)((View)obj).getParent()).removeView((View)obj);
						break;
					}
				}
				if(currentView!=null){
					if (currentView.getClass() == AtrafCarpetView.class) {
						((AtrafCarpetView)currentView).HideView();
					} else if (currentView.getClass() == AtrafListView.class) {
						((AtrafListView)currentView).HideView();
					}	
				}
				findViewById(R.id.updateButton).setVisibility(View.GONE);
			}
				
			// Full screens and logout close every open modal first.
			if ((id == R.drawable.nearme) || (id == R.drawable.online) || (id==R.drawable.tracks) || (id==R.drawable.updates) ||
					(id==R.drawable.friends) || (id==R.drawable.favorites) || (id == R.drawable.search) || (id == R.drawable.exit)) {
				closeAllModalViews();					
			}
			
			findViewById(R.id.savedMessagesButton).setVisibility(View.GONE);
			// The search filter and tag bars are hidden unless the drawer is open; the online
			// branch shows the filter again.
			if((mDrawerLayout!=null && !mDrawerLayout.isDrawerOpen(Gravity.LEFT))){
				findViewById(R.id.searchfilterview).setVisibility(View.GONE);
				findViewById(R.id.atrafTagsSearchView).setVisibility(View.GONE);
			}
			HashMap<String,Object>params=null;
			boolean isCarpetView = false;
			// Set before the screen loads, so doneParsing caches the page under this id.
			selectedScreenId = id;		
			if (id==R.drawable.boost2) {
				performBoost();
			} else if (id == R.drawable.nearme) {
				if ((latValue==0) &&(lonValue==0)) {
				}
				if (locationServicesEnabled==false) {
					setMessageLabel(View.VISIBLE,"Please enable location services to see nearby members");
				}
				params = new HashMap<String,Object> ();
				// The near-me URL expects text coordinates, since SetLanguage turned its "%f" into
				// "%s".
				latValueStr = String.format(Locale.US,"%f",latValue);
				lonValueStr = String.format(Locale.US,"%f",lonValue);
				params.put("xmlurl", String.format(atst.get("nearme:urlxml"),mswStr,mcStr,latValueStr,lonValueStr));
				params.put("cellLayoutId", String.valueOf(R.layout.carpetcell));
				params.put("title", atst.get("tabs:nearme"));
				params.put("tabid", String.valueOf(R.drawable.nearme));
				params.put("screenName", "nearme");
				params.put("cache_priority", "yes");
				isCarpetView = true;
			} else if (id == R.drawable.online) {
				findViewById(R.id.searchfilterview).setVisibility(View.VISIBLE);
				((AtrafTagsSearchView)findViewById(R.id.atrafTagsSearchView)).load();
				params = new HashMap<String,Object> ();
				// A pending tag search replaces the default online parameters.
				if (tagSearchParams==null) {
					params.put("xmlurl", String.format(atst.get("online:urlxml"),mswStr,mcStr));
					params.put("cellLayoutId", String.valueOf(R.layout.carpetcell));
					params.put("title", atst.get("tabs:online"));
					params.put("tabid", String.valueOf(R.drawable.online));
					params.put("screenName", "online");
					params.put("collect_nrdata", "yes");
				} else {
					params = tagSearchParams;
				}
				isCarpetView = true;
			} else if (id == R.drawable.extra3) {
				// The extra page has Hebrew and other-language versions, with the member codes
				// appended as a query.
				String atrafExtraURL;
				if (currentLanguage.compareTo("HE") == 0) {
					atrafExtraURL = "https://www.portal.example/upgradeVipMembers/upgradeDescPopUp.asp";	
				} else {
					atrafExtraURL = "https://www.portal.example/upgradeMembers/upgradeDescPopUp.asp";	
				}
				atrafExtraURL += String.format("?a=%s&b=%s",mswStr, mcStr);
				AtrafModalView p = AtrafModalView.createMemberProfileView(this, "",atrafExtraURL, "atraf_extra");
				String title;
				if (ATRAF_GIRLS) {
					title = "";
				} else {
					title = ""; 
				}
				p.setData(R.id.webViewTitleView, title, null).showModal().view.findViewById(R.id.titleUnderline).setVisibility(View.GONE);
			} else if (id == R.drawable.tracks) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("tracks:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", String.valueOf(R.layout.membercell));
				params.put("title", atst.get("tabs:tracks"));
				params.put("tabid", String.valueOf(R.drawable.tracks));
				params.put("screenName", "tracks");
			} else if (id == R.drawable.favorites) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("favorites:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", String.valueOf(R.layout.membercell));
				params.put("title", atst.get("tabs:favorites"));
				params.put("screenName", "favorites");
			} else if (id == R.drawable.speaker) {
				// Opens the sentence editor after 500 ms.
				mainView.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateProfileSentence(null);
					}
				},500);
			}  else if (id == R.drawable.updates) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("updates:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", String.valueOf(R.layout.updatecell));
				params.put("paralax", String.valueOf(R.id.updatesCellImage));
				params.put("title", atst.get("tabs:updates"));
				params.put("tabid", String.valueOf(R.drawable.updates));
				params.put("fadeInEffect", String.valueOf(R.id.updatesCellImage));
				if (ATRAF_GIRLS) {
					ImageView updateButton = ((ImageView)findViewById(R.id.updateButton));
					updateButton.setVisibility(View.VISIBLE);
 				FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) updateButton.getLayoutParams();
				// The variant lifts the update button 60 dp above the bottom, or 120 dp when the
				// banner is shown.
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60 ,getResources().getDisplayMetrics());
				margin = (allowAds==true)?(margin*2):margin;
				lp.bottomMargin = margin;
				}
			} else if (id == R.drawable.friends) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("friends:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", String.valueOf(R.layout.membercell));
				params.put("title", atst.get("tabs:friends"));
				params.put("screenName", "friends");
			} else if (id == R.drawable.commercial) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("commercial:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", String.valueOf(R.layout.membercell));
				params.put("title", atst.get("tabs:commercial"));
				params.put("screenName", "commercial");
			}
		 else if (id == R.drawable.messages) {
		 	mainView.postDelayed(new Runnable() {
				@Override
				public void run() {

				}
			},2000);
		 	 // The saved messages button is visible only on the messages screen.
		 	 findViewById(R.id.savedMessagesButton).setVisibility(View.VISIBLE);
			params = new HashMap<String,Object> ();
			TimeZone tz = TimeZone.getDefault();
			// For UTC+2 the offset is 7200000 ms, which gives gmtm = -120; for UTC-5 it gives 300.
			int offset = tz.getOffset(System.currentTimeMillis());
			// offset from GMT in minutes, with the sign inverted
			int gmtm = offset/-60000;
			String xmlurl = String.format(atst.get("message:urlxml2"),mswStr,mcStr,String.valueOf(gmtm));
			params.put("xmlurl", xmlurl);
			Log.d("MSG", (String) params.get("xmlurl"));
			params.put("screenName", "messages");
			params.put("cellLayoutId", String.valueOf(R.layout.messagecell));
			params.put("title", atst.get("tabs:messages"));
			params.put("tabid", String.valueOf(R.drawable.messages));
			params.put("onClickElement", "urlXMLmessage");
			params.put("pagingEnabled", "yes");
		} else if (id == R.drawable.exit) {
			logout(1);
		} else if (id == R.drawable.info) {
			openAboutScreen(null);
		} else if ((id == R.drawable.settings) || (id == R.drawable.browsesettings)) {
			openSurfSettings(null);
		} else if (id == R.drawable.parties) {
			Intent i = new Intent();
			i.setData(Uri.parse("http://www.portal.example/"));
		    i.setAction(android.content.Intent.ACTION_VIEW);
		    startActivity(i);
		} else if (id == R.drawable.tou) {
			Intent i;
			if (currentLanguage.compareTo("HE") == 0) {
				i =  new Intent("android.intent.action.VIEW", Uri.parse("https://www.portal.example/Landing_Page/default.aspx?PageId=3"));
			} else {
				i =  new Intent("android.intent.action.VIEW", Uri.parse("https://www.portal.example/Landing_Page/default.aspx?PageId=39"));				
			}
		    startActivity(i);
		} else if (id == R.drawable.contact) {
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse("mailto:support@portal-mail.example")));
		} else if (id == R.drawable.notifsound) {
			// The switch is found by its tag; toggling it flips the sound setting and stores it.
			ImageView notifSwitch = ((ImageView)mDrawerList.findViewWithTag("notifSwitch"));
			notifSwitch.setSelected(!notifSwitch.isSelected());
			if (notifSwitch.isSelected()) {
				soundAlertFlag = true;
			} else {
				soundAlertFlag = false;
			}
			SharedPreferences settings = getSharedPreferences(atrafDataFile, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (soundAlertFlag) {
				prefsEditor.putString("soundAlert", "1");
			} else {
				prefsEditor.putString("soundAlert", "0");
			}
			prefsEditor.commit();
			GCMIntentService.soundAlert = soundAlertFlag?1:0;
		} else if (id == R.drawable.susprofile) {
			suspendUserProfile(0);
		} else if (id == R.drawable.photos) {
			openProfilePhotos(null);
		}  else if ((id == R.drawable.profinfo) || (id == R.drawable.acctdetails)) {
			openProfileInfo(id);
		}   else if (id == R.drawable.usertags) {
			openTagsScreen(null);
		}   else if (id == R.drawable.profile) {
			openProfileWindow(null);
		} else if (id == R.drawable.search) {
			// Shows the keyboard for the current older view.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput((View) currentView, InputMethodManager.SHOW_FORCED);
		} else if (id == R.drawable.chat) {
			String title;
			if (currentLanguage.compareTo("HE") == 0) {
				title = "חדר שיחה דיבורים";	
			} else {
				title = "Chat Room";	
			}
			AtrafModalView p = AtrafModalView.createMemberProfileView(this, title, String.format(atst.get("chat:url"),mswStr,mcStr), "chat_room");
			p.showModal();
		}else if (id == 2130838999) {
			params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("search:urlxml"),mswStr,mcStr) + "&q=" + URLEncoder.encode(((String) membersSearch.memPostData.get("q")),"UTF-8"));
				params.put("cellLayoutId", String.valueOf(R.layout.membercell));
				params.put("title", atst.get("tabs:search"));
				params.put("screenName", "search");
			}
			// Only list screens reach here. The online screen holds back the next top bar alert;
			// the others show it.
			if (params!=null) {
				if (id == R.drawable.online) {
					((AtrafTopBarAlert)findViewById(R.id.topbaralert)).displayNextAlert(false);
				} else {
					((AtrafTopBarAlert)findViewById(R.id.topbaralert)).displayNextAlert(true);
				}
				Integer sId = selectedScreenId;
				PageLoader preloaded = null;
				// A cached page for this id is reused unless a tag search is active.
				if ((tagSearchParams == null) && dataCache.containsKey(sId)) {
					preloaded = dataCache.get(sId);
				}
				final View ls;
				if (isCarpetView) {
					ls = new AtrafCarpetView2(this, 3,1f,1f);
					((AtrafCarpetView2)ls).setParams(params);
					((AtrafCarpetView2)ls).atrafAbsListView.setListener(this);
					if(preloaded != null) {
						((AtrafCarpetView2)ls).atrafAbsListView.setPageLoader(preloaded);
					}
				} else {
					ls = new AtrafListView2(this);
					((AtrafListView2)ls).setParams(params);
					((AtrafListView2)ls).atrafAbsListView.setListener(this);
					if(preloaded != null) {
						((AtrafListView2)ls).atrafAbsListView.setPageLoader(preloaded);
					}
				}
				final boolean f_isCarpetView = isCarpetView;
				final int fid = id;
				// adds the list once the tab bar has been laid out, so its height is known
				Runnable addScreenProc = new Runnable() {
					@Override
					public void run() {
						// With ads, a transparent footer the banner's height plus 5 dp lets the
						// last row scroll clear of the banner.
						if (allowAds) {
							View footerView = new View(getApplicationContext());
							footerView.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT,atrafAdBannerView.getHeight()+
									(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())));
							footerView.setClickable(true);
							footerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
							if(f_isCarpetView){
								((AtrafCarpetView2)ls).addFooterView(footerView);
							} else {
								((AtrafListView2)ls).addFooterView(footerView);
							} 
						}
						// Bottom padding equal to the tab bar keeps rows above it; the screen goes
						// in at index 0, under the other content views.
						ls.setPadding(0, 0, 0, findViewById(R.id.tabmenubar).getHeight());
						((ViewGroup)findViewById(R.id.contentViews)).addView(ls,0);
						if ((fid == R.drawable.online) && (tagSearchParams==null)) {
							try {
								((AtrafCarpetView2)ls).atrafAbsListView.setViewHeaders(new View []{findViewById(R.id.searchfilterview),findViewById(R.id.atrafTagsSearchView)});
							} catch (Exception e) {
								Log.d("MSG", e.toString());
							}
						}
					}
				};
				// A tab bar under 2 px high has not been laid out yet, so adding waits for its
				// first layout pass.
				if (findViewById(R.id.tabmenubar).getHeight() < 2) {
					findViewById(R.id.tabmenubar).post(addScreenProc);
				} else {
					addScreenProc.run();					
				}
				
			}
		} catch (Exception e) {}
	}

	public boolean displaySplashAd(final String adpic, final String adlink,final android.os.Message continueBlock, final boolean autoClose) {
		// Returns true when the ad was set up; its image still downloads afterwards.
		boolean adStarted = false;
		if ((adpic==null) && (adlink==null)){
			return adStarted;
		} else {
			try {
			// The message's obj must be the post-login map; the closing step reads the travel
			// alert flag from it.
			final HashMap<String,String> postLoginActionsDict = (HashMap<String,String>)continueBlock.obj;
			final FrameLayout adScreenFrameView = new  FrameLayout (this);
			adScreenFrameView.setLayoutParams(new  FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			adScreenFrameView.setBackgroundColor(Color.parseColor("#000000"));
			// The tag lets message 0 find and remove a leftover ad.
			adScreenFrameView.setTag("splashAd");
			final ImageView adScreen = new ImageView(this);
			final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			adScreen.setClickable(true);
			adScreen.setLayoutParams(lp);
			adScreen.setBackgroundColor(Color.parseColor("#000000"));
			adScreen.setScaleType( android.widget.ImageView.ScaleType.FIT_XY);

			adScreenFrameView.addView(adScreen);
			final int bttnWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			ImageView adCloseButton = new ImageView(this);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(bttnWidth,bttnWidth);
			adCloseButton.setImageResource(R.drawable.close_bttn);
			adCloseButton.setScaleType( android.widget.ImageView.ScaleType.CENTER);
			lp2.gravity = Gravity.RIGHT | Gravity.TOP;
			adCloseButton.setLayoutParams(lp2);
			adCloseButton.setClickable(true);
			// The close button removes the ad only; it sends no closing message, so the travel
			// alert is skipped.
			adCloseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ViewGroup)adScreenFrameView.getParent()).removeView(adScreenFrameView);
				}
			});
			adScreenFrameView.addView(adCloseButton);
			// what 1: the ad image is loaded and shown; what 2: the ad is closed and login continues
			final  Handler setPicHandler = new Handler() {
				@Override
				public void dispatchMessage (Message msg) {
					try {
						if (msg.what==1) {
							adScreen.setImageDrawable((Drawable)msg.obj);
							addContentView(adScreenFrameView, lp);
							// With autoClose the ad closes after 3000 ms through message 2.
							if (autoClose) {
								sendEmptyMessageDelayed(2, 3000);
							} 
						} else if (msg.what==2) {
							ViewGroup adParent = (ViewGroup)adScreenFrameView.getParent();
							if (adParent != null) {
								adParent.removeView(adScreenFrameView);
							}
							// A tap sends "openAd": the ad is removed and its link opens in the
							// browser.
							if ((msg.obj!=null) && (((String)msg.obj).compareTo("openAd")==0) ) {
								actionRequest = "viewAdInBrowser";
								Intent i = new Intent();
								i.setData(Uri.parse(adlink));
								i.setAction(android.content.Intent.ACTION_VIEW);
								try { startActivity(i); } catch (Exception ex) { }
							}
							// Closing the ad shows the travel alert when the login reply asked for
							// it.
							if (postLoginActionsDict.get("displayTravelAlert").compareTo("1")==0) {
								displayTravelAlert(); 
							}
						}
					} catch (Exception e) {
						// do nothing
					}

				}
			};
			(new Thread() {
				public void run() {
				try {
					InputStream is = new URL(adpic).openStream();
					Message msg = new Message();
					msg.what=1;
					msg.obj = Drawable.createFromStream(is, adpic);
					is.close();
					setPicHandler.sendMessage(msg);
				} catch (Exception e) {
					// If the image cannot load, the closing message is sent at once so that the
					// login flow continues.
					setPicHandler.sendEmptyMessage(2);
				}
				}
			}).start();
			// Taps open the ad only when a real link exists; login writes a missing link as the
			// text "null".
			if ((adlink!=null) && (adlink.compareTo("null")!=0)) {
				adScreen.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Message msg = new Message();
							msg.what=2;
							msg.obj = "openAd";
							// A pending auto close is dropped, so the ad closes only once.
							setPicHandler.removeMessages(2);
							setPicHandler.sendMessage(msg);	
						} catch (Exception e) {}
					}
				});
			}
			adStarted = true;
			} catch (Exception e) {}
		}
		return adStarted;
	}

	/**
	 * Requests a profile boost and disables the boost menu item for three minutes on success.
	 */
	private void performBoost() {
		// Boost is requested with the member codes and the language.
		String boostURL = "https://iphone.app.example/aspScripts/rightBoostAjax.aspx?a=%s&b=%s&language=%s&UID=UIDREQUEST";

		HashMap<String, String> dict = new HashMap<>();
		dict.put("target_url", String.format(boostURL, mswStr, mcStr, currentLanguage));
		dict.put("method", "get");
		dict.put("start_element", "entry");

		// Sent 180000 ms (three minutes) after a successful boost; it removes the overlay and
		// restores the boost row.
		final Handler boostEnable = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if (mDrawerList != null && mDrawerLayout != null) {
					ViewGroup boostCell = (ViewGroup) mDrawerList.findViewById(R.drawable.boost2);
					if (boostCell != null) {
						boostCell.setBackgroundColor(Color.TRANSPARENT);
						View disabledItem = boostCell.findViewWithTag("disabledItem");
						if (disabledItem != null) {
							boostCell.removeView(disabledItem);
						}
					}
				}
			}
		};

		try {
			new PageLoader.asyncParse() {
				@Override
				protected void onPostExecute(PageLoader pgLoader) {
					String sMsg = (String) pgLoader.getData(0, "successMessage");
					String fMsg = (String) pgLoader.getData(0, "failureMessage");
					String redirectUrl = (String) pgLoader.getData(0, "redirectUrl");

					// A success message with the row not yet disabled records the event, shows the
					// message and covers the row.
					if (sMsg != null && sMsg.length() > 0) {
						ViewGroup boostCell = mDrawerList == null ? null : (ViewGroup) mDrawerList.findViewById(R.drawable.boost2);
						// A row that is already covered does not get a second overlay or timer.
						if (boostCell == null || boostCell.findViewWithTag("disabledItem") == null) {
							mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("boost")
									.build());
							alert(sMsg);

							// cover the menu item so it can't be tapped again
							View v = new View(AtrafMain.this);
							v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
							v.setTag("disabledItem");
							if (boostCell != null) {
								boostCell.addView(v);
								boostCell.setBackgroundColor(0xFF222222);
							}

							boostEnable.sendEmptyMessageDelayed(0, 180000);
						}
					} else if (fMsg != null && fMsg.length() > 0) {
						// A failure with a redirect opens the offered page; otherwise the failure
						// text is shown.
						if (redirectUrl != null && redirectUrl.length() > 0) {
							AtrafModalView.createMemberProfileView(AtrafMain.this, "", redirectUrl, "atraf_extra")
									.showModal();
						} else {
							alert(fMsg);
						}
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
		} catch (Exception ef) {
		}
	}

	@Override
	protected void onDestroy() {
		// Open chat views are detached first so that their timers stop.
		try {
			ArrayList<AtrafChatView> chatViews = msgReceiver.getActiveChatViews();
			if (chatViews != null && chatViews.size() > 0) {
				for (int i = 0; i < chatViews.size(); i++) {
					chatViews.get(i).onMyListViewDetached();
				}
			}
		} catch (Exception ef) {
		}
		try {
			// Unregisters the message receiver, clears cookies, unloads sounds, clears both caches
			// and disconnects the location client.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);

			PageLoader.clearCookies();
			PageLoader.currentActivity = null;

			playSound(this, "unLoadSounds");

			if (dataCache != null) {
				dataCache.clear();
			}

			// Locked on the cache, as onLowMemory does when it trims.
			if (imageCache != null) {
				synchronized (imageCache) {
					imageCache.evictAll();
				}
			}
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		} catch (Error err) {
			Log.d("MSG", "mark301: " + err.toString());
		} catch (Exception e) {
			Log.d("MSG", "mark300: " + e.toString());
		}
		super.onDestroy();
	}

	/**
	 * Builds a spinning loader animation of 12 spokes, one frame per spoke position.
	 */
	public static AnimationDrawable createLoadingIndicatorDrawable(Context context, double indRadius) {
		// The radius is in dp; for example 10 dp at density 2 gives a 20 px radius and a 40 px
		// bitmap.
		float scale = context.getResources().getDisplayMetrics().density;
		double radius = indRadius * scale;
		double angle = 0;

		float loaderWidth = (float) radius * 2;
		float cp = loaderWidth / 2;

		AnimationDrawable ad = new AnimationDrawable();
		ad.setOneShot(false);

		Paint paint = new Paint();
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2 * scale);

		// Twelve frames, one per position of the bright run of spokes.
		for (int d = 0; d < 12; d++) {
			BitmapDrawable bmp = new BitmapDrawable(context.getResources(),
					Bitmap.createBitmap((int) loaderWidth, (int) loaderWidth, Bitmap.Config.ARGB_8888));

			Canvas c = new Canvas(bmp.getBitmap());

			for (int i = 0; i < 12; i++) {
				// the four spokes following the current position fade in, wrapping around
				if (((i >= d) && (i < d + 4)) || ((d > 8) && (i <= d + 3 - 12))) {
					// Spokes d to d+3 get alpha 0, 33, 66 and 99, and the others a steady 125. For
					// d = 10, spokes 10 and 11 take 0 and 33 and spokes 0 and 1 take 66 and 99.
					int indx = i - d;
					if ((d > 8) && (i <= d + 3 - 12)) {
						indx = 12 - d + i;
					}

					paint.setColor(Color.argb(33 * indx, 255, 255, 255));
				} else {
					paint.setColor(Color.argb(125, 255, 255, 255));
				}

				// Each spoke runs from half the radius to the full radius, measured clockwise from
				// the top.
				float stopX = (float) (Math.sin(angle) * radius);
				float stopY = (float) (-Math.cos(angle) * radius);

				c.drawLine(stopX / 2 + cp, stopY / 2 + cp, cp + stopX, cp + stopY, paint);

				// One twelfth of a turn in radians; twelve steps make a full turn, so every frame
				// starts at the same angle.
				angle += 0.5235987901687622;
			}

			paint.setColor(Color.argb(0, 255, 255, 255));
			c.drawCircle(cp, cp, (float) (radius / 2), paint);

			// 84 ms per frame, so a full cycle takes about one second.
			ad.addFrame(bmp, 84);
		}

		return ad;
	}

	public static void showSegmentLoadingIndicator(View parent, boolean show) {
		// A view without the indicator container is skipped.
		ViewGroup container = (ViewGroup) parent.findViewById(R.id.segmentloadingindicator);

		if (container != null) {
			AnimationDrawable loadIndicator = (AnimationDrawable) ((ImageView) container.getChildAt(0)).getDrawable();

			// The drawable is created on first use and then reused.
			if (loadIndicator == null) {
				loadIndicator = createLoadingIndicatorDrawable(parent.getContext(), 10);
				((ImageView) container.getChildAt(0)).setImageDrawable(loadIndicator);
			}

			if (show) {
				container.setVisibility(View.VISIBLE);
				loadIndicator.start();
			} else {
				loadIndicator.stop();
				container.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Only the critical and low running levels are acted on; both store the level and trim the
		// cache.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			try {
				freeMemoryProcess = level;
				onLowMemory();
			} catch (Exception | Error ef) {
			}
		} else if (level == TRIM_MEMORY_RUNNING_LOW) {
			try {
				freeMemoryProcess = level;
				onLowMemory();
			} catch (Exception | Error ef) {
			}
		}
	}

	@Override
	public void onLowMemory() {
		try {
			// Without a cache only a garbage collection is requested.
			if (imageCache == null) {
				Runtime.getRuntime().gc();
			} else {
				long free = Runtime.getRuntime().freeMemory() / 1024;

				switch (freeMemoryProcess) {
				default:
					synchronized (imageCache) {
						// Cuts the cache to 90% of its current size; 50000 KB becomes 45000 KB.
						imageCache.trimToSize((int) (imageCache.size() * 0.9f));
						Runtime.getRuntime().gc();
						break;
					}
				}
			}
		} catch (Exception ef) {
		} catch (Error ef) {
		}
	}

	public void testMemoeryIssue(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.guide.example")));
	}

	@Override
	public void onPause() {
		if (mainView != null && mainView.getParent() != null) {
			ViewGroup vp = (ViewGroup) mainView.getParent();

			vp.getChildCount();
		}

		try {
			// Chat views stop their polling timers while the activity is paused.
			if (msgReceiver != null) {
				msgReceiver.pause();
			}
		} catch (Exception e) {
		}

		super.onPause();
		isForeground = false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 with data is a picked image: it opens a preview, and the result goes to the
		// profile upload or to the top chat depending on uploadingProfilePhoto.
		if (requestCode == 1) {
			if (data != null) {
				final AtrafPhotoManager photoManager = AtrafPhotoManager.showImagePreview(this, data.getData());

				final Intent fdata = data;

				// Posted with no delay, so the preview is added after the result callback returns.
				mainView.postDelayed(new Runnable() {
					public void run() {
						photoManager.setOnManagerDone(new AtrafPhotoManager.Listener() {
							public void onManagerDone(Object obj, int orientation) {
								if (uploadingProfilePhoto) {
									manageUserPhotos(fdata.getData());
								} else {
									msgReceiver.pickedPhoto(fdata.getData());
								}
							}
						});
						addContentView(photoManager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
					}
				}, 0);

				return;
			}
		}

		// A cancelled pick or any other request ends the profile upload mode.
		uploadingProfilePhoto = false;
	}

	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
				// Volume keys change the music stream while the override is on, otherwise the
				// ringer, and are consumed.
				int stream = volumeKeysOverride ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING;
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					am.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				} else {
					am.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				}
				return true;
			}

		} catch (Exception ef) {
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		isForeground = true;

		// Cancels notification 0 when the app comes to the front.
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);

		try {
			if (mainView != null && mainView.getParent() != null) {
				getTopViewObject();

				ViewGroup vp = (ViewGroup) mainView.getParent();

				// reload the top modal web view if it asked to be refreshed when shown again
				if (vp.getChildCount() > 1 && vp.getChildAt(vp.getChildCount() - 1).getTag() != null
						&& ((String) vp.getChildAt(vp.getChildCount() - 1).getTag())
								.compareTo("shouldReloadOnAppear=true") == 0) {
					// A top modal tagged "shouldReloadOnAppear=true" reloads its web view when
					// online.
					WebView webView = (WebView) vp.getChildAt(vp.getChildCount() - 1)
							.findViewById(R.id.modalWebViewContent);
					if (webView != null && checkNetworkConnection(true)) {
						webView.reload();
					}
				}

				View msgScreen;
				// On the messages screen the count is fetched now; elsewhere it is fetched after
				// one second.
				if (vp.getChildCount() == 1
						&& (msgScreen = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0))
								.getClass() == AtrafListView2.class
						&& ((AtrafListView2) msgScreen).getScreenParams() != null
						&& ((AtrafListView2) msgScreen).getScreenParams().get("screenName") != null
						&& ((String) ((AtrafListView2) msgScreen).getScreenParams().get("screenName"))
								.compareTo("messages") == 0) {
					CheckMessages(0);
				} else if (mainView != null) {
					mainView.postDelayed(new Runnable() {
						public void run() {
							CheckMessages(0);
						}
					}, 1000);
				}
			}

			// After registration, the codes that registration stored are loaded and logged in
			// through a LoginTimer.
			if (actionRequest == "finishedRegistration") {
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, null);

				SharedPreferences sp = getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);

				mswStr = sp.getString("mswStr", "");
				mcStr = sp.getString("mcStr", "");

				showLoadingIndicator(true);

				new LoginTimer();
			}

			// While the web view type is still "reg" or "forgot", the web view is started again.
			if (AtrafWebView.type != null) {
				if ((AtrafWebView.type.compareTo("reg") == 0) || (AtrafWebView.type.compareTo("forgot") == 0)) {
					Intent launchWebView = new Intent(this, AtrafWebView.class);
					this.startActivity(launchWebView);
				}
			}

			// With the main layout showing and a lookup already done, a new lookup starts; it ends
			// in a login, and its message 0 takes the path for later logins.
			if ((actionRequest == "" || getIntent() != null) && locationCounter > 0 && mainView != null
					&& findViewById(R.id.mainLayout) != null)
				GetLatLon();

			// Returning from the photos page refreshes the menu's profile.
			if (actionRequest != null) {
				if (actionRequest.compareTo("profilePhotos") == 0) {
					setLeftSliderMenu(true);
				}
			}

			// Chat timers start again.
			msgReceiver.resume();
		} catch (Error | Exception e) {
		}

		// The request flag is cleared so that it applies to this resume only.
		actionRequest = "";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void getPushToken(final int loginOption) {
		// Takes the Firebase token and logs in with it.
		gphoneTalken = FirebaseInstanceId.getInstance().getToken();
		login(loginOption);
	}

	public void getPushToken_GCM(final int loginOption) {

		// runMode 0 logs in with a fixed token.
		if (this.runMode == 0) {
			this.gphoneTalken = "1234567890";
			login(loginOption);
		} else {
			GCMRegistrar.checkDevice(this.getApplicationContext());
			GCMRegistrar.checkManifest(this.getApplicationContext());

			boolean registered = false;

			// An unregistered device registers now; a registered one logs in at once when a token
			// is already held.
			if (!GCMRegistrar.isRegistered(this.getApplicationContext())) {
				GCMRegistrar.register(this.getApplicationContext(), "YOUR_GCM_SENDER_ID");
			} else {
				SharedPreferences sp = getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);
				try {
					if (gphoneTalken != null) {
						if (gphoneTalken.length() > 0) {
							login(loginOption);
							registered = true;
						}
					}
				} catch (Exception ef) {
					this.gphoneTalken = "";
				}
			}

			// Otherwise the id is read. If it is not there yet, it is polled every second and
			// message 8 carries the login option to thisHandler.
			if (false == registered) {
				this.gphoneTalken = GCMRegistrar.getRegistrationId(this.getApplicationContext());
				if (this.gphoneTalken == null || this.gphoneTalken.length() == 0) {
					// poll until the registration id arrives, then let the handler log in
					final Timer tokenTimer = new Timer();
					tokenTimer.scheduleAtFixedRate(new TimerTask() {
						public void run() {
							AtrafMain.this.gphoneTalken = GCMRegistrar
									.getRegistrationId(AtrafMain.this.getApplicationContext());
							if (AtrafMain.this.gphoneTalken != null) {
								if (AtrafMain.this.gphoneTalken.length() > 0) {
									tokenTimer.cancel();

									Message msg = new Message();
									msg.what = 8;
									msg.arg1 = loginOption;
									AtrafMain.this.thisHandler.sendMessage(msg);
								}
							}

						}
					}, 1000, 1000);
				} else {
					try {
						login(loginOption);
					} catch (Exception ef) {
					}
				}
			}
		}
	}

	public String getPushToken_OLD() {
		String regId = null;
		try {
			GCMRegistrar.checkDevice(this.getApplicationContext());
			GCMRegistrar.checkManifest(this.getApplicationContext());

			regId = GCMRegistrar.getRegistrationId(this.getApplicationContext());

			// Returns the id, or null while a registration has just been requested.
			if (regId.equals("")) {
				GCMRegistrar.register(this.getApplicationContext(), "YOUR_GCM_SENDER_ID");
				regId = null;
			}
		} catch (Exception ef) {
		}

		return regId;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Deep links are opened one second later, when they come in a new intent.
		checkAtrafDeepLink(intent);

		Bundle extras = intent.getExtras();

		// A push message opens messages after one second and closes any modals.
		if ((extras != null) && extras.getBoolean("pushMessage")) {
			mainView.postDelayed(new Runnable() {
				public void run() {
					displayScreen(R.drawable.messages);
					closeAllModalViews();
				}
			}, 1000);
		} else if ("newJoinedMember".equals(intent.getAction())) {
			// A new-member intent is kept, and the next message 0 opens the profile.
			setIntent(intent);
		} else {
			super.onNewIntent(intent);
		}
	}

	public void showLoadingIndicatorBlack(boolean show) {
		showLoadingIndicator(show);

		if (show) {
			View pbar = findViewById(R.id.MyProgressBar);
			pbar.setBackground(getResources().getDrawable(R.drawable.thinloaderblack));
		}
	}

	public void showLoadingIndicator(boolean show) {

		try {
			int ishow = View.GONE;
			if (show)
				ishow = View.VISIBLE;

			// The older spinner is always hidden; only MyProgressBar shows.
			findViewById(R.id.progressBar1).setVisibility(View.GONE);

			View pbar = findViewById(R.id.MyProgressBar);
			// Hiding restores the thin loader background that the black variant replaced.
			if (false == show)
				pbar.setBackground(getResources().getDrawable(R.drawable.thinloader));

			pbar.setVisibility(ishow);

			if (show) {
				pbar.setAnimation(loaderAnimation);
				loaderAnimation.start();
			} else {
				pbar.setAnimation(null);
				loaderAnimation.cancel();
				loaderAnimation.reset();
			}
		} catch (Exception ef) {
		}

	}

	public void setMenuIndex(View view) {

	}

	public boolean checkNetworkConnection(boolean showAlert) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi counts while still connecting; mobile, Bluetooth and Ethernet count only when
		// connected.
		boolean isWifiConn = (networkInfo == null) ? false : networkInfo.isConnectedOrConnecting();

		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = (networkInfo == null) ? false : networkInfo.isConnected();

		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
		boolean isBluetoothConn = (networkInfo == null) ? false : networkInfo.isConnected();

		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		boolean isEthernetConn = (networkInfo == null) ? false : networkInfo.isConnected();

		return isWifiConn || isMobileConn || isBluetoothConn || isEthernetConn;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {

		// Starts hidden when transitions exist, so the content frame's appearing animation fades
		// it in.
		if (!noLayoutTransitionClass) {
			view.setAlpha(0.0f);
		}

		super.addContentView(view, params);

		// The keyboard is hidden whenever a view is added above the content.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void addContentView_original(View view, ViewGroup.LayoutParams params) {
		super.addContentView(view, params);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// Also hides the view just below the new one, unless the new view is the options overlay.
		if (view != optionsMenu) {
			ViewGroup vp = (ViewGroup) mainView.getParent();
			vp.getChildAt(vp.getChildCount() - 2).setVisibility(View.INVISIBLE);
		}
	}

	public void forgotPassword(View v) {
		try {
			// The web view reads these static fields when it starts.
			Intent launchWebView = new Intent(this, AtrafWebView.class);
			AtrafWebView.screenTitle = "";
			AtrafWebView.url = this.forgotPswdURL;
			AtrafWebView.type = "forgot";

			this.startActivity(launchWebView);
		} catch (Exception ef) {
			alert(ef.toString());
		}
	}

	public void manageUserPhotos(Object obj) {
		// Nothing runs until the camera permission is granted; a grant from the request reopens
		// the choice dialog.
		if(checkCameraPermission(this)) {
			if(obj.getClass() == String.class) {
				String cmd = (String)obj;
				// The camera path returns bytes and an orientation, which go to uploadUserPhoto.
				if(cmd.compareTo("uploadCamera")==0) {
					AtrafPhotoManager photoManager = AtrafPhotoManager.create(this,0);
					photoManager.setOnManagerDone(new AtrafPhotoManager.Listener() {
						public void onManagerDone(Object obj,int orientation) {
							uploadUserPhoto(obj,orientation);
						}
					});
					this.addContentView(photoManager,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
				}
				else if(cmd.compareTo("uploadAlbum")==0) {
					// This flag marks an album pick in progress. It is cleared once the upload
					// ends.
					uploadingProfilePhoto = true;
					// The album path's pick arrives in onActivityResult with request 1.
					AtrafPhotoManager.create(this,1);
				}
				else if(cmd.compareTo("selectionDialog")==0) {
					try {						
						AlertDialog.Builder ad = new AlertDialog.Builder(this);
						// The title holds a bold prompt, a smaller notice, and a clickable terms
						// link in amber.
						SpannableStringBuilder noticeText = new SpannableStringBuilder();
						noticeText.append(atst.get("profile:newpic"),new TypefaceSpan("") {
							public void updateDrawState(TextPaint ds) {
								ds.setTypeface(tfAlmoniBlack);
								ds.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,11,getResources().getDisplayMetrics()));
							}
							public void updateMeasureState(TextPaint paint) {
								paint.setTypeface(tfAlmoniBlack);
								paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,11,getResources().getDisplayMetrics()));
							}
						},0);
						noticeText.append("\n"+getResources().getString(currentLanguage.compareTo("HE")==0?R.string.addPicNoticeHE:R.string.addPicNoticeEN),new TypefaceSpan("") {
							public void updateDrawState(TextPaint ds) {
								ds.setTypeface(tfAlmoniRegular);
								ds.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,7,getResources().getDisplayMetrics()));
							}
							public void updateMeasureState(TextPaint paint) {
								paint.setTypeface(tfAlmoniRegular);
								paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,7,getResources().getDisplayMetrics()));
							}
						},0);
						String spanStr = "";
						if(currentLanguage.compareTo("HE")==0) spanStr = "\u05dc\u05ea\u05e0\u05d0\u05d9 \u05d4\u05e9\u05d9\u05de\u05d5\u05e9";
						else spanStr = "terms of use";
						final int spanStart = noticeText.toString().indexOf(spanStr);
						final int spanEnd = spanStart+spanStr.length();
						noticeText.setSpan(new ClickableSpan() {
							public void onClick(View v) {
								startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(currentLanguage.compareTo("HE")==0?"https://www.app-site.example/Landing_Page/default.aspx?PageId=3":"https://www.app-site.example/Landing_Page/default.aspx?PageId=39")));
							}
						},spanStart,spanEnd,0);	
						noticeText.setSpan(new ForegroundColorSpan(0xffffaa00),spanStart,spanEnd,0);
						TextView cTitle = new TextView(this);
						cTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
						cTitle.setGravity(Gravity.CENTER);
						cTitle.setPadding(20,20,20,20);
						cTitle.setBackgroundColor(Color.parseColor("#ff333333"));
						cTitle.setTextColor(Color.WHITE);
						cTitle.setMovementMethod(LinkMovementMethod.getInstance());
						cTitle.setText(noticeText);
						ad.setCustomTitle(cTitle);
						ad.setCancelable(true);
						// The limit check reads the loaded profile; for example a count of 5 with
						// a limit of 5 shows the limit message instead of the choices.
						final int maxUploadPics = Integer.parseInt((String)personalData.getData(0,"maxUploadPics"));
						final int counterPics = Integer.parseInt((String)personalData.getData(0,"counterPics"));
						if(counterPics>=maxUploadPics) {
							String message = String.format(atst.get("profile:piclimitmsg"),maxUploadPics);
							ad.setMessage(message);
							ad.create().show();
							return;
						}
						// Two rows: camera (position 0) and album (position 1), each with a 50 dp
						// icon.
						ad.setAdapter(new BaseAdapter() {
							public int getCount() {
								return 2;
							}
							public Object getItem(int position) {
								Object[] buttonTitle = new Object[] {
									new Object[] {atst.get("general:takeselfie"),getResources().getDrawable(R.drawable.selfie)},
									new Object[] {atst.get("general:albumchoose"),getResources().getDrawable(R.drawable.album)}
								};
								return buttonTitle[position];
							}
							public long getItemId(int position) {
								return 0;
							}
							public View getView(int position, View convertView, ViewGroup parent) {
								TextView tv;
								ImageView imgv;
								// Rows are built once and reused; in Hebrew the icon and text sit
								// on the right.
								if(convertView==null) {
									FrameLayout newItem = new FrameLayout(AtrafMain.this);
									newItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
									int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics());
									int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
									newItem.setBackgroundColor(0xff000000);
									tv = new TextView(AtrafMain.this);
									tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,height));
									tv.setTypeface(tfAlmoniRegular);
									tv.setTextSize(TypedValue.COMPLEX_UNIT_PT,10);
									tv.setTextColor(0xffffffff);
									tv.setGravity(Gravity.CENTER_VERTICAL);
									((FrameLayout.LayoutParams)tv.getLayoutParams()).gravity = currentLanguage.compareTo("HE")==0?Gravity.RIGHT:Gravity.LEFT;
									if(currentLanguage.compareTo("HE")==0) ((FrameLayout.LayoutParams)tv.getLayoutParams()).rightMargin = height;
									else ((FrameLayout.LayoutParams)tv.getLayoutParams()).leftMargin = height;
									imgv = new ImageView(AtrafMain.this);
									imgv.setLayoutParams(new FrameLayout.LayoutParams(height,height));
									((FrameLayout.LayoutParams)imgv.getLayoutParams()).gravity = currentLanguage.compareTo("HE")==0?Gravity.RIGHT:Gravity.LEFT;
									imgv.setPadding(padding,padding,padding,padding);
									imgv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									newItem.addView(tv);
									newItem.addView(imgv);
									convertView = newItem;
								} else {
									tv = (TextView)(((ViewGroup)convertView).getChildAt(0));
									imgv = (ImageView)(((ViewGroup)convertView).getChildAt(1));
								}
								tv.setText((String)(((Object[])getItem(position))[0]));
								imgv.setImageDrawable((Drawable)(((Object[])getItem(position))[1]));
								return convertView;
							}
						},new DialogInterface.OnClickListener() {
							// The choice calls this method again with the matching command.
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case 0: manageUserPhotos("uploadCamera"); break;
									case 1: manageUserPhotos("uploadAlbum"); break;
								}
							}
						});
						ad.create().show();
					}
					catch(Error err) {}
					catch(Exception err) {}
				}
			}
			// Uri itself is abstract, so a picked image arrives as one of its subclasses and is
			// recognised by class name; its upload starts after 500 ms.
			if(obj.getClass().getName().contains("Uri")) {
				final Object fobj = obj;
				mainView.postDelayed(new Runnable() {
					public void run() {
						uploadUserPhoto(fobj,0);
					}
				},500);
			}
		}
	}

	public void uploadUserPhoto(final Object obj,final int orientation) {
		// Shows a progress dialog that cannot be cancelled and uploads in the background.
		if(obj!=null) {
			final ProgressDialog dialog = new ProgressDialog(AtrafMain.this,android.R.style.Theme_DeviceDefault_Dialog);
			dialog.setTitle(atst.get("general:uploadimg"));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.setIndeterminate(false);
			dialog.show();
			new Handler() {
				public void dispatchMessage(Message msg) {
					((WebView)findViewById(R.id.modalWebViewContent)).reload();
				}
			};
			new AsyncTask<Object,Object,Object>() {
				// 1 is raw camera bytes, 2 is a content Uri.
				final int type = obj.getClass().getName().contains("Uri")?2:1;
				@Override
				protected Object doInBackground(Object...params) {
					int rotateDegrees = 0;
					boolean rotate = false;
					byte[] picData;
					if(type==1) {
						picData = (byte[]) obj;
						// Camera orientation 0 to 44 or 345 to 360 rotates by -90, and 45 to 179
						// by -180; for example 90 gives -180, and 200 gives no rotation.
						if((orientation>=0&&orientation<45)||(orientation>=345&&orientation<=360)) {
							rotate = true;
							rotateDegrees = -90;
						}
						else if(orientation>=45&&orientation<180) {
							rotate = true;
							rotateDegrees = -180;
						}
					}
					else {
						try {
							// For an album image the rotation comes from the MediaStore
							// ORIENTATION column, and a nonzero value is used as the degrees. Any
							// failure while reading closes the dialog and returns null, so nothing is
							// uploaded.
							Cursor cursor = getContentResolver().query((Uri)obj,new String[] {MediaStore.Images.ImageColumns.ORIENTATION},null,null,null);
							cursor.moveToFirst();						
							// A nonzero media orientation, such as 90, is used as the rotation in
							// degrees.
							if(cursor.getInt(0)!=0) {
								rotate = true;
								rotateDegrees = cursor.getInt(0);
							}
							cursor.close();
							InputStream isx = getContentResolver().openInputStream((Uri)obj);
							BufferedInputStream bis = new BufferedInputStream(isx);
							// A provider's stream may come in pieces, so it is read to its end.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buf = new byte[8192];
							for(int n;(n = bis.read(buf))!=-1;) bos.write(buf,0,n);
							picData = bos.toByteArray();
							bis.close();
						} catch(Exception err) {
							uploadingProfilePhoto = false;
							dialog.dismiss();
							return null;
						}
					}
					// Rotated images are first scaled to a third of their size, e.g. 3000×4000 to
					// 1000×1333, then saved as JPEG at quality 100. A failure here keeps the
					// original bytes.
					if(rotate) {
						try {
							BitmapDrawable bmapd = new BitmapDrawable(getResources(),new ByteArrayInputStream(picData));
							float ratio = bmapd.getBitmap().getWidth()/getResources().getDisplayMetrics().heightPixels;
							float factor = 3;
							int w = (int)((float)bmapd.getBitmap().getWidth()/factor);
							int h = (int)((float)bmapd.getBitmap().getHeight()/factor);
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmapd.getBitmap(),w,h,false);
							Matrix m = new Matrix();
							m.setRotate(rotateDegrees);
							Bitmap rbmap = Bitmap.createBitmap(scaledBitmap,0,0,w,h,m,false);
							ByteArrayOutputStream barr = new ByteArrayOutputStream();
							rbmap.compress(Bitmap.CompressFormat.JPEG,100,barr);
							picData = barr.toByteArray();
						} catch(OutOfMemoryError err) {} catch(Exception err) {}
					}
					HttpURLConnection urlConnection = null;
					// A random boundary separates the file part from the two fields holding the
					// member codes.
					String boundaryStr = UUID.randomUUID().toString();
					String urlStr = "https://images.app-site.example/membersNew/addMemberPhotoIphone.aspx";
					String bodyPrefixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; "+"name=\"UploadFile1\"; filename=\"ipupimg.jpg\" \r\nContent-Type: image/png\r\n\r\n",boundaryStr);
					String bodySuffixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n%s\r\n--%s--\r\n\r\n",boundaryStr,mswStr,boundaryStr,mcStr,boundaryStr);
					try {
						int maxVal = dialog.getMax();
						// The total byte count sizes the progress bar.
						int buffSize = bodyPrefixStr.getBytes().length + picData.length + bodySuffixStr.getBytes().length;
						// the image is written in small chunks so the progress bar can follow the upload
						int uploadBytes = 256;
						// For example 1000 bytes gives 3 full chunks (768 bytes) and a 232-byte
						// remainder.
						int uploadRounds = picData.length / uploadBytes;
						int remainderUploadBytes = picData.length % uploadBytes;
						int bytesWritten = 0;
						URL url = new URL(urlStr);
						urlConnection = (HttpURLConnection)url.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=\"" + boundaryStr + "\"");
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						// Chunked streaming sends the body without knowing its length in advance.
						urlConnection.setChunkedStreamingMode(0);
						BufferedOutputStream osw = new BufferedOutputStream(urlConnection.getOutputStream());
						osw.write(bodyPrefixStr.getBytes());
						bytesWritten+=bodyPrefixStr.getBytes().length;
						// Progress = written / total × max; 1000 of 10000 with a max of 100 gives
						// 10.
						dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						for(int i=0;i<uploadRounds;i++) {
							osw.write(picData,i*uploadBytes,uploadBytes);
							bytesWritten+=uploadBytes;
							dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						}
						if(remainderUploadBytes!=0) {
							osw.write(picData,uploadRounds*uploadBytes,remainderUploadBytes);
							bytesWritten+=remainderUploadBytes;
							dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						}
						osw.write(bodySuffixStr.getBytes());
						bytesWritten+=bodySuffixStr.getBytes().length;
						dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						osw.flush();
						osw.close();
						// An error status (the server refused the photo) ends in the catch below, as a
						// failed connection does.
						if(urlConnection.getResponseCode()!=HttpURLConnection.HTTP_OK) throw new Exception("upload refused");
						urlConnection.disconnect();					
						uploadingProfilePhoto = false;
						dialog.dismiss();
						// After success the photos page reloads and the stored photo count goes up
						// by one.
						mainView.postDelayed(new Runnable() {
							public void run() {
								try {
									((WebView)findViewById(R.id.modalWebViewContent)).reload();
								}
								catch(Exception err) {}
							}
						},500);
						String newCounterPics = String.format("%d",Integer.parseInt((String)personalData.getData(0,"counterPics"))+1);
						personalData.setData(0,"counterPics",newCounterPics);
					} catch(Exception err) {
						// A failed or refused upload ends the upload mode and closes the dialog.
						uploadingProfilePhoto = false;
						dialog.dismiss();
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void missingPhotoAlert(final View view) {
		// The automatic check runs once; an explicit call with a view always runs.
		if(checkMissingPhoto==false&&view==null) return;
		// A background thread checks every second until the profile has loaded, then calls this
		// again on the UI thread.
		if(personalData==null) {
			final Handler retryHandler = new Handler() {
				public void dispatchMessage(Message msg) {
					missingPhotoAlert(view);
				}
			};
			// wait in the background until the personal data is loaded, then retry on the main thread
			new Thread() {
				public void run() {
					synchronized(this) {
						while(personalData==null) {
							try {
								wait(1000);
							} catch(InterruptedException e) {
								e.printStackTrace();
							}
						}
						retryHandler.sendEmptyMessageDelayed(0,1000);
					}
				}
			}.start();
			return;
		}
		try {
			// Members with at least one photo get no alert; an unreadable count falls through to
			// the alert.
			if(Integer.parseInt((String)personalData.getData(0,"counterPics"))>0) return;
		}
		catch(Exception err) {}
		checkMissingPhoto = false;	
		AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
		// The alert's button opens the photos page and the choice dialog.
		topBarAlert.addItem(null,atst.get("general:upload"),atst.get("general:uploadimgreq"),Color.rgb(0x3d,0x65,0x87),new Runnable() {
			public void run() {
				openProfilePhotos(null);
				manageUserPhotos("selectionDialog");
			}
		});
	}
	
	public static void setBackButtonImage(Context context,Object obj) {
		// Drawn once and cached in the static field.
		if(backImgDrawable==null) {
			float dens = context.getResources().getDisplayMetrics().density;
			float wh = 38*dens;
			float winset = 15*dens;
			float hinset = 9*dens;
			float strokeWidth = 3*dens;
			float rightOffset = 0*dens;
			backImgDrawable = new BitmapDrawable(context.getResources(),Bitmap.createBitmap((int)wh,(int)wh,Bitmap.Config.ARGB_8888));
			Canvas canvas = new Canvas(backImgDrawable.getBitmap());
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// Two lines form a chevron: at density 2 (76 px square) they run from (46,18) to
			// (30,38) and from (30,38) to (46,58).
			float arrayBACK[] = {
				wh-winset-rightOffset,hinset,winset-rightOffset,wh/2,
				winset-rightOffset,wh/2,wh-winset-rightOffset,wh-hinset
			};
			canvas.drawLines(arrayBACK,paint);
		}
		// Applied only when the class is exactly ImageButton or ImageView.
		if(obj.getClass()==ImageButton.class) ((ImageButton)obj).setImageDrawable(backImgDrawable);
		else if(obj.getClass()==ImageView.class) ((ImageView)obj).setImageDrawable(backImgDrawable);
	}
	
	public static boolean isProfChatLoop(Context context) {
		boolean result = false;
		ViewGroup parentView = (ViewGroup)((AtrafMain)context).mainView.getParent();
		// True when the top two views are a chat view and a modal web view, in either order.
		if(parentView.getChildCount()>=2) {
			View topScreen = parentView.getChildAt(parentView.getChildCount()-1);
			View prevScreen = parentView.getChildAt(parentView.getChildCount()-2);
			if((topScreen.getId()==R.id.chatmsgview&&prevScreen.getId()==R.id.modalwebview)||(topScreen.getId()==R.id.modalwebview&&prevScreen.getId()==R.id.chatmsgview)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns true only when already granted; otherwise it asks and returns false, and the answer
	 * arrives in onRequestPermissionsResult.
	 */
	public boolean checkMediaRecordPermission() {
		try {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				requestPermissions(new String[]{
						Manifest.permission.RECORD_AUDIO},
						ATRAF_MEDIA_REC_PERMISSION);
			}
		} catch(Error err) {
			Log.d("MSG", "err " + err.toString());
		} catch (Exception ex) {
			Log.d("MSG", "ex " + ex.toString());
		}
		return false;
	}

	/**
	 * Before Android 6 permission is granted at install. From a chat view the chat request code is
	 * used, otherwise the profile photo code.
	 */
	public boolean checkCameraPermission(Object src) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
			else {
				int reqCode = src.getClass()==AtrafChatView.class?ATRAF_CAMERA_PERMISSIONS_CV:ATRAF_CAMERA_PERMISSIONS_MP;
				if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) return true;
				else {
					requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},reqCode);
				}
			}
		} catch(Error err) {} catch(Exception err) {}
		return false;
	}

    /**
     * Adds and removes modal views with a short zoom and fade around the screen centre; it runs on
     * the UI thread.
     */
    class AtrafAnimationHandler extends Handler implements Animation.AnimationListener{
        // animation classes
        AnimationSet addViewAnimSet = null;
        AnimationSet closeViewAnimSet = null;

        public AtrafAnimationHandler(){
            // views zoom and fade around the screen center
            float px = getWindowManager().getDefaultDisplay().getWidth()/ 2f;
            float py = getWindowManager().getDefaultDisplay().getHeight() / 2f;

            // Opening scales from 0.7 to 1 and fades in from half opacity over 100 ms.
            addViewAnimSet = new AnimationSet(true);
            addViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation fadeInAnim = new AlphaAnimation(0.5f, 1.0f);
            ScaleAnimation zoomInAnim = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, px, py);

            addViewAnimSet.setDuration(100);
            addViewAnimSet.addAnimation(fadeInAnim);
            addViewAnimSet.addAnimation(zoomInAnim);

            closeViewAnimSet = new AnimationSet(true);
            closeViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
            ScaleAnimation zoomOutAnim = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, px, py);

            closeViewAnimSet.setDuration(100);
            closeViewAnimSet.addAnimation(fadeOutAnim);
            closeViewAnimSet.addAnimation(zoomOutAnim);

            closeViewAnimSet.setAnimationListener(this);
        }

        /**
         * Photo swipe views are added at once, without animation.
         */
        public void addViewAnimation(View view, ViewGroup.LayoutParams params){
            // photo swipe views are added without animation
            if (view.getTag() != null && ((String)view.getTag()).compareTo("photoSwipeView") == 0) {
                AtrafMain.super.addContentView(view, params);
                return;
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = new Object[]{view, params};
            sendMessage(msg);
        }

        /**
         * The top view closes with the zoom-out animation, and onAnimationEnd removes it.
         */
        public void closeViewAnimation(){
            ViewGroup vp = (ViewGroup) mainView.getParent();
            View view = vp.getChildAt(vp.getChildCount() - 1);
            // photo swipe views are removed without animation
            if (view.getTag() != null && ((String)view.getTag()).compareTo("photoSwipeView") == 0) {
                vp.removeViewAt(vp.getChildCount() - 1);
                return;
            }
            Message msg = new Message();
            msg.what = 0;
            sendMessage(msg);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base addContentView is called directly, so the override's alpha 0 step is
            // skipped for animated views.
            if (msg.what == 1) {
                View view = (View)((Object[])msg.obj)[0];
                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)((Object[])msg.obj)[1];
                addViewAnimSet.cancel();
                addViewAnimSet.reset();
                view.startAnimation(addViewAnimSet);
                AtrafMain.super.addContentView(view, params);
            } else if (msg.what == 0) {
                // Animation is reset before each use, so a set that is still running restarts
                // cleanly.
                ViewGroup vp = (ViewGroup) mainView.getParent();
                closeViewAnimSet.cancel();
                closeViewAnimSet.reset();
                vp.getChildAt(vp.getChildCount() - 1).startAnimation(closeViewAnimSet);
            } else if(msg.what == 40){
                // Message 40 turns off the top view's drawing cache and hides the loader.
                ViewGroup vp = (ViewGroup) mainView.getParent();
                vp.getChildAt(vp.getChildCount() - 1).setDrawingCacheEnabled(false);
                showLoadingIndicator(false);
            }
        }

        /**
         * Removes whatever is on top when the close animation ends.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            ViewGroup vp = (ViewGroup) mainView.getParent();
            vp.removeViewAt(vp.getChildCount()-1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    public static void playSound(Context context, String cmd){
        // Substring checks are case-sensitive, so "unLoadSounds" (capital L) does not match
        // "loadSounds".
        if(cmd.contains("loadSounds")){
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .build();
            // Each raw id in the map is replaced by its loaded sound id.
            for (String key : soundsMap.keySet()){
                int soundID = soundPool.load(context, soundsMap.get(key), 1);
                soundsMap.put(key, soundID);
            }
        }
        else if(cmd.contains("unLoadSounds")){
            // Unloads each sound, then releases the pool.
            for (String key : soundsMap.keySet()){
                soundPool.unload(soundsMap.get(key));
            }
            soundPool.release();
        }
        else{
            // Any other command names a sound to play, and only while sound alerts are on.
            if(soundAlertFlag == false)return;
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            boolean musicActive = am.isMusicActive();
            // When no music is playing, the audio mode is set back to normal before playing.
            if(!musicActive){
                am.setMode(AudioManager.MODE_NORMAL);
            }
            // Full volume on both channels, played once at normal rate.
            soundPool.play(soundsMap.get(cmd),1,1,0,0,1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static Drawable rcButton(final View v, int color, int marginW, int marginH){
        BitmapDrawable background = null;
        try {
            // Margins are given in dp and converted to pixels.
            marginW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginW,
                    v.getResources().getDisplayMetrics());
            marginH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginH,
                    v.getResources().getDisplayMetrics());
            int w = v.getWidth() - (marginW*2);
            int h = v.getHeight() - (marginH*2);
            int radius = -1;
            // A radius can be stored as a tag keyed by the view's own id; otherwise the inner
            // height is used, giving round ends. A 200×40 view without margins gets radius 40.
            if(v.getId() != View.NO_ID && v.getTag(v.getId()) != null){
                radius = (Integer)v.getTag(v.getId());
            }

            background = new BitmapDrawable(v.getContext().getResources(),Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
            background.setBounds(0, 0, v.getWidth(), v.getHeight());

            Canvas c = new Canvas(background.getBitmap());

            //background
            Paint p = new Paint();
            p.setColor(color);
            // The view must already have a size; otherwise the bitmap cannot be created, and null
            // is returned.
            c.drawRoundRect(new RectF(marginW + 0, marginH + 0, marginW + w, marginH + h), radius > -1 ? radius : h, radius > -1 ? radius : h, p);

        } catch (Exception e) {
            background = null;
        }
        return background;
    }

    public static String decodeHtmltoUTF8(String str){
        // Converts numeric references such as "&#233;" (with or without the semicolon) to
        // characters and returns other text unchanged.
        if(str == null){
            return str;
        }
        String emoString = new String(str);
        String modString = new String(str);
        // Splitting on the references and blanking the other pieces leaves only the reference
        // text.
        String[] arr = str.split("&#[0-9]+;?");
        for(String res : arr){
            if (res.trim().length() > 0) {
                emoString = emoString.replace(res, " ");
            }
        }
        // Nothing left means there are no references, so the input is returned.
        if(emoString.trim().length() == 0){
            return str;
        }
        emoString = emoString.replace("&", " ");
        emoString = emoString.replace("#", " ");
        emoString = emoString.replace(";", " ");
        emoString = emoString.trim();
        // The symbols are removed and the text split on spaces, which leaves decimal codes such as
        // "233".
        arr = emoString.split(" ");
        for(String res : arr){
            if(res.trim().length() > 0){
                boolean isNumberFormatException = false;
                int htmlCode = 0;
                try {
                    htmlCode = Integer.valueOf(res.trim());
                }catch (NumberFormatException e){
                    isNumberFormatException = true;
                }
                if(!isNumberFormatException){
                    // The UTF-8 length depends on the code range; codes above 0x1FFFFF get no
                    // bytes and are replaced by an empty string.
                    int numBytes = 0;
                    if(htmlCode >= 0x000000 && htmlCode <= 0x00007f){
                        numBytes = 1;                                               //'0000 0000'-'0000 007F'
                    }else
                    if(htmlCode >= 0x000080 && htmlCode <= 0x0007ff){
                        numBytes = 2;                                               //'0000 0080'-'0000 07FF'
                    }else
                    if(htmlCode >= 0x000800 && htmlCode <= 0x00ffff){
                        numBytes = 3;                                               //'0000 0800'-'0000 FFFF'
                    }else
                    if(htmlCode >= 0x010000 && htmlCode <= 0x1fffff){
                        numBytes = 4;                                               //  '0001 0000'-'001F FFFF'
                    }
                    byte[] utf8Arr = new byte[numBytes];
                    if(numBytes == 1){
                        utf8Arr[0] = (byte)((htmlCode&0x7f));
                    }else if(numBytes == 2){
                        // For example, 233 gives the bytes C3 A9.
                        utf8Arr[0] = (byte)((htmlCode>>6)&0x1f|0xc0);
                        utf8Arr[1] = (byte)((htmlCode&0x3f)|0x80);
                    }else if(numBytes == 3){
                        utf8Arr[0] = (byte)((htmlCode>>12)&0xf|0xe0);
                        utf8Arr[1] = (byte)((htmlCode>>6)&0x3f|0x80);
                        utf8Arr[2] = (byte)((htmlCode&0x3f)|0x80);
                    }else if(numBytes == 4){
                        utf8Arr[0] = (byte)((htmlCode>>18&7)|0xf0);
                        utf8Arr[1] = (byte)((htmlCode>>12&0x3f)|0x80);
                        utf8Arr[2] = (byte)((htmlCode>>6&0x3f)|0x80);
                        utf8Arr[3] = (byte)((htmlCode&0x3f)|0x80);
                    }
                    try {
                        String convStr = new String(utf8Arr,"UTF-8");

                        // Exact "&#233;" is replaced first; then "&#233" not followed by a digit,
                        // so "&#2330" is left alone.
                        modString = modString.replace("&#"+res+";", convStr);
                        modString = modString.replaceAll(Pattern.quote("&#"+res) + "(?![0-9])", Matcher.quoteReplacement(convStr));

                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }
        return modString;
    }

    /**
     * The list-view interface is implemented here mainly for doneParsing; the screen-parameter
     * members do nothing.
     */
    @Override
    public void setParams(HashMap<String, Object> aParams) {

    }

    @Override
    public HashMap<String, Object> getScreenParams() {
        return null;
    }

    @Override
    public void addFooterView(View footerView) {

    }

    /**
     * Clears itself when a put finds more than 400 keys, so it holds at most 401 entries.
     */
    public class MyHashMap extends HashMap<String, Drawable>{
        public MyHashMap(){
            super();
        }
        public MyHashMap(int size){
            super(size);
        }

        public MyHashMap(int size, float loadFactor){
            super(size, loadFactor);
        }

        @Override
        public Drawable put(String key, Drawable value) {
            if(keySet().size() > 400){
                super.clear();
            }
            return super.put(key, value);
        }
    }

    //handling new messages
    public class NewMessageReceiver extends BroadcastReceiver {
        /**
         * Open chat views, with the last one registered on top.
         */
        private ArrayList<AtrafChatView> activeChatViews = new ArrayList<>();

        public ArrayList<AtrafChatView> getActiveChatViews(){
            return activeChatViews;
        }

        public void registerActiveChatView(AtrafChatView chatView){
            activeChatViews.add(chatView);
        }

        public void unregisterActiveChatView(AtrafChatView chatView){
            activeChatViews.remove(chatView);
        }

        /**
         * A picked photo goes to the top chat view; this needs at least one open chat view.
         */
        public void pickedPhoto(Uri photoUri){
            activeChatViews.get(activeChatViews.size()-1).onManagerDone(photoUri, 0);
        }

        /**
         * A new message refreshes the count, plays the sound, and reloads each open chat with the
         * broadcast title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // update all active chats
            CheckMessages(0);
            playSound(AtrafMain.this, "newMsg");
            for (int i = 0; i < activeChatViews.size(); i++) {
                activeChatViews.get(i).LoadChatView((String) intent.getCharSequenceExtra("title"));
            }
        }

        public AtrafChatView getTopActiveChatView(){
            return activeChatViews.get(activeChatViews.size()-1);
        }

        /**
         * Each chat view's polling timer is cancelled while the activity is paused.
         */
        public void pause(){
            for (int i = 0; i < activeChatViews.size(); i++) {
                activeChatViews.get(i).checkNewMessageTimer_cancel();
            }
        }

        public void resume(){
            for (int i = 0; i < activeChatViews.size(); i++) {
                activeChatViews.get(i).checkNewMessageTimer_schedule();
            }
        }

    }

    /**
     * The page is stored under the screen id that is current when parsing finishes.
     */
    @Override
    public void doneParsing(PageLoader aPageLoader) {
        //put data in cache
        Integer sId = selectedScreenId;
        dataCache.put(sId, aPageLoader);
    }

    /**
     * Stores a page under an explicit key.
     */
    public void doneParsing(Integer key, PageLoader aPageLoader) {
        //put data in cache
        dataCache.put(key, aPageLoader);
    }

    //////////////////////////////////////ATRAF AR360
    public void openAtrafAR360(View view) {
        // Only flag values -1 and 0 show anything.
        if (show360Flag != -1 && show360Flag != 0) {
            return;
        }
        try {
            View topView = (View)getTopViewObject();
            // Only one 360 splash is allowed in the stack.
            if(topView != null && topView.getClass() == FrameLayout.class && topView.getTag() != null && (topView.getTag().getClass() == String.class || topView.getTag().getClass() == CharSequence.class) && ((String)topView.getTag()).compareTo("AR360Splash") == 0){
                return; //don't allow more than one of these in the view stack
            }
            boolean isEng = currentLanguage.compareTo("EN") == 0;

            FrameLayout fl = new FrameLayout(this);
            fl.setTag("AR360Splash");
            fl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fl.setClickable(true);
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(fl.getLayoutParams());
            iv.setClickable(true);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // -1 shows the coming-soon image and 0 the info image, each in Hebrew or English.
            iv.setImageResource(show360Flag == -1 ? (!isEng ? R.drawable.soon360 : R.drawable.soon360_en) : (!isEng ? R.drawable.info360 : R.drawable.info360_en));
            fl.addView(iv);
            // For 0 a confirm button is added, 70 dp above the bottom in Hebrew and 55 dp in
            // English.
            if (show360Flag == 0) {
                ImageView bttn = new ImageView(this);
                bttn.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, getResources().getDisplayMetrics())));
                bttn.setClickable(true);
                bttn.setImageResource((!isEng ? R.drawable.confirmb360: R.drawable.confirmb360_en));
                bttn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ((FrameLayout.LayoutParams)bttn.getLayoutParams()).gravity = Gravity.BOTTOM;
                ((FrameLayout.LayoutParams)bttn.getLayoutParams()).bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, !isEng ? 70f : 55f, getResources().getDisplayMetrics());
                // Confirming sets the flag to 1, closes the splash and calls this method again,
                // which returns at the first check.
                bttn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show360Flag = 1;
                        closeModalView(null);
                        openAtrafAR360(null);
                    }
                });
                fl.addView(bttn);
            }
            addContentView(fl, fl.getLayoutParams());
        } catch (Exception e) {
        }
    }

    /////////////////////////////////////////OPEN ATRAF DEEP LINK
    public void checkAtrafDeepLink(Intent newIntent){
        // Uses the new intent, or the launch intent when none is given.
        final Intent intent = newIntent != null ? newIntent : getIntent();
        if(intent == null){
            return;
        }
        final Uri data = intent.getData();
        // Only links to the fixed host with a path longer than "/" are handled.
        if(data != null && "my.link.example".equals(data.getHost()) && data.getEncodedPath() != null && data.getEncodedPath().length() > 1)
        {
            // accessing from deep link

            if(newIntent == null){
                //clear intent data (only when taken from getIntent)
                setIntent(null);
            }
            // The path after "/" is the member code; it is decoded and then encoded again for the
            // profile URL.
            String memberCode = data.getEncodedPath().substring(1).trim();
            final String profileUrl = "http://api.service.example/members/memberDetails.aspx?membercode="+Uri.encode(Uri.decode(memberCode));
            // Launch links open at once; links from onNewIntent open after one second.
            int delay = newIntent == null?0:1000;
            mainView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AtrafModalView viewToOpen = AtrafModalView.createMemberProfileView(AtrafMain.this, null, profileUrl, "member_profile");
                        viewToOpen.showModal();
                    } catch (Error e) {
                    } catch (Exception e){
                    }
                }
            },delay);
        }
    }
    ////////////////////////////////////////////////

    public void openProfileInfo(int screenId){
        // The profile info id selects the profile edit page and title; any other id selects the
        // account page.
        String url = screenId == R.drawable.profinfo ? atst.get("profile:urleditprof"): atst.get("profile:urleditacct");
        String[] txt = new String[]{
                screenId == R.drawable.profinfo ? "Profile Details":"Account Settings",
                screenId == R.drawable.profinfo ? "עדכון פרופיל אישי" : "עדכון פרטי חשבון"
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final AtrafModalView newWebView = new AtrafModalView(this, inflater.inflate(R.layout.modalwebview, null));
        ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
        ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!checkNetworkConnection(true)) {
                    view.goBack();
                }
            }
        });
        newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN") == 0 ? txt[0] : txt[1]), null);
        ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
        if (checkNetworkConnection(true)) {
            ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(url, mswStr, mcStr));
            newWebView.showModal();
        }
    }

    /////////////////////////////////////////////////////////////Suspend Profile
    public void suspendUserProfile(int action){
        // Action 0 asks for confirmation; yes calls this method with action 1.
        if(action == 0){
            AlertDialog.Builder suspendProfileAlert = new AlertDialog.Builder(this);
            suspendProfileAlert.setMessage(atst.get("profile:profdeactalert1"));
            AlertDialog spDialog = suspendProfileAlert.create();
            spDialog.setButton(atst.get("general:yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    suspendUserProfile(1);
                    return;
                }
            });
            spDialog.setButton2(atst.get("general:no"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            spDialog.show();
        }
        else if(action == 1){
            // Action 1 sends the cancel request; a reply of "OK" signs out through logout(2).
            HashMap<String, Object> postDict = new HashMap<>();
            postDict.put("target_url", String.format("https://api.service.example/main/cancelProfile.aspx?a=%s&b=%s&uid=UIDREQUEST",mswStr,mcStr));
            postDict.put("cancelType","cancel");
            PageLoader pgLoader= new PageLoader("suspendProfileRequest");
            pgLoader.new asyncLoader(){
                @Override
                protected void onPostExecute(String respString) {
                    try{
                        if(respString.trim().compareTo("OK")==0){
                            logout(2);
                        }
                    }
                    catch(Exception e){

                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postDict);
        }
    }
    ///////////////////////////////////////////////////

    public static void logExceptionStack(Exception e){

    }

    public interface MyProviderListener{
        void OnProviderEnabled(String provider);
        void OnProviderDisabled(String provider);
    }

}
