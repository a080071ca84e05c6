package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class AtrafMain extends Activity implements  ComponentCallbacks,AtrafAbsListView.Methods,ComponentCallbacks2
{


	public boolean allowAds;
    private Tracker mTracker;

	protected boolean ATRAF_GIRLS=false;
	protected GirlsListener gListener=null;

	public static Typeface tfAlmoniRegular;
	public ViewGroup mainView;
	public Hashtable<String, String> atst;
	AtrafListView membersSearch;
	public String currentLanguage;
	public String mcStr,mswStr;
	public WebView atrafAdBannerView;

	AlertDialog alertDialog,exitAlert,newMsgAlert;

	public void setMessageLabel(int visibility, String text) {
		try {
			((TextView) findViewById(R.id.messageLabel)).setText(text);
			((TextView) findViewById(R.id.messageLabel)).setVisibility(visibility);
		}
		catch (Exception e) {
		}
	}

	// Modal views are stacked on the main view's parent, above the main view itself.
	public void closeAllModalViews() {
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

	public Object getTopViewObject() {
		ViewGroup vp=(ViewGroup) mainView.getParent();
		// Index 0 is always the main view, so null means no modal view is open.
		return vp.getChildCount()>1? vp.getChildAt(vp.getChildCount()-1) : null;
	}

	/**
	 * Returns true when a back press was consumed, either by closing a panel or by closing a view,
	 * and false when no modal view is open.
	 */
	public boolean closeModalView(View view) {
		ViewGroup vp=(ViewGroup) mainView.getParent();
		if(vp.getChildCount()>1) {
			View top=vp.getChildAt(vp.getChildCount()-1);
			if(top.getId()==R.id.chatmsgview) {
				// an open options panel in the chat view is closed before the view itself
				ViewGroup optionsView=(ViewGroup) top.findViewById(R.id.optionsView);
				if(optionsView.getVisibility()==View.VISIBLE) {
					optionsView.setVisibility(View.INVISIBLE);
					// The panel is set to zero height as well as hidden, so it takes no space. A
					// first back press closes only the panel.
					optionsView.getLayoutParams().height=0;
					optionsView.requestLayout();
					return true;
				}
				// The keyboard is hidden while the view is still attached and has a window token.
				InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(top.getWindowToken(), 0);
			}
			vp.removeViewAt(vp.getChildCount()-1);
			if(vp.getChildCount()==1) {
				// back on the messages screen: refresh it
				View msgScreen=((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0);
				// An exact class match is used, so subclasses of AtrafListView2 are not refreshed.
				if(msgScreen.getClass()==AtrafListView2.class && ((AtrafListView2) msgScreen).getParams_2()!=null
						&& ((AtrafListView2) msgScreen).getParams_2().get("screenName")!=null
						&& ((String) ((AtrafListView2) msgScreen).getParams_2().get("screenName")).compareTo("messages")==0) {
					CheckMessages(0);
				}
			}
			return true;
		}
		return false;
	}
	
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
			// Only "EN" gets English; every other language gets the Hebrew text.
			if(currentLanguage.compareTo("EN")==0) {
				msg="Please enter Atraf Dating website in order to purchase the subscription";
			}
			else {
				msg="לרכישת המנוי עליך להכנס לאתר האינטרנט";
			}
			aDialog.setMessage(msg);
	    	break;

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

			// A fresh table is built on every call. A failed download or parse is swallowed, so
			// the table may stay empty or partly filled.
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

			HandlerBase languageHandler= new HandlerBase() {
				
				private int elementType;
				private String screenName,stringName;

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					String val= new String(ch);
					// ch is the parser's whole buffer; only the slice from start for length chars
					// belongs to this callback.
					val=val.substring(0+start, 0+start+length);
					// Every '@' in the text becomes 's' before it is stored, in names as well as
					// values.
					val=val.replace('@', 's');

					switch (elementType) {
					case 0:
						screenName=screenName + val;
						break;
					case 1:
						stringName=stringName + val;
						break;
					case 2:

						// SAX may deliver one element's text in several chunks, so each chunk is
						// appended to the value stored under "screenName:stringName".
						String valNew=atst.get(screenName+":"+stringName);
						if(valNew==null) {
							valNew=val;
						}
						else {
							valNew+=val;
						}
						if(ATRAF_GIRLS) {
							valNew=gListener.adjustLangGender(valNew);
						}
						atst.put(screenName+":"+stringName,valNew );
						break;
					default:
						break;
					}
				}

				@Override
				public void startDocument() throws SAXException {
					elementType=-1;
					screenName="";
					stringName="";
					
				}

				@Override
				public void endDocument() throws SAXException {
					// "%f" placeholders become "%s", which String.format fills from an argument of
					// any type.
					String nearmeURL=atst.get("nearme:urlxml");
					nearmeURL=nearmeURL.replace("%f", "%s");
					atst.put("nearme:urlxml", nearmeURL);

				}

				@Override
				public void endElement(String name) throws SAXException {
					if(name.compareTo("stringValue"+currentLanguage)==0) {
						stringName="";
					}
					else if(name.compareTo("screen")==0) {
						// The screen name stays set across all of a screen's strings and is
						// cleared only when the screen element closes.
						screenName="";
					}
					// Text outside the three tracked elements, including values in other
					// languages, is ignored from here on.
					elementType=-1;
				}

				@Override
				public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
										
				}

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
		}
		catch (Exception e1) {
		}
	}

	public void CreateAtrafViews() {
		
		TextView tv;
				
		tv= (TextView) mainView.findViewById(R.id.messageLabel);
		tv.setTypeface(tfAlmoniRegular);

		int []tabids={	R.drawable.nearme,R.drawable.online, R.drawable.tracks, R.drawable.updates,
				R.drawable.messages};

		for(int tabid:tabids) {
			// Drawable ids double as the tab views' ids.
			ImageView img= (ImageView) findViewById(tabid).findViewWithTag("tabimg");
			img.setImageResource(tabid);
			Drawable d = ((ImageView)(findViewById(tabid).findViewWithTag("tabimg"))).getDrawable();
			d.setColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY);
		}

		membersSearch=new AtrafListView(this); 
		membersSearch.setName("members_search");
		// Here only "HE" gets Hebrew; every other language gets English.
		atst.put("messages:notfound", currentLanguage.compareTo("HE")==0? "אין הודעות":"No Messages");
		membersSearch.setTitleString((String) atst.get("tabs:search"));

		membersSearch.setXMLUrl((String) atst.get("search:urlxml"));
		membersSearch.winType="search";
		membersSearch.dispFlags=Gravity.BOTTOM;

		try {
			
			ViewGroup viewGroup=(ViewGroup)findViewById(R.id.tabmenubar);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
				
			// Tabs split the screen width equally, e.g. 1080 px over 5 tabs gives 216 px each.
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
			// The badge sits 50 px right of the tab centre, e.g. 216/2-50 = 58 px margin.
			lp.rightMargin =  (tabWidth/2)-50;
		}
					
		catch (Exception e) {
		}	
		
	}
	  public void GASend(String screenName) {
		  mTracker.setScreenName(screenName);
		  mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	  }

	public View actionAtrafAdBanner(Object[] args) {

		atrafAdBannerView= (WebView) findViewById(R.id.atrafAdBannerView);

		FrameLayout ll;
		if(args!=null && allowAds) {
			PageLoader pgLoader= (PageLoader) args[0];
			View adView = (View) args[1];
			int position=(Integer) args[2];
			// With more than three args, only the padding of an existing row is adjusted. Zero
			// padding marks a row that has not been adjusted yet.
			if( args.length>3 ) {
				if(position==pgLoader.getCount()-1 && adView.getPaddingBottom()==0) {
					ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams) atrafAdBannerView.getLayoutParams();
					int bottomMargin=mlp.bottomMargin - ((ViewGroup)findViewById(R.id.tabmenubar)).getChildAt(0).getLayoutParams().height;
					// Banner height plus twice the margin above the tab bar, e.g. height 100,
					// margin 150, tab 120 gives 100+2*30 = 160 px.
					int paddingBottom=mlp.height +2*bottomMargin;
					((FrameLayout)adView).setPadding(0, 0, 0, paddingBottom);
					View child=((ViewGroup) adView).getChildAt(0);

					try {
						// The row's background is layered under the child's so the black row
						// colour shows only in the padding.
						LayerDrawable ld2 = new LayerDrawable(new Drawable[]{adView.getBackground(), child.getBackground()});
						child.setBackgroundDrawable(ld2);
						adView.setBackgroundColor(Color.BLACK);
					} catch (Exception e) {
					}
				}
				else if(adView.getPaddingBottom()>0 ){

					((FrameLayout)adView).setPadding(0, 0, 0, 0);
					View child=((ViewGroup) adView).getChildAt(0);
					// Undo for a reused row: the two layers go back to the row and the child.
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
			if(position==pgLoader.getCount()-1) {
				AtrafCarpetView.CarpetView carpet=null;
				if(adView.getClass()==FrameLayout.class) {
					ll = (FrameLayout) adView;
					carpet = (AtrafCarpetView.CarpetView) ll.getChildAt(0);
				}
				else {
					ll = new FrameLayout(this);
					ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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

		atrafAdBannerView.setVisibility(allowAds? View.VISIBLE :View.GONE);
		if(!allowAds) {
			return null;
		}
		// The JavaScript flag doubles as a marker that the client below was already installed.
		if(atrafAdBannerView.getSettings().getJavaScriptEnabled()==false) {
			atrafAdBannerView.getSettings().setJavaScriptEnabled(true);
			atrafAdBannerView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					// Matching ignores case. "opensafari" links open outside the app,
					// "buyextra=true" opens a screen in the app, and all other links load in the
					// banner.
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
		if(args == null) {
			// The banner URL is loaded only on calls without args; list-row calls never reload it.
			atrafAdBannerView.loadUrl(String.format(atst.get("general:atrafadsurl"),mswStr,mcStr));
		}
		ll=null;
		return ll;
	}



}
