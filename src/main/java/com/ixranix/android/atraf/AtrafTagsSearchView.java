/*
 * Embeds the tag-search web page and turns its link navigations into commands. A tagsearchopen
 * link grows or shrinks the view with a stepped animation to fill the space below the search
 * filter. A tagsearchid link hands screen parameters to AtrafMain and opens the tag results
 * screen, waiting in loadScreenBlock until a shrink finishes if the view is expanded. load()
 * either shows the kept page, reloads it, or fetches it for the first time.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.HashMap;

public class AtrafTagsSearchView extends WebView {
	
	boolean screenLoaded = false;
	boolean screenExpanded = false;
	boolean animationActive;
	int memHeight = -1;
	int expandHeight;
	Runnable loadScreenBlock = null;
	/**
	 * Set when a tag screen is opened, so the next load() just shows the existing page instead of
	 * reloading it.
	 */
	boolean supressScreenLoad = false;

	public AtrafTagsSearchView(Context context) {
		super( context );
	}

    public AtrafTagsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context );
    }

    public AtrafTagsSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( context );
    }

    public AtrafTagsSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init( context );
    }

	public void init( Context context ) {
        getSettings().setJavaScriptEnabled(true);

        setWebViewClient( new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading( WebView view, String url ) {

    			if( url.contains( "tagsearchopen" ) )
    				expandTagsScreen();

    			else
        		if( url.contains( "tagsearchid" ) ) {
        			supressScreenLoad = true;
        			try {
        				// Takes the tagsearchname value up to the next & and decodes it as UTF-8,
        				// so ...tagsearchname=red%20car&x=1 gives "red car"; a URL without that
        				// value throws, and the catch ignores the link.
        				String tagname = URLDecoder.decode( url.split( "tagsearchname=" )[1].split( "&" )[0], "UTF-8" );
        				final HashMap<String,Object> screenParams = new HashMap<String,Object>();
        				screenParams.put( "xmlurl", url );
        				screenParams.put( "cellLayoutId", String.valueOf(R.layout.carpetcell) );
        				screenParams.put( "title", tagname );
        				screenParams.put( "tabid", String.valueOf(R.drawable.online) );
        				screenParams.put( "screenName", "tagsearch" );
        				
        				((AtrafMain)getContext()).tagSearchParams = screenParams;
        				
        				Runnable newBlock = new Runnable() {
        					public void run() {
        						((AtrafMain)getContext()).displayScreen( R.drawable.online );
        					}
        				};
        				loadScreenBlock = newBlock;
        				
        				// The page's toggle is clicked and the block is left pending; the
        				// shrinking branch of expandAnimation runs it when the height is back to
        				// memHeight.
        				if( screenExpanded ) {
        	    			AtrafTagsSearchView.this.loadUrl( "javascript: window.scrollTo(0,0); document.getElementById('tagsearchopen').click();" );
        				} else {
        					loadScreenBlock.run();
        					loadScreenBlock = null;
        	    			AtrafTagsSearchView.this.loadUrl( "javascript: window.scrollTo(0,0);" );        					
        				}

        			} catch( Exception e ) {
        			}        			
        		}
        		// Returns false until the first page has finished, so the initial load is
        		// followed; after that, every link is handled here and not loaded.
        		return screenLoaded;
        	}
        	@Override
        	public void onPageFinished( WebView view, String url ) {
    			if( getVisibility() != View.VISIBLE )
    				setVisibility( View.VISIBLE );
        		screenLoaded = true;

        	}  
        });
        setWebChromeClient( new WebChromeClient() );
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}
	
	public void load() {
		if( supressScreenLoad ) {
			setVisibility( View.VISIBLE );
			supressScreenLoad = false;
		} else
		if( screenLoaded ) {
			setVisibility( View.INVISIBLE );
			reload();
		} else {
			String tagSearchUrl = ((AtrafMain)getContext()).atst.get( "general:tagsearchurl" );
			tagSearchUrl = String.format( tagSearchUrl, ((AtrafMain)getContext()).mswStr, ((AtrafMain)getContext()).mcStr );
			loadUrl( tagSearchUrl );
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// Every touch is swallowed while animating, and drags are swallowed while collapsed, so
		// the short strip cannot scroll but taps still reach the page.
		if( animationActive || (ev.getAction() == MotionEvent.ACTION_MOVE && !screenExpanded) )
			return true;
		return super.onTouchEvent(ev);
	}
	
	public void expandTagsScreen() {
		if( getVisibility() != View.VISIBLE || animationActive ) return;
		// Measured only once: memHeight is the collapsed height, and expandHeight is the space
		// left in contentViews after the tab bar, filter view and this view, e.g. 1600-150-100-200
		// = 1150.
		if( memHeight == -1 ) {
			memHeight = getHeight();
			View mainView = ((AtrafMain)getContext()).mainView;
			expandHeight = mainView.findViewById( R.id.contentViews ).getHeight()
            		- mainView.findViewById( R.id.tabmenubar ).getHeight()
            		- mainView.findViewById( R.id.searchfilterview ).getHeight() - getHeight();
		}
		// The first step is a tenth of the distance, 115 for 1150.
		int inc = (int)(expandHeight*100/1000f);
		animationActive = true;
		if( !screenExpanded )
			expandAnimation( inc, 0, expandHeight );
		else
			expandAnimation( -inc, expandHeight, 0 );
		screenExpanded = !screenExpanded;
	}
	
	public void expandAnimation( final int inc, final int currValue, final int targetValue ) {
		// A step that would pass the target snaps the height exactly, because the height was built
		// up by adding steps and not set from currValue.
		if( inc > 0 && currValue+inc > targetValue ) {
			getLayoutParams().height = memHeight+expandHeight;
			requestLayout();
			animationActive = false;
		} else
		if( inc < 0 && currValue+inc < targetValue ) {
			getLayoutParams().height = memHeight;
			requestLayout();
			animationActive = false;
			if( loadScreenBlock != null ) {
				loadScreenBlock.run();
				loadScreenBlock = null;
			}
		} else {
			getLayoutParams().height = getLayoutParams().height+inc;
			requestLayout();
			postDelayed( new Runnable() {
				public void run() {
					// With expandHeight 1150 and a first step of 115, the offset climbs 115, 230
					// ... 575, then the steps shrink to 191, 128, 85 ... down to 1 before the
					// snap.
					int newInc = inc;
					// past the halfway point, slow down towards the target
					if( inc > 0 && currValue+inc >= (int)(expandHeight*0.5f))
						newInc = (targetValue-(currValue+inc))/3;
					else
					if( inc < 0 && currValue+inc <= (int)(expandHeight*0.5f))
						newInc = (targetValue-(currValue+inc))/3;
					// Integer division reaches 0 close to the target, so a step of 1 toward it
					// keeps the animation going until the snap branch ends it.
					if( newInc == 0 )
						newInc = targetValue == 0?-1:1;
					expandAnimation( newInc, currValue+inc, targetValue );
				}
			}, 1);
		}
	}
	
	@Override
	public void setVisibility( int visibility ) {
		super.setVisibility( visibility );
		// Hiding an expanded view collapses it at once, with no animation, and toggles the page
		// back; any tagsearchopen link this causes is ignored, because expandTagsScreen returns
		// when the view is not visible.
		if( visibility != View.VISIBLE && screenExpanded && memHeight != -1 ) {
			loadUrl( "javascript: document.getElementById('tagsearchopen').click(); window.scrollTo(0,0);" );
			getLayoutParams().height = memHeight;
			screenExpanded = false;
		}
	}
}
