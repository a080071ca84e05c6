package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks,
		AtrafAbsListView.Methods, ComponentCallbacks2 {
	AlertDialog exitAlert;
	public String geoLocLongitude;
	public String geoLocLatitude;
	public String geoLocCountryShortName;
	public String geoLocCountry;
	public String geoLocCity;
	public String geoLocRegion;
	public String geoLocCountryHeb;
	public String geoLocCityHeb;
	public String geoLocRegionHeb;
	public boolean allowAds;
	public Hashtable<String,String> atst;
	HashMap<String,String> needsAtrafExtraRenew = null; 
	private int locationCounter;

	private Tracker mTracker;
	private DrawerLayout mDrawerLayout;
	
	public static ImageButton loginButton;
	
	protected String checkLogin;
	public double latValue, lonValue;
	public String latValueStr, lonValueStr;

	public String mcStr, mswStr, gphoneTalken;
	
	public static boolean soundAlertFlag;
	
	public int firstLogin;
	public int show360Flag, datingType;
	public HashMap<Integer,PageLoader> dataCache;
	Handler thisHandler;
	
	public boolean checkMissingPhoto = true;
	public boolean needsTagsUpdate = false;

	public RotateAnimation loaderAnimation;
	public PageLoader personalData;
	Object currentView;
	
	class LoginTimer {
		public Timer loginTimer;
		
		public LoginTimer() {
			if(!checkNetworkConnection(true))
			{
		        loginTimer = new Timer();
		        loginTimer.schedule(new TimerTask() {
		            @Override
		            public void run() {
		                // run on another thread
	                	if(!checkNetworkConnection(false))
	                	{
	    					thisHandler.sendEmptyMessage(7);
	    				}
	                	else{
	                		loginTimer.cancel();
	    					thisHandler.sendEmptyMessageDelayed(5, 2000);
	                	}
		            }
		        }, 0, 1000);
			}
			else{
				thisHandler.sendEmptyMessage(5);
			}
		}
	}
	
	public boolean infoProfSwipe = false;
	protected boolean ATRAF_GIRLS = false;
	public static String atrafDataFile = "atrafdt"; 
	public String currentLanguage;
	
	public void login(final int loginOption){
		
		if(gphoneTalken == null || gphoneTalken.length()==0){
			try{
				getPushToken(loginOption);
			}
			catch(Exception exc){}
			return;
		}

	    
	    atrafDataFile = !ATRAF_GIRLS ? "atrafdt" : "gatrafdt";

	    final SharedPreferences[] fSp = {null};
	    // Moves the values of the activity's own preferences into the shared data file
		Thread spThread = new Thread(){
			public void run(){		
				synchronized (this) {
				try{
				try{
					fSp[0] = AtrafMain.this.getPreferences(MODE_PRIVATE);
					
					SharedPreferences spNew = AtrafMain.this.getSharedPreferences(atrafDataFile, MODE_PRIVATE);
					
					SharedPreferences.Editor newEditor = spNew.edit();
					
					@SuppressWarnings("unchecked")
					Map<String,Object> vals = (Map<String,Object>) fSp[0].getAll();
					Iterator<String> it = vals.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						Object val = vals.get(key);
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
					fSp[0] = AtrafMain.this.getSharedPreferences(atrafDataFile, MODE_PRIVATE);
				}
				notify();
				}
				catch(Exception exc){}
				}
			}};

		spThread.start();
		
		synchronized (spThread){
			try {
				spThread.wait();
			} catch (InterruptedException e1) {}
		}
		
		SharedPreferences sp = fSp[0];
		infoProfSwipe = sp.getBoolean("infoProfSwipe", false);

		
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
	    	if(sp.contains("mcStr") && (mswStr == null || mswStr=="")){
	    		mcStr = sp.getString("mcStr", "");
	    		mswStr = sp.getString("mswStr", "");

	    	}
	    	
	    	if((mswStr == null && mcStr == null) || (mswStr == "" && mcStr == "")){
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

        if(loginOption == 2){
	   		 TextView et = (TextView)findViewById(R.id.userNameEdit);
	   		 userName = et.getText().toString();
	   		 et = (TextView)findViewById(R.id.passwordEditText);
	   		 password = et.getText().toString();
        }

        
		HashMap<String,Object> postDict = new HashMap<String,Object>();
		String getString = "";
		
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
		
		latValueStr = String.format(Locale.US, "%f", latValue);
		lonValueStr = String.format(Locale.US, "%f", lonValue);
		
		if(!ATRAF_GIRLS)
			postDict.put("target_url", String.format(checkLogin + "&phoneTalken=" + gphoneTalken  ,getResources().getString(R.string.version_name), latValueStr, lonValueStr, firstLogin, geoLocCountry, geoLocCity, geoLocRegion, geoLocCountryHeb, geoLocCityHeb, geoLocRegionHeb, geoLocLatitude, geoLocLongitude, geoLocCountryShortName));
		else 
			postDict.put("target_url", String.format(checkLogin + "&phoneTalken=" + gphoneTalken  , latValueStr, lonValueStr, firstLogin, geoLocCountry, geoLocCity, geoLocRegion, geoLocCountryHeb, geoLocCityHeb, geoLocRegionHeb, geoLocLatitude, geoLocLongitude, geoLocCountryShortName));
		
		getDict.put("target_url", postDict.get("target_url")+getString);
		final PageLoader pgLoader = new PageLoader("iphoneLogin");
		
		final AtrafMain main = this;
		pgLoader.new asyncLoader(){

		@Override protected void onPostExecute(String respString){
			int responseCode = getResponseCode();
			if(((respString!=null && respString.contains("ERROR")) || respString==null || (respString != null && respString.trim().length()==0)) && responseCode==200){
				showLoadingIndicator(false);
				if(respString != null && respString.contains("ERROR")){
					Toast.makeText(main, "Error: incorrect user name or password", Toast.LENGTH_LONG).show();
			    } else if(((Activity)main).findViewById(R.id.mainLayout)!=null){
			    	return;
			    }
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
	        	
    			mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("logout").build());

	        	try{
		        	pgLoader.ParseXml(respString);
		        	
		        	String siteAudience = (String)pgLoader.getData(0, "siteAudience");

		        	if((!ATRAF_GIRLS && siteAudience.compareTo("girls")==0) || (ATRAF_GIRLS && siteAudience.compareTo("atraf")==0)){
		        		showDialog(4);
		        		return;
		        	}
		        	
	        	
	        	    mcStr = "";
	        	    mswStr = "";
	        	    currentLanguage = "";
	 
		        	mcStr = (String)pgLoader.getData(0, "membercode");
		        	mswStr = (String)pgLoader.getData(0, "MSW");
		        	currentLanguage = (String)pgLoader.getData(0, "language");
		        	allowAds = pgLoader.getData(0, "showAdvertisements")!=null && ((String)pgLoader.getData(0, "showAdvertisements")).compareTo("1")==0;
		        	
		        	if(pgLoader.getData(0, "datingType")!=null && !((String)pgLoader.getData(0, "datingType")).contains("null"))
		        		try{datingType = Integer.valueOf((String)pgLoader.getData(0, "datingType"));}catch(Exception exc){datingType=0;}

		        	if(pgLoader.getData(0, "show360Flag")!=null && !((String)pgLoader.getData(0, "show360Flag")).contains("null"))
		        		try{show360Flag = Integer.valueOf((String)pgLoader.getData(0, "show360Flag"));}catch(Exception exc){show360Flag=0;}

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
		        	
		        	if(((String)pgLoader.getData(0, "activateGoogleGeoLocApi")).compareTo("1")==0){
		        		getGeocode();
		        		
		        		if(geoLocCity.length() > 0){
		        			new LoginTimer();
		        			return;
		        		}
		        	}
		        	
		        	String alertGeoLoc = (String)pgLoader.getData(0, "alertGeoLoc");
		        	
		        	Message msg = new Message();
					msg.what = 0;
					
					HashMap<String,String> postLoginActionsDict = new HashMap<String, String>();
					
					postLoginActionsDict.put("displayTravelAlert", String.format("%s", alertGeoLoc));

		        	if(adpic != null || adlink != null)
		        		postLoginActionsDict.put("displaySplashAd", String.format("%s,%s", adpic, adlink));
					
					msg.obj = postLoginActionsDict;
					thisHandler.sendMessage(msg);
		        	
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
			
			String latValueStr = String.format("%f", latValue).replace(',', '.');
			String lonValueStr = String.format("%f", lonValue).replace(',', '.');

			travelWV.setLayoutParams(lp);
			travelWV.loadUrl(String.format("http://mobile.datingsite.example%s/travels/locationPopup.aspx?a=%s&b=%s&latitude=%s&longitude=%s&siteAudience=%s", currentLanguage.compareTo("EN")==0? "/english" : "",  mswStr, mcStr, latValueStr, lonValueStr, !ATRAF_GIRLS ? "atraf" : "girls"));
			addContentView(travelWV, lp);
		}
		catch(Exception exc){}
	}
	
	public void logout(int option){
		
		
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
			String logoutURL = String.format("http://mobile.datingsite.example/login/exitSignMember.aspx?a=%s&b=%s&uid=UIDREQUEST&phoneTalken=%s", mswStr, mcStr, gphoneTalken);
	    	
			HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("target_url", logoutURL);
			
			(new PageLoader()).new asyncLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			mswStr = null;
			mcStr = null;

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
			
			 
		    locationCounter = 1;
		    PageLoader.clearCookies();
			personalData = null;
			
			checkMissingPhoto = true;
			needsTagsUpdate = false;
			show360Flag = -1;
			datingType = 0;
			
			dataCache.clear();

	    	findViewById(R.id.missingPhotoAlertView).setVisibility(View.GONE);

			currentView = null;
			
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
					
					gphoneTalken = null;
			    }
    		});

			mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("logout").build());
		}
	}
}
