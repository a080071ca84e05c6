package com.ixranix.android.atraf;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity
		implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 {

	public static boolean noLayoutTransitionClass;
	public static boolean isForeground = false;
	public static String actionRequest;

	public static String atrafDataFile = "atrafdt";

	public ViewGroup optionsMenu;

	public ViewGroup mainView;

	public String currentLanguage;

	public LruCache<String, Bitmap> imageCache;
	public HashMap<Integer, PageLoader> dataCache;

	public int freeMemoryProcess = 0;

	public GoogleApiClient mGoogleApiClient;

	private FirebaseAnalytics mFirebaseAnalytics;

	public String gphoneTalken;
	public String mswStr;
	public String mcStr;

	NewMessageReceiver msgReceiver;
	Handler thisHandler;

	public boolean uploadingProfilePhoto = false;

	public String forgotPswdURL;

	/**
	 * Waits for a network connection and then asks the handler to log in.
	 */
	class LoginTimer {
		public Timer loginTimer;

		public LoginTimer() {
			if (AtrafMain.this.checkNetworkConnection(true)) {
				AtrafMain.this.thisHandler.sendEmptyMessage(5);
			} else {
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// This runs on the timer thread, so the login is handed to the handler as
						// a message. Polling repeats every second until a network appears, then
						// the handler gets message 5 two seconds later.
						if (!AtrafMain.this.checkNetworkConnection(false)) {
							AtrafMain.this.thisHandler.sendEmptyMessage(7);
						} else {
							LoginTimer.this.loginTimer.cancel();
							AtrafMain.this.thisHandler.sendEmptyMessageDelayed(5, 2000);
						}
					}
				}, 0, 1000);
			}
		}
	}

	/**
	 * Requests a profile boost and disables the boost menu item for three minutes on success.
	 */
	private void performBoost() {
		String boostURL = "https://iphone.app.example/aspScripts/rightBoostAjax.aspx?a=%s&b=%s&language=%s&UID=UIDREQUEST";

		HashMap<String, String> dict = new HashMap<>();
		// Null credentials or language are formatted as the text "null" in the query.
		dict.put("target_url", String.format(boostURL, mswStr, mcStr, currentLanguage));
		dict.put("method", "get");
		dict.put("start_element", "entry");

		// Any message to this handler re-enables the boost item. It clears the grey background and
		// removes the cover view.
		final Handler boostEnable = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if (mDrawerList != null && mDrawerLayout != null) {
					ViewGroup boostCell = (ViewGroup) mDrawerList.findViewById(R.drawable.boost2);
					if (boostCell != null) {
						boostCell.setBackgroundColor(0);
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

					if (sMsg != null && sMsg.length() > 0) {
						// The check stops a second success from stacking another cover or
						// restarting the timer.
						if (((ViewGroup) mDrawerList.findViewById(R.drawable.boost2))
								.findViewWithTag("disabledItem") == null) {
							mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("boost")
									.build());
							alert(sMsg);

							// cover the menu item so it can't be tapped again
							View v = new View(AtrafMain.this);
							v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
							v.setTag("disabledItem");
							((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).addView(v);
							((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).setBackgroundColor(0xFF222222);

							// 180000 ms = three minutes before the boost item becomes usable
							// again.
							boostEnable.sendEmptyMessageDelayed(0, 180000);
						}
					} else if (fMsg != null && fMsg.length() > 0) {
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
		// Chat views are detached in their own try, so a failure there still lets the receiver and
		// caches be cleaned up.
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
			LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);

			PageLoader.clearCookies();
			PageLoader.currentActivity = null;

			playSound(this, "unLoadSounds");

			if (dataCache != null) {
				dataCache.clear();
			}

			if (imageCache != null) {
				// Locks the same object as onLowMemory, so eviction and trimming never run at
				// once.
				synchronized (imageCache) {
					imageCache.evictAll();
				}
			}
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}

			LocationManager locationManager = this.locationManager;
		} catch (Error err) {
			Log.d("MSG", "mark301: " + err.toString());
		} catch (Exception e) {
			Log.d("MSG", "mark300: " + e.toString());
		}
		// Reached even when cleanup throws, because both Error and Exception are caught above.
		super.onDestroy();
	}

	/**
	 * Builds a spinning loader animation of 12 spokes, one frame per spoke position.
	 */
	public static AnimationDrawable createLoadingIndicatorDrawable(Context context, double indRadius) {
		float scale = context.getResources().getDisplayMetrics().density;
		double radius = indRadius * scale;
		double angle = 0;

		// The bitmap is twice the scaled radius: indRadius 10 at density 2 gives a radius of 20 px
		// and a 40 x 40 frame.
		float loaderWidth = (float) radius * 2;
		float cp = loaderWidth / 2;

		AnimationDrawable ad = new AnimationDrawable();
		ad.setOneShot(false);

		Paint paint = new Paint();
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2 * scale);

		for (int d = 0; d < 12; d++) {
			BitmapDrawable bmp = new BitmapDrawable(context.getResources(),
					Bitmap.createBitmap((int) loaderWidth, (int) loaderWidth, Bitmap.Config.ARGB_8888));

			Canvas c = new Canvas(bmp.getBitmap());

			for (int i = 0; i < 12; i++) {
				// the four spokes following the current position fade in, wrapping around
				if (((i >= d) && (i < d + 4)) || ((d > 8) && (i <= d + 3 - 12))) {
					int indx = i - d;
					if ((d > 8) && (i <= d + 3 - 12)) {
						indx = 12 - d + i;
					}

					paint.setColor(Color.argb(33 * indx, 255, 255, 255));
				} else {
					paint.setColor(Color.argb(125, 255, 255, 255));
				}

				float stopX = (float) (Math.sin(angle) * radius);
				float stopY = (float) (-Math.cos(angle) * radius);

				// Each spoke runs from half the radius out to the full radius, leaving the centre
				// empty.
				c.drawLine(stopX / 2 + cp, stopY / 2 + cp, cp + stopX, cp + stopY, paint);

				// One twelfth of a turn (30 degrees), so twelve spokes close the circle in each
				// frame.
				angle += 0.5235987901687622;
			}

			paint.setColor(Color.argb(0, 255, 255, 255));
			c.drawCircle(cp, cp, (float) (radius / 2), paint);

			// Twelve frames of 84 ms give roughly one full rotation per second.
			ad.addFrame(bmp, 84);
		}

		return ad;
	}

	public static void showSegmentLoadingIndicator(View parent, boolean show) {
		ViewGroup container = (ViewGroup) parent.findViewById(R.id.segmentloadingindicator);

		if (container != null) {
			AnimationDrawable loadIndicator = (AnimationDrawable) ((ImageView) container.getChildAt(0)).getDrawable();

			// The indicator is built lazily on first use with a 10 dp radius. Child 0 must be an
			// ImageView holding an AnimationDrawable or nothing.
			if (loadIndicator == null) {
				loadIndicator = createLoadingIndicatorDrawable(parent.getContext(), 10);
				((ImageView) container.getChildAt(0)).setImageDrawable(loadIndicator);
			}

			if (show) {
				container.setVisibility(View.VISIBLE);
				loadIndicator.start();
			} else {
				// The animation is stopped before the container is hidden, so it does not keep
				// running while gone.
				loadIndicator.stop();
				container.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Only RUNNING_CRITICAL and RUNNING_LOW trim the cache. Every other trim level is ignored.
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
			if (imageCache == null) {
				Runtime.getRuntime().gc();
			} else {
				long free = Runtime.getRuntime().freeMemory() / 1024;

				switch (freeMemoryProcess) {
				default:
					synchronized (imageCache) {
						// Drops the cache to 90% of its current size, as measured by the cache,
						// e.g. 1000 becomes 900.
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
			if (msgReceiver != null) {
				msgReceiver.pause();
			}
		} catch (Exception e) {
		}

		super.onPause();
		isForeground = false;
	}

	public LocationManager locationManager;

	private int locationCounter;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			if (data != null) {
				final AtrafPhotoManager photoManager = AtrafPhotoManager.showImagePreview(this, data.getData());

				final Intent fdata = data;

				// The zero delay defers adding the preview view until this callback has returned.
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

		// Any result other than a photo pick resets the flag. The photo path returns early so the
		// listener can still read it when the preview finishes.
		uploadingProfilePhoto = false;
	}

	public void onConnectionFailed(ConnectionResult arg0) {

	}

	public boolean volumeKeysOverride = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Volume keys are always consumed here. They drive the music stream when
			// volumeKeysOverride is set and the ring stream otherwise.
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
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

	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;

	private Tracker mTracker;

	@Override
	public void onResume() {
		super.onResume();

		isForeground = true;

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted with id 0 once the app is visible.
		notificationManager.cancel(0);

		try {
			if (mainView != null && mainView.getParent() != null) {
				getTopViewObject();

				ViewGroup vp = (ViewGroup) mainView.getParent();

				// reload the top modal web view if it asked to be refreshed when shown again
				if (vp.getChildCount() > 1 && vp.getChildAt(vp.getChildCount() - 1).getTag() != null
						&& ((String) vp.getChildAt(vp.getChildCount() - 1).getTag())
								.compareTo("shouldReloadOnAppear=true") == 0) {
					WebView webView = (WebView) vp.getChildAt(vp.getChildCount() - 1)
							.findViewById(R.id.modalWebViewContent);
					if (webView != null && checkNetworkConnection(true)) {
						webView.reload();
					}
				}

				View msgScreen;
				// When the messages screen is the only content, messages are checked at once.
				// Otherwise the check waits one second.
				if (vp.getChildCount() == 1
						&& (msgScreen = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0))
								.getClass() == AtrafListView2.class
						&& ((AtrafListView2) msgScreen).getParams_2() != null
						&& ((AtrafListView2) msgScreen).getParams_2().get("screenName") != null
						&& ((String) ((AtrafListView2) msgScreen).getParams_2().get("screenName"))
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

			if (actionRequest == "finishedRegistration") {
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, null);

				SharedPreferences sp = getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);

				mswStr = sp.getString("mswStr", "");
				mcStr = sp.getString("mcStr", "");

				showLoadingIndicator(true);

				new LoginTimer();
			}

			if (AtrafWebView.type != null) {
				if ((AtrafWebView.type.compareTo("reg") == 0) || (AtrafWebView.type.compareTo("forgot") == 0)) {
					Intent launchWebView = new Intent(this, AtrafWebView.class);
					this.startActivity(launchWebView);
				}
			}

			// Coordinates are only requested once locationCounter is positive and the main layout
			// is present.
			if ((actionRequest == "" || getIntent() != null) && locationCounter > 0 && mainView != null
					&& findViewById(R.id.mainLayout) != null)
				GetLatLon();

			if (actionRequest != null) {
				if (actionRequest.compareTo("profilePhotos") == 0) {
					setLeftSliderMenu(true);
				}
			}

			msgReceiver.resume();

			ViewGroup mainView = this.mainView;
		} catch (Error | Exception e) {
		}

		// Runs even when the block above throws, so each action request is handled at most once.
		actionRequest = "";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void getPushToken(final int loginOption) {
		gphoneTalken = FirebaseInstanceId.getInstance().getToken();
		login(loginOption);
	}

	private int runMode;

	public void getPushToken_GCM(final int loginOption) {

		// In run mode 0 a fixed token is used and login happens immediately, without GCM.
		if (this.runMode == 0) {
			this.gphoneTalken = "1234567890";
			login(loginOption);
		} else {
			GCMRegistrar.checkDevice(this.getApplicationContext());
			GCMRegistrar.checkManifest(this.getApplicationContext());

			boolean registered = false;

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

			// The flag keeps login from running twice when an existing token was already used.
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

			if (regId.equals("")) {
				GCMRegistrar.register(this.getApplicationContext(), "YOUR_GCM_SENDER_ID");
				// Null means registration was just started or an exception occurred; the id
				// arrives later.
				regId = null;
			}
		} catch (Exception ef) {
		}

		return regId;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		checkAtrafDeepLink(intent);

		Bundle extras = intent.getExtras();

		if ((extras != null) && extras.getBoolean("pushMessage")) {
			mainView.postDelayed(new Runnable() {
				public void run() {
					displayScreen(R.drawable.messages);
					closeAllModalViews();
				}
			}, 1000);
		} else if ("newJoinedMember".equals(intent.getAction())) {
			setIntent(intent);
		} else {
			super.onNewIntent(intent);
		}
	}

	public void showLoadingIndicatorBlack(boolean show) {
		// The black background is applied after the shared call, because hiding resets it to the
		// plain loader.
		showLoadingIndicator(show);

		if (show) {
			View pbar = findViewById(R.id.MyProgressBar);
			pbar.setBackground(getResources().getDrawable(R.drawable.thinloaderblack));
		}
	}

	public RotateAnimation loaderAnimation;

	public void showLoadingIndicator(boolean show) {

		try {
			int ishow = View.GONE;
			if (show)
				ishow = View.VISIBLE;

			// The older progress bar is always hidden, whichever loader is shown.
			findViewById(R.id.progressBar1).setVisibility(View.GONE);

			View pbar = findViewById(R.id.MyProgressBar);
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
		// Wi-Fi counts while still connecting. The other three network types must be fully
		// connected, and a type the device lacks counts as false.
		boolean isWifiConn = (networkInfo == null) ? false : networkInfo.isConnectedOrConnecting();

		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = (networkInfo == null) ? false : networkInfo.isConnected();

		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
		boolean isBluetoothConn = (networkInfo == null) ? false : networkInfo.isConnected();

		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		boolean isEtheremtConn = (networkInfo == null) ? false : networkInfo.isConnected();

		return isWifiConn || isMobileConn || isBluetoothConn || isEtheremtConn;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {

		if (!noLayoutTransitionClass) {
			// With transitions enabled the view is added fully transparent and stays invisible
			// until its alpha is raised.
			view.setAlpha(0.0f);
		}

		// The keyboard is hidden after attaching, because the view has no window token until then.
		super.addContentView(view, params);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void addContentView_original(View view, ViewGroup.LayoutParams params) {
		super.addContentView(view, params);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		if (view != optionsMenu) {
			ViewGroup vp = (ViewGroup) mainView.getParent();
			// Hides the view directly under the newly added one, except when the options menu is
			// the one added.
			vp.getChildAt(vp.getChildCount() - 2).setVisibility(View.INVISIBLE);
		}
	}

	public void forgotPassword(View v) {
		try {
			Intent launchWebView = new Intent(this, AtrafWebView.class);
			AtrafWebView.screenTitle = "";
			AtrafWebView.url = this.forgotPswdURL;
			// While type is "forgot", onResume relaunches the web view on each resume.
			AtrafWebView.type = "forgot";

			this.startActivity(launchWebView);
		} catch (Exception ef) {
			alert(ef.toString());
		}
	}

}
