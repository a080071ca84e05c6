/*
 * Hosts a WebView that shows a member profile or registration page, either as a full activity
 * through onCreate or embedded in another activity through the one-argument constructor. In
 * activity mode the static url, screenTitle and type fields must be set before launch. onCreate
 * loads url and exposes a JavaScript bridge named EVALCOM, through which the page either pushes
 * its document title into the title view via thisHandler or hands back two registration values
 * that are saved to shared preferences before the activity finishes. A reflection probe for
 * evaluateJavascript decides whether scripts run through that method or through javascript: URLs.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

public class AtrafWebView extends Activity {
	//Global Variables
	protected boolean ATRAF_GIRLS = false;
	/**
	 * Set by the embedding constructor and cleared by hide(), so it holds the most recently built
	 * embedded instance until it is hidden.
	 */
	public static AtrafWebView currentInstance=null;
	public Activity activity; 
	public String m_url=null;
	public String m_screenTitle=null;
	/**
	 * Cleared when the reflection probe finds no evaluateJavascript, which switches every script
	 * call to loadUrl with a javascript: URL.
	 */
	public boolean canEvalJS=true;
	public AtrafWebView(){
		try {
			// getDeclaredMethod throws NoSuchMethodException only when WebView itself declares no
			// such method, the one case that clears canEvalJS.
			WebView.class.getDeclaredMethod("evaluateJavascript", String.class, ValueCallback.class);
		} catch (NoSuchMethodException e) {
			canEvalJS=false;
		}
	}
	
	/**
	 * Embedded mode builds its own WebView inside the given host activity instead of using
	 * onCreate; nothing here adds that WebView to a layout.
	 */
	AtrafWebView(Activity inActivity){
		this.activity =inActivity;
		this.m_url=null;
		this.m_screenTitle=null;
		try {
			WebView.class.getDeclaredMethod("evaluateJavascript", String.class, ValueCallback.class);
		} catch (NoSuchMethodException e) {
			canEvalJS=false;
		}
		webView = new WebView(this.activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// An empty WebViewClient keeps link navigation inside this WebView rather than handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient() {});
		webView.setVisibility(View.VISIBLE);
		webView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

		currentInstance=this;
	}
	
	/**
	 * The host activity must contain memberProfileBackButton, whose click runs hide(); the url is
	 * only stored here and used later by load().
	 */
	public void setParams(String m_url,String m_screenTitle) {
		this.m_url		=m_url;
		this.m_screenTitle=m_screenTitle;		
		ImageButton backButtonIB =(ImageButton)(this.activity.findViewById(R.id.memberProfileBackButton));
		backButtonIB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}});
	}
	
	/**
	 * Does nothing while m_url is null, and any exception from clearing or loading is swallowed.
	 */
	public void load() {
		if (this.m_url!=null)
		try{
			webView.clearView();
			webView.loadUrl(this.m_url);
		}catch (Exception e) {}
	}
	WebView webView;
	public static String type; // page mode, "prof" or "reg"
 	public void show() {
	}
	public boolean isVisible(){
		return true;
	}
	/**
	 * Restores the host's main title bar and slides the web view 320 pixels to the right over 500
	 * ms. After a matching 500 ms sleep on a background thread it sends message 4 to the host's
	 * handler, so the host must be an AtrafMain.
	 */
	public void hide() {
		if (isVisible()) {
		this.activity.findViewById(R.id.atrafMainTitleBar).setVisibility(View.VISIBLE);
		TranslateAnimation transAnim = new TranslateAnimation(0, 320, 0, 0);
		transAnim.setDuration(500);
		webView.startAnimation(transAnim);
		currentInstance=null;
		Thread thread =new Thread() {public void run() {
			try {
				sleep(500);
				((AtrafMain)activity).thisHandler.sendEmptyMessage(4);
			} catch (Exception e) {};
		}
		};
		thread.start();
		}
	}
	public static String url; // page to load
	public static String screenTitle; // used for evaluating member title
	/**
	 * Static so the bridge methods, which run off the UI thread, can post back to it; any message
	 * only copies screenTitle into memberProfileTitleView.
	 */
	static Handler thisHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.memberprofile);
    	try {
			WebView.class.getDeclaredMethod("evaluateJavascript", String.class, ValueCallback.class);
		} catch (NoSuchMethodException e) {
			canEvalJS=false;
		}

    	{
			// Draws a 42dp square with two 1dp white diagonals as the back button's background,
			// e.g. at density 2 an 84 px bitmap with lines from (21,63) to (63,21) and from
			// (21,21) to (63,63).
			int widthHeight= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics());
			int strokeWidth= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			BitmapDrawable cbd = new BitmapDrawable(this.getResources(), Bitmap.createBitmap(widthHeight, widthHeight, Bitmap.Config.ARGB_8888));
			Canvas canvas = new Canvas(cbd.getBitmap());
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawLine(0.25f*widthHeight, 0.75f*widthHeight, 0.75f*widthHeight, 0.25f*widthHeight, paint);
			canvas.drawLine(0.25f*widthHeight, 0.25f*widthHeight, 0.75f*widthHeight, 0.75f*widthHeight, paint);
			
			cbd.setBounds(0, 0, widthHeight, widthHeight);
			this.findViewById(R.id.memberProfileBackButton).setBackground(cbd);
		}
		final Activity hostActivity =this;
		thisHandler = new Handler() {
			public void handleMessage(Message msg) {
				((TextView)hostActivity.findViewById(R.id.memberProfileTitleView)).setText(screenTitle);
				}};

	    // Reset so the title stays empty until the page reports its own title through
	    // setMemberTitle.
	    screenTitle=""; // setting this for later in-web setting of member's profile
        webView = (WebView) this.findViewById(R.id.memberProfileWebViewContent);
		webView.getSettings().setJavaScriptEnabled(true);


		// insert into webView an Object which will get the web member's Title from web
		class MyJavaScriptInterface {
		    @JavascriptInterface
		    @SuppressWarnings("unused")
		    public void setMemberTitle(String nickName) {
		    	screenTitle=nickName;
		    	// Views may only be changed on the UI thread, so the title is handed to
		    	// thisHandler instead of being set here.
		    	thisHandler.sendEmptyMessage(0);
		    }
		    @JavascriptInterface
		    @SuppressWarnings("unused")
		    public void checkMSWMC(String mswmc) {
		    	// Expects "a,b": the part before the first comma becomes mswStr and the rest
		    	// mcStr, e.g. "12,ab,c" gives "12" and "ab,c".
		    	int comma= mswmc.indexOf(',');
		    	String mswStr= mswmc.substring(0,comma);
		    	String mcStr= mswmc.substring(comma+1);
				SharedPreferences sp = getSharedPreferences(AtrafMain.atrafDataFile, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("mswStr", mswStr);
				editor.putString("mcStr", mcStr);
				// commit() writes synchronously, so both values are stored before
				// finishedRegistration is recorded and the activity closes.
				editor.commit();
				AtrafMain.actionRequest="finishedRegistration";
		    	type="";
	            finish();
		    }

		}
		// add the interface which will get the web member's Title from web
		webView.addJavascriptInterface(new MyJavaScriptInterface(), "EVALCOM");
		
	    webView.setWebViewClient(new WebViewClient(){
		    // Only pages of the site this view was opened on (its host's parent domain, e.g.
		    // .service.example) load here, since they reach the EVALCOM bridge; others open in the browser.
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	String home = Uri.parse(AtrafWebView.url).getHost(), host = Uri.parse(url).getHost();
		    	if (host != null && url.startsWith("http") && (host.equals(home) || host.endsWith(home.substring(home.indexOf('.')))))
		    		return false;
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
		    	return true;
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	// In every mode, a URL containing this marker string in any letter case is stopped
		    	// and passed to an external browser app.
		    	if (url.toLowerCase().contains("opensafari")) {
					view.stopLoading();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
				}else
					if (type.equals("prof")){
						if (url.toLowerCase().contains("opensafari"))
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
						else if (url.contains("buyExtra=True"))
							showDialog(0);
						if (!canEvalJS)
							webView.loadUrl("javascript:window.EVALCOM.setMemberTitle(document.title);");
						else
							webView.evaluateJavascript("javascript:window.EVALCOM.setMemberTitle(document.title);", null );
				
			}}
		
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	// In registration mode the values of the autoLogin_a and autoLogin_b elements are
		    	// joined by a comma and sent to checkMSWMC; the script's try/catch makes pages
		    	// without those elements do nothing.
		    	if (type.equals("reg")){
					String checkMSWMCStr="javascript:try { window.EVALCOM.checkMSWMC(''+document.getElementById('autoLogin_a').value+','+document.getElementById('autoLogin_b').value);}catch(e){}";
					if (!canEvalJS)
						webView.loadUrl(checkMSWMCStr);
					else
						webView.evaluateJavascript(checkMSWMCStr, null );
				}else
				if (type.equals("prof")){
					if (!canEvalJS)
						webView.loadUrl("javascript:window.EVALCOM.setMemberTitle(document.title);");
					else
						webView.evaluateJavascript("javascript:window.EVALCOM.setMemberTitle(document.title);", null );
			}}
		    });
	    webView.setWebChromeClient(new WebChromeClient() {});

	    // Loads the static url, which therefore has to be set before this activity starts.
	    webView.loadUrl(AtrafWebView.url);
	    
	}
	@Override
	protected Dialog onCreateDialog(int id) {
			    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			     alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			     	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example")));
			     }});
			     
			     // Button2
			     alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int which) {
			       }});
			     return alertDialog;
	}
	public void closeMemberProfileView(View view) {
		// Clearing type leaves the static mode at neither "prof" nor "reg" before the activity
		// closes.
		type="";
        finish();
    }
	public void onBackPressed() {
		type="";
        finish();
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any exception from stopping or destroying the WebView is ignored, so teardown always
		// completes.
		try {
			webView.stopLoading();
			webView.destroy();
		}catch (Exception e){};
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Each override only calls the WebView implementation, so this class behaves like a plain
	 * WebView.
	 */
	class MyWebView extends WebView {
		public MyWebView(Context c) {super(c);}
		public boolean requestChildRectangleOnScreen(View child,Rect rect,boolean immediate) {
			return super.requestChildRectangleOnScreen(child, rect, immediate);
		}
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}
	}
}
