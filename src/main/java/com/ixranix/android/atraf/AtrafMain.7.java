package com.ixranix.android.atraf;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;


public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 
{
	
	AlertDialog alertDialog;

	public Hashtable<String, String> atst;
	Object currentView;

	public double latValue, lonValue;
	public String currentLanguage, mcStr, mswStr, aboutMailtoString;

	private int locationCounter;
	private Timer locationTimeoutTimer;
	public LocationManager locationManager;
	
	private DrawerLayout mDrawerLayout;
	public ViewGroup mainView;
	AtrafListView membersSearch;
	public ViewGroup optionsMenu;
	public PageLoader personalData;
	

	//class that checks login
	class LoginTimer 
	{
		public Timer loginTimer;
		
		/**
		 * If the network is up, message 5 is sent at once. Otherwise a timer polls every 1000 ms,
		 * starting immediately, and sends 7 on each offline tick until the connection returns.
		 */
		public LoginTimer()
		{
			if (checkNetworkConnection(true))
				thisHandler.sendEmptyMessage(5);
			else
			{
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask() 
				{
					@Override
					public void run() 
					{
						if(!checkNetworkConnection(false))
							thisHandler.sendEmptyMessage(7);
						else
						{
							// Cancelling inside run stops later ticks, so message 5 is queued only
							// once, 2000 ms after the network is seen again.
							loginTimer.cancel();
							thisHandler.sendEmptyMessageDelayed(5, 2000);
						}
					}
				}, 0, 1000);
			}		
		}
	}


	public void openSearchMember(View view)
	{
		String memberNickSearch = ((EditText) view).getText().toString();

		memberNickSearch = memberNickSearch.trim();

		// Length is measured after trimming, so "  ab  " counts as 2 and is rejected.
		if(memberNickSearch.length() < 3)
			alert("At least 3 characters");
		else
		{    							
			try
			{	
				// A fresh map replaces the previous search terms on every search.
				membersSearch.memPostData = new HashMap<>();
			
				URLEncoder.encode(memberNickSearch, "UTF-8");
					
				membersSearch.memPostData.put("q", memberNickSearch);
				
				view = new View(this.getApplicationContext());
				view.setTag("15");
				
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
			// The menu button opens the drawer. Any other view's id is passed on as a screen id,
			// and exceptions are ignored.
			if (view.getId() == R.id.menuButton)
				mDrawerLayout.openDrawer(Gravity.LEFT);
			else
				displayScreen(view.getId());
		}
		catch (Exception e) {}
	}

	
	public void openAboutScreen(View view)
	{
		// A null view shows the About modal. A non-null view is dispatched by its tag instead.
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
			// The tag must be a String. A null or other tag throws, the exception is swallowed,
			// and nothing opens. "HE" picks one terms page and every other language the other.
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
	  	final AtrafModalView fnewModalView = newModalView;
 		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient()
  		{

  			public boolean onJsAlert(WebView webView, String url, String message, android.webkit.JsResult result)
  			{
				return super.onJsAlert(webView, url, message, result);
  			}
  			
  			public void onReceivedTitle(WebView webView, String title)
  			{
  				// The modal title follows the title of the loaded page.
  				fnewModalView.setData(R.id.webViewTitleView, title, null);
  			}
  		});
  		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() ); // forces web view to use our own web view client
	  	newModalView.showModal();
			
  		// The format string takes mswStr then mcStr, in that order. A missing
  		// "general:edittagsurl" entry makes String.format throw.
  		String url = String.format(atst.get("general:edittagsurl"), mswStr, mcStr);
  		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(url);
	}
  		

	public void openSurfSettings(View view)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout settingsScreen = (LinearLayout) inflater.inflate(R.layout.modalwebview, null);
  		
  		final AtrafModalView newModalView = new AtrafModalView(this, settingsScreen);
  		newModalView.setName("surf_settings");
	  	final AtrafModalView fnewModalView = newModalView;
 		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient()
  		{
  		});
  		
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
  		((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient()
  		{

      		@Override
      		public void onPageStarted(WebView view, String url, Bitmap favicon) 
      		{
      			// When offline, a page that starts loading is backed out of.
      			if (!checkNetworkConnection(true))
      				view.goBack();
      		}

      		@Override
      		public void onPageFinished(WebView view, String url) 
      		{
      			String s = view.getTitle();
				// The title bar is hidden for empty titles and for pages whose title contains
				// "upgradeVipMembers".
				if ((s == null) || (s.length() <= 0) || 
					s.contains("upgradeVipMembers"))
					fnewModalView.view.findViewById(R.id.webViewTitleView).setVisibility(View.INVISIBLE);
      		}
  		}); // forces web view to use our own web view client
  		
  		
  		newModalView.setData(R.id.webViewTitleView, (0 == currentLanguage.compareTo("EN")) ? "Online settings" : "הגדרות גלישה", null);	
  		
		// When offline, the modal is built but never shown.
		if (checkNetworkConnection(true))
		{  		
			((WebView) newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urlsettings"), mswStr, mcStr)); // loads the entire page into settings
		  	newModalView.showModal();
		}
	}

	
	public void updateProfileSentence(View view)
	{
		// This is captured once, when the editor opens. The button is hidden while the editor is
		// attached and restored on detach, but only if it was visible at the start.
		final boolean buttonShowing = (mainView.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE);
		
		try
		{
			new AtrafEditDataView(this)
			{
				protected void onDetachedFromWindow()
				{
					super.onDetachedFromWindow();
					
					if (buttonShowing)
						((View) AtrafMain.this.mainView.findViewById(R.id.updateButton)).setVisibility(View.VISIBLE);		
				}
				
				protected void onAttachedToWindow()
				{
					super.onAttachedToWindow();
					
					if (buttonShowing)
						((View) AtrafMain.this.mainView.findViewById(R.id.updateButton)).setVisibility(View.GONE);						
				}
				
				public void onShow()
				{
					// The download runs on its own thread. The result reaches the field through
					// editText.post, so the view is only touched on its UI thread.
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
							    byte[] barr = new byte[2048];
							    is.read(barr);

							    is.close();
							    conn.disconnect();

							    // Takes the text after "<im:profileTextLine>" up to the next
							    // "]]><" and strips "<![CDATA[". For example,
							    // "<im:profileTextLine><![CDATA[Hi]]></..." gives "Hi". Only the
							    // bytes returned by the single read above are searched. If the
							    // marker is absent, index 1 throws, the exception is swallowed,
							    // and the field is left unchanged.
							    final String profSentence = (new String(barr)).split("<im:profileTextLine>")[1].split("]]><")[0].replace("<![CDATA[", "");     

							    editText.post(new Runnable()
							    {
							    	public void run()
							    	{
							    		editText.setText(profSentence);
							    		// Puts the cursor at the end of the loaded text.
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
					String profSentence = ((EditText) editText).getText().toString().trim();
					// The sentence is capped at 50 characters after trimming.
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
							post(new Runnable() 
							{
								public void run() {
									// The editor closes once the request completes, whatever the
									// response says.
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
			// Inflation failures, including Errors, return null, so callers must handle a null
			// modal.
			return (AtrafModalView) null;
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
	  		    	 
	  		    	// URLs containing "addNewPicture" are not loaded. They open the photo
	  		    	// selection dialog instead, and all other URLs load in the WebView.
	  		    	if (url.contains("addNewPicture"))							//ADDING NEW PIC!
	  		    	{
	  		    		manageUserPhotos("selectionDialog");
	  		    		handled = true;
	  		    	}
	  		    	
	  		    	return handled;
	  		     };

	  		public void onPageStarted(WebView view, String url, Bitmap favicon)
	  		{
	  			// The counter drops as soon as a delete URL starts loading, for example "4"
	  			// becomes "3". counterPics must hold a decimal string, or parseInt throws.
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
	  		
	  	// When offline, the modal is returned but not shown.
	  	if (checkNetworkConnection(true))
	  	{  			
	  		((WebView) modalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditpic2"), mswStr, mcStr));  		
	  		modalView.showModal();	   	
	  	}
	
	  	return modalView;
	}
	

	public void CheckMessages(int option)
	{
		try
		{
			// The message list is refreshed only when nothing is layered over mainView. The first
			// content child must also be an AtrafListView2 whose screenName is "messages" and
			// which has a loader.
			if (((ViewGroup) mainView.getParent()).getChildCount() == 1)
			{
				final View msgScreen = (View) ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0);
				if ((msgScreen.getClass() == AtrafListView2.class) && (((AtrafListView2) msgScreen).getParams_2() != null) && 
					(((AtrafListView2) msgScreen).getParams_2().get("screenName") != null) && (0 == ((String) ((AtrafListView2) msgScreen).getParams_2().get("screenName")).compareTo("messages")) &&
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
						// The response must be an integer once trimmed. Anything else throws, and
						// the counter and badge are left as they were.
						int num = Integer.valueOf(respString.trim());
						
						TextView numMsgAlertNew = (TextView) findViewById(R.id.numMsgAlert);
						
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
						
						// The count is broadcast even when it is 0, so a launcher badge listening
						// for this action can clear.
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
			alertDialog.setMessage(msg);
			// The message is set on the shared dialog before dialog 0 is shown. Any exception, for
			// instance a null alertDialog, is ignored.
			showDialog(0);
		} 
		catch (Exception e) { }
	}


	@SuppressWarnings("unused")
	public void onLocationChanged_OLD(Location location) 
	{
		// Cancelling the timeout first stops it from firing after a location has arrived.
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
		if (locationTimeoutTimer != null)
			locationTimeoutTimer.cancel();
		
		if (findViewById(R.id.splashText) != null)
			((TextView) findViewById(R.id.splashText)).setText("Location Services disabled\nCan't find location");
		
		// Coordinates are reset to 0,0 when the provider is disabled.
		latValue = 0; 
		lonValue = 0;
		alert("Please enable your Location Services:\r\n\r\nSettings > Location Services > (Check) Use Wireless Network");
	}

	
	@SuppressWarnings("unused")
	public void onProviderEnabled_OLD(String provider) 
	{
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
			// Back closes things in this order: the options overlay, then the app on the login
			// screen, then the top modal, then the drawer, and finally the screen fallback. Any
			// exception finishes the activity.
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
		
		// Only the first carpet or list child decides. If it is "nearme", the activity finishes;
		// otherwise the near-me screen is shown.
		for (i = 0; i < ((ViewGroup) findViewById(R.id.contentViews)).getChildCount(); i++)
		{
			View child = (View) ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(i);
			
			if ((child.getClass() == AtrafCarpetView2.class) || (child.getClass() == AtrafListView2.class))
			{
				String screenName;
			    	
				if (child.getClass() == AtrafCarpetView2.class)
					screenName = (String) ((AtrafCarpetView2) child).getParams_2().get("screenName");
				else
					screenName = (String) ((AtrafListView2) child).getParams_2().get("screenName");						
				
		    	if ((screenName != null) && (screenName.compareTo("nearme") == 0))
		    		finish();	
		    	else
		    		displayScreen(R.drawable.nearme);
				
				return;
			}
		}

		// currentView is consulted only when no such child exists. When it is null, back does
		// nothing here.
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
		// The presence of userNameEdit marks the login screen. Returning false suppresses the menu
		// there.
		if (findViewById(R.id.userNameEdit) != null) // if on login screen, no main menu
			return false;
		else
			return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu key opens the drawer. Returning false keeps the system options menu from
		// showing.
		displayScreen(findViewById(R.id.menuButton)); // open slide-in menu
		
		return false;
	}
}
