package com.ixranix.android.atraf;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Main screen activity. It swaps the content list to match the selected drawer or tab entry, and
 * shows a splash ad before post-login actions run.
 */
public class AtrafMain extends Activity  implements ComponentCallbacks, AtrafAbsListView.Methods,  ComponentCallbacks2  {
	public static String atrafDataFile = "atrafdt";
	public static boolean soundAlertFlag;
	public static Typeface tfAlmoniBlack;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	public HashMap<Integer,PageLoader> dataCache;
	public boolean locationServicesEnabled;
	public HashMap<String,Object> tagSearchParams;
	public boolean allowAds;
	public ViewGroup mainView;
	public WebView atrafAdBannerView;
	public boolean searchMemberMode = false;
	protected boolean ATRAF_GIRLS = false;
	public double latValue;
	public double lonValue;
	public String latValueStr;
	public String lonValueStr;
	/**
	 * Handles a menu id. List screens build a params map that becomes a new list view; other ids
	 * open a modal, an external intent or a settings action and leave the current list in place.
	 * Any exception is swallowed.
	 */
	public void displayScreen(int id) {
		try {
			searchMemberMode = false;
			TextView tv = (TextView)findViewById(R.id.titleView);
			tv.setTypeface(tfAlmoniBlack);
			setMessageLabel(View.GONE,"");
			// Ids in this set are actions or modals, so the list on screen stays. Any other id
			// tears down the shown list first.
			if ((id != R.drawable.info) && (id != R.drawable.settings) && (id != R.drawable.photos) && (id != R.drawable.profile) && (id != R.drawable.exit)
					&& (id != R.drawable.search) && (id != R.drawable.chat) && (id != R.drawable.boost2) && (id != R.drawable.extra3) && (id != R.drawable.speaker)
					&& (id != R.drawable.profinfo) && (id != R.drawable.usertags) && (id != R.drawable.acctdetails) && (id != R.drawable.browsesettings)
					&& (id!= R.drawable.parties) && (id != R.drawable.notifsound)&& (id != R.drawable.susprofile)&& (id != R.drawable.tou)
					&& (id != R.drawable.contact)) {
				// Only the first AtrafListView2 or AtrafCarpetView2 found is removed, so at most
				// one such list is expected in contentViews at a time.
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
				
			if ((id == R.drawable.nearme) || (id == R.drawable.online) || (id==R.drawable.tracks) || (id==R.drawable.updates) ||
					(id==R.drawable.friends) || (id==R.drawable.favorites) || (id == R.drawable.search) || (id == R.drawable.exit)) {
				closeAllModalViews();					
			}
			
			findViewById(R.id.savedMessagesButton).setVisibility(View.GONE);
			// The search filter and tag views are hidden only while the drawer is closed.
			if((mDrawerLayout!=null && !mDrawerLayout.isDrawerOpen(Gravity.LEFT))){
				findViewById(R.id.searchfilterview).setVisibility(View.GONE);
				findViewById(R.id.atrafTagsSearchView).setVisibility(View.GONE);
			}
			HashMap<String,Object>params=null;
			boolean isCarpetView = false;
			// Set before branching, so action entries such as exit also overwrite it. It is the
			// dataCache key read below.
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
				// Locale.US keeps a dot as the decimal separator whatever the device locale. %f
				// gives six decimals, e.g. 32.0853 becomes "32.085300".
				latValueStr = String.format(Locale.US,"%f",latValue);
				lonValueStr = String.format(Locale.US,"%f",lonValue);
				params.put("xmlurl", String.format(atst.get("nearme:urlxml"),mswStr,mcStr,latValueStr,lonValueStr));
				params.put("cellLayoutId", "2130903077");
				params.put("title", atst.get("tabs:nearme"));
				params.put("tabid", "2130837918");
				params.put("screenName", "nearme");
				params.put("cache_priority", "yes");
				isCarpetView = true;
			} else if (id == R.drawable.online) {
				findViewById(R.id.searchfilterview).setVisibility(View.VISIBLE);
				((AtrafTagsSearchView)findViewById(R.id.atrafTagsSearchView)).load();
				params = new HashMap<String,Object> ();
				if (tagSearchParams==null) {
					params.put("xmlurl", String.format(atst.get("online:urlxml"),mswStr,mcStr));
					params.put("cellLayoutId", "2130903077");
					params.put("title", atst.get("tabs:online"));
					params.put("tabid", "2130837935");
					params.put("screenName", "online");
					params.put("collect_nrdata", "yes");
				} else {
					// An active tag search replaces the whole map, so none of the keys above are
					// set. params refers to the same map object, not a copy.
					params = tagSearchParams;
				}
				isCarpetView = true;
			} else if (id == R.drawable.extra3) {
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
				// The modal title is empty in both cases, and the title underline is hidden.
				p.setData(R.id.webViewTitleView, title, null).showModal().view.findViewById(R.id.titleUnderline).setVisibility(View.GONE);
			} else if (id == R.drawable.tracks) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("tracks:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", "2130903126");
				params.put("title", atst.get("tabs:tracks"));
				params.put("tabid", "2130838028");
				params.put("screenName", "tracks");
			} else if (id == R.drawable.favorites) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("favorites:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", "2130903126");
				params.put("title", atst.get("tabs:favorites"));
				params.put("screenName", "favorites");
			} else if (id == R.drawable.speaker) {
				mainView.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateProfileSentence(null);
					}
				},500);
			}  else if (id == R.drawable.updates) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("updates:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", "2130903132");
				params.put("paralax", "2131689876");
				params.put("title", atst.get("tabs:updates"));
				params.put("tabid", "2130838031");
				params.put("fadeInEffect", "2131689876");
				if (ATRAF_GIRLS) {
					ImageView updateButton = ((ImageView)findViewById(R.id.updateButton));
					updateButton.setVisibility(View.VISIBLE);
 				FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) updateButton.getLayoutParams();
				// 60dp from the bottom, doubled when ads are shown so the button clears the
				// banner. At density 2 that is 120 px, or 240 px with ads.
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60 ,getResources().getDisplayMetrics());
				margin = (allowAds==true)?(margin*2):margin;
				lp.bottomMargin = margin;
				}
			} else if (id == R.drawable.friends) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("friends:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", "2130903126");
				params.put("title", atst.get("tabs:friends"));
				params.put("screenName", "friends");
			} else if (id == R.drawable.commercial) {
				params = new HashMap<String,Object> ();
				params.put("xmlurl", String.format(atst.get("commercial:urlxml"),mswStr,mcStr));
				params.put("cellLayoutId", "2130903126");
				params.put("title", atst.get("tabs:commercial"));
				params.put("screenName", "commercial");
			}
		 else if (id == R.drawable.messages) {
		 	mainView.postDelayed(new Runnable() {
				@Override
				public void run() {

				}
			},2000);
		 	 findViewById(R.id.savedMessagesButton).setVisibility(View.VISIBLE);
			params = new HashMap<String,Object> ();
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(System.currentTimeMillis());
			// offset from GMT in minutes, with the sign inverted
			int gmtm = offset/-60000;
			// For a zone two hours ahead of GMT, offset is 7,200,000 ms and gmtm is -120.
			String xmlurl = String.format(atst.get("message:urlxml2"),mswStr,mcStr,String.valueOf(gmtm));
			params.put("xmlurl", xmlurl);
			Log.d("MSG", (String) params.get("xmlurl"));
			params.put("screenName", "messages");
			params.put("cellLayoutId", "2130903127");
			params.put("title", atst.get("tabs:messages"));
			params.put("tabid", "2130837894");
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
			ImageView notifSwitch = ((ImageView)mDrawerList.findViewWithTag("notifSwitch"));
			// The switch state is the source of truth. The flag is stored as "1" or "0" under
			// "soundAlert" and mirrored to GCMIntentService.
			notifSwitch.setSelected(!notifSwitch.isSelected());
			if (notifSwitch.isSelected()) {
				soundAlertFlag = true;
			} else {
				soundAlertFlag = false;
			}
			SharedPreferences settings = getSharedPreferences(atrafDataFile, 0);
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (soundAlertFlag) {
				prefsEditor.putString("soundAlert", "1");
			} else {
				prefsEditor.putString("soundAlert", "0");
			}
			// commit writes synchronously, so the setting is saved before this method returns.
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
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Forces the soft keyboard for the current view. currentView must be a View or the
			// cast throws.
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
				// The query must be a non-null String in memPostData under "q". It is URL-encoded
				// as UTF-8 before being appended.
				params.put("xmlurl", String.format(atst.get("search:urlxml"),mswStr,mcStr) + "&q=" + URLEncoder.encode(((String) membersSearch.memPostData.get("q")),"UTF-8"));
				params.put("cellLayoutId", "2130903126");
				params.put("title", atst.get("tabs:search"));
				params.put("screenName", "search");
			}
			if (params!=null) {
				// Only the online screen passes false to displayNextAlert. Every other list screen
				// passes true.
				if (id == R.drawable.online) {
					((AtrafTopBarAlert)findViewById(R.id.topbaralert)).displayNextAlert(false);
				} else {
					((AtrafTopBarAlert)findViewById(R.id.topbaralert)).displayNextAlert(true);
				}
				Integer sId = selectedScreenId;
				PageLoader preloaded = null;
				// A cached PageLoader is reused only when no tag search is active, because a tag
				// search swaps in different params under the same screen id.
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
						if (allowAds) {
							View footerView = new View(getApplicationContext());
							// The footer is the banner height plus 5dp, so the last rows can
							// scroll above the ad banner. E.g. a 150 px banner at density 3 gives
							// 150 + 15 = 165 px.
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
						// Bottom padding equal to the tab bar height keeps the last rows from
						// sitting under it. Index 0 places the list below the other children of
						// contentViews.
						ls.setPadding(0, 0, 0, findViewById(R.id.tabmenubar).getHeight());
						((ViewGroup)findViewById(R.id.contentViews)).addView(ls,0);
						// Headers are attached only on the plain online screen. That screen always
						// builds a carpet view, so the cast holds; a failure is logged, not
						// thrown.
						if ((fid == R.drawable.online) && (tagSearchParams==null)) {
							try {
								((AtrafCarpetView2)ls).atrafAbsListView.setViewHeaders(new View []{findViewById(R.id.searchfilterview),findViewById(R.id.atrafTagsSearchView)});
							} catch (Exception e) {
								Log.d("MSG", e.toString());
							}
						}
					}
				};
				// A height below 2 means the tab bar has not been laid out yet, so the add is
				// posted to run after layout. Otherwise it runs at once.
				if (findViewById(R.id.tabmenubar).getHeight() < 2) {
					findViewById(R.id.tabmenubar).post(addScreenProc);
				} else {
					addScreenProc.run();					
				}
				
			}
		} catch (Exception e) {}
	}

	public static String actionRequest;
	AtrafListView membersSearch;
	public String currentLanguage;
	Object currentView;
	int selectedScreenId;
	/**
	 * Returns false, showing nothing, when both adpic and adlink are null. It also returns false
	 * if setup throws. It returns true once the ad views are built and the image download has
	 * started. continueBlock.obj must be a HashMap with a "displayTravelAlert" entry.
	 */
	public boolean displaySplashAd(final String adpic, final String adlink,final android.os.Message continueBlock, final boolean autoClose) {
		boolean just_terminate = false;
		if ((adpic==null) && (adlink==null)){
			return just_terminate;
		} else {
			try {
			final HashMap<String,String> postLoginActionsDict = (HashMap<String,String>)continueBlock.obj;
			final FrameLayout adScreenFrameView = new  FrameLayout (this);
			adScreenFrameView.setLayoutParams(new  FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			adScreenFrameView.setBackgroundColor(Color.parseColor("#000000"));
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
			// The close button removes the frame directly without sending message 2, so the travel
			// alert check does not run on this path.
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
							if (autoClose) {
								// Auto close sends message 2 after 3000 ms.
								sendEmptyMessageDelayed(2, 3000);
							} 
						} else if (msg.what==2) {
							// The parent can already be null when the close button removed the
							// frame, or when a load failure arrives before the ad was added.
							ViewGroup adParent = (ViewGroup)adScreenFrameView.getParent();
							if (adParent != null) {
								adParent.removeView(adScreenFrameView);
							}
							// Only a tap on the ad carries "openAd". Timer and failure closes
							// leave obj null and open no browser.
							if ((msg.obj!=null) && (((String)msg.obj).compareTo("openAd")==0) ) {
								actionRequest = "viewAdInBrowser";
								Intent i = new Intent();
								i.setData(Uri.parse(adlink));
								i.setAction(android.content.Intent.ACTION_VIEW);
								startActivity(i);
							}
							// Runs on every message 2 close: timer, ad tap or failed download.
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
					// The download runs off the main thread, since Android forbids network access
					// on it.
					InputStream is = (InputStream) new URL(adpic).openStream();
					Message msg = new Message();
					msg.what=1;
					msg.obj = Drawable.createFromStream(is, adpic);
					setPicHandler.sendMessage(msg);
				} catch (Exception e) {
					// A failed download closes straight away, so the login flow continues without
					// the ad.
					setPicHandler.sendEmptyMessage(2);
				}
				}
			}).start();
			// A link of the literal string "null" counts as no link, and the image gets no click
			// handler.
			if ((adlink!=null) && (adlink.compareTo("null")!=0)) {
				adScreen.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Message msg = new Message();
							msg.what=2;
							msg.obj = "openAd";
							// Drops any pending auto-close, so the close carrying "openAd" is
							// handled only once.
							setPicHandler.removeMessages(2);
							setPicHandler.sendMessage(msg);	
						} catch (Exception e) {}
					}
				});
			}
			just_terminate = true;
			} catch (Exception e) {}
		}
		return just_terminate;
	}
	public String mswStr;
	public String mcStr;
	public Hashtable<String, String> atst;
}
