/*
 * Drives an AbsListView from paged XML feeds. onAttachedToWindow reads the shared params map,
 * installs a scroll listener and a BaseAdapter, then calls load, whose async PageLoader task fills
 * pgLoader and reports to the Methods listener through doneParsing. The adapter reads its rows
 * from pgLoader, and when the last cell is drawn while more pages may exist, it triggers
 * load(false) for the next page; pageId, pageMax and memPageId are the paging state shared by
 * load, reload and getView. An optional floating header from setViewHeaders is backed by three
 * empty rows inserted at the front of the data, which are shown as spacer cells at positions 0 to
 * 2. Each of the three scroll listeners set here replaces the one before it, so the last one set
 * wins.
 */
package com.ixranix.android.atraf;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class AtrafAbsListView {
	
	/**
	 * Chooses how a first-page or unpaged reply treats the cached rows: NORMAL always takes the
	 * new loader, even a null one, while HIGH keeps the old pgLoader unless the new one has at
	 * least one element.
	 */
	protected enum CachePriority {
	    NORMAL,
	    HIGH
	}
	
	
    private AbsListView absView;
    protected PageLoader pgLoader;
    private Methods methodsListener;

    View headerView = null;
    View footerView = null;
    
 // Page Loader Params
    public CachePriority cachePriority;
    /**
     * pageId is the next page to request and pageMax the last page, which stays 0 until an empty
     * page arrives. memPageId is the page the last cell already asked for. getView starts a load
     * only while pageId > pageMax and pageId != memPageId.
     */
    private int pageId, pageMax, memPageId;
    /**
     * Latest async parse task; load and every reload step overwrite it.
     */
    PageLoader.asyncParse bgProcess;
    /**
     * Screen settings read on attach and by every load; values are cast to String, except "post",
     * which is cast to a HashMap of form fields.
     */
    HashMap<String, Object> params;
    
    /**
     * One-shot flag set on detach: the next getCount call returns 0 and clears the flag, so the
     * emptied list draws no rows although pgLoader still holds data.
     */
    private boolean clearView = false;
    
    /**
     * Starts with page 1 as the next request and no page known to be the last.
     */
    public AtrafAbsListView(AbsListView aView) {
    	this.absView = aView;
    	this.methodsListener = null;
    	this.cachePriority = CachePriority.NORMAL;
    	this.pageId = 1;
    	this.pageMax = 0;
    	this.memPageId = 0;   
    	this.headerView = null;

	}
    
    public void setPageLoader(PageLoader aPageLoader) {
        pgLoader = aPageLoader;
    }

    /**
     * Callback set by setListener; of its methods, only doneParsing is called from this class.
     */
    public interface Methods
    {
        public void doneParsing(PageLoader pageLoader);
        public void setParams(HashMap<String, Object> aParams);
        public HashMap<String, Object> getScreenParams();
        public void addFooterView(View _footerView);
    }
    
    public void setListener(Methods aListener) {
        methodsListener = aListener;
    }
    
    /**
     * Removing the list and adding it back at its old index takes it through detach and attach
     * while it keeps its place among its siblings.
     */
    public void refreshViews() {
    	ViewGroup parent = (ViewGroup)absView.getParent();
    	int index = parent.indexOfChild(this.absView);
    	parent.removeView(this.absView);
    	parent.addView(this.absView, index);
    }
    
    
    /**
     * clearView must be set before invalidateViews so the adapter reports zero rows; only then is
     * the adapter dropped. The matching tab image is then tinted by multiplying it with opaque
     * black.
     */
    public void onDetachedFromWindow () {

    	if (absView!=null) {

			if (headerView!=null) headerView.setVisibility(View.GONE);
			clearView = true;
			absView.invalidateViews();
			absView.setAdapter(null);
			
			if (params.get("tabid")!=null) {
 				
				int tabid = Integer.valueOf((String)params.get("tabid"));
				if (((AtrafMain)absView.getContext()).findViewById(tabid)!=null) {
            
					ImageView target = (ImageView)((FrameLayout)((AtrafMain)absView.getContext()).findViewById(tabid)).findViewWithTag("tabimg");
					Drawable d = target.getDrawable();
				    d.setColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY);
				}
			}
		}
    	
    }
    
    /**
     * Everything after the network check needs a connection; without one, only a message label is
     * set and no adapter or listener is installed.
     */
    public void onAttachedToWindow() {

    	if (absView!=null) {
  
    		// Tracker
    		if (params.get("screenName")!=null) {
    			// Send a screen view.
    			((AtrafMain)absView.getContext()).GASend((String)params.get("screenName"));
    			
    		}

    		
    		// Any value under "cache_priority" switches to HIGH; nothing in this class sets it
    		// back to NORMAL.
    		if (params.get("cache_priority")!=null) cachePriority = CachePriority.HIGH;
    		
    		if (params.get("tabid")!=null) {
    			int tabid = Integer.valueOf((String)params.get("tabid"));
    			
    				ImageView target = (ImageView)((FrameLayout)((AtrafMain)absView.getContext()).findViewById(tabid)).findViewWithTag("tabimg");
    				Drawable d = target.getDrawable();
    			    // Replaces the black multiply filter that was set on detach with an additive
    			    // one.
    			    d.setColorFilter(0x00ffffff, PorterDuff.Mode.ADD);
    				
    			
    		}
    		
    		if ((String)params.get("title")!=null) {

    				((TextView)((AtrafMain)absView.getContext()).findViewById(R.id.titleView)).setText((String)params.get("title"));
    			
    		}
    		
    		
    		
    		if (((AtrafMain)absView.getContext()).checkNetworkConnection(false)) {
    			
    			// Activate
    			final int cellLayoutId = Integer.valueOf((String)params.get("cellLayoutId"));
    			
            // After a fling ends, every on-screen child that is still partly transparent is set
            // back to full opacity and redrawn.
            absView.setOnScrollListener(new AbsListView.OnScrollListener() {
        	    
        	    boolean isFlinging = false;
        		
        		@Override
        		public void onScrollStateChanged(AbsListView view, int scrollState) {
        			try{
        				if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING) isFlinging = true;
        				else if (isFlinging){
        						isFlinging = false;
        						for (int g=0; g<view.getChildCount(); g++) {
        							if (view.getChildAt(g).getAlpha() < 1.0f) view.getChildAt(g).setAlpha(1.0f);
        						}
        		        		view.invalidateViews();
        				}
        			}
        			catch (Exception e) {}
        		}
        		@Override
        		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	    }
             });
            
            
            absView.setAdapter(new BaseAdapter()
            {
            	
                @Override
                public int getCount () {
                    // Counts one extra row for the footer, which getView serves at index
                    // elementsObj.size().
                    if (pgLoader != null && !clearView) return pgLoader.getCount() + (footerView!=null ? 1 : 0);
                    else {
                    	clearView = false;
                    	return 0;
                    }   
                }

                @Override
                public Object getItem (int position) {
                	// The footer row maps to no data item, so null is returned for it.
                	if (footerView!=null && position == pgLoader.elementsObj.size()) return null;
                    else return pgLoader.elementsObj.get(position);
                }

                @Override
                public long getItemId (int position) {
                    return 0;
                }

                @Override
                public View getView (final int position, View convertView, final ViewGroup parent) {

                    final View view;
                    
                    // Each of rows 0 to 2 is a fresh 68 dp spacer standing for one of the three
                    // empty maps inserted by load. The "headerView" tag lets the next branch
                    // refuse to recycle it as a cell.
                    if (headerView!=null && position>=0 && position<3) {
                    	// spacer cells underneath the floating header
                    	convertView = new View(absView.getContext());
            			convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, absView.getContext().getResources().getDisplayMetrics())));
            			
    					view = convertView;
    					convertView.setTag("headerView");
    					
                    }
		            else if (footerView != null && position == pgLoader.elementsObj.size()) { //footer
		            	view = footerView;
					} else {
	                    try {
	                    	boolean newCell = false;
	                    	
		                    //performance improvements by re-using existing views
		                    if (convertView == null || convertView==footerView || (convertView.getTag()!=null && ((String)convertView.getTag()).compareTo("headerView")==0) ) {
		                    	newCell = true;
		    					// The cell gets the screen params and its style once, at creation;
		    					// update then fills it for this position on every bind.
		    					convertView = AtrafCellView.inflate(absView.getContext(), cellLayoutId, null);
		    					
		    					((AtrafCellView)convertView).setParams(params);
		                		((AtrafCellView)convertView).style();
		                		
		                    }

		                    //convert view is a atrafcellview
		                    ((AtrafCellView)convertView).update(position, this);
		                    // grid cells need a fresh layout pass after being created
		                    if (newCell) {
		                    	
		                    	// getSuperclass() == GridView.class holds only when the list's
		                    	// class extends GridView directly; a plain GridView or a deeper
		                    	// subclass gets no delayed relayout.
		                    	if (absView.getClass().getSuperclass() == GridView.class) {
			                    	final AtrafCellView cv = (AtrafCellView)convertView;
			                    	absView.postDelayed(new Runnable() {
		                                @Override
		                                public void run() {
		                                	cv.requestLayout();
		                                }
		                            }, 1);
		                    	}
		                    	
		                    }
	                    } catch (Error e) {}
	                    	catch (Exception e) {}

	                    try {
		                    // Hides this cell's loading indicator unless a load for this page is
		                    // under way and the last page is not yet known.
		                    if (pageId!=memPageId || pageId==pageMax) AtrafMain.showSegmentLoadingIndicator(convertView, false);
		                    // After the current layout pass, checks whether this cell is the last
		                    // data row. If it is, it shows the cell's indicator, sets memPageId so
		                    // later cells do not trigger again, and calls load(false) one second
		                    // later. Example: after page 1 returns, pageId is 2, pageMax 0 and
		                    // memPageId 0, so the last row starts the page 2 request.
		                    if (pageId>pageMax && pageId!=memPageId) {
		                    	
		                    	final View checkLast = convertView;
		                    	absView.postDelayed(new Runnable() {
	                                @Override
	                                public void run() {
	                                	
	                                  try {
	                                	if (checkLast!=null && pgLoader!=null) {
		                                	int indx =  absView.getPositionForView(checkLast);
		                                	if (indx == pgLoader.getCount()-1 ) {
		                                        AtrafMain.showSegmentLoadingIndicator(checkLast, true);
		                                        memPageId = pageId; //disallow double loading
		                                        absView.postDelayed(new Runnable() {
		                                            @Override
		                                            public void run() {
		                                            	AtrafAbsListView.this.load(false);
		                                            }
		                                        }, 1000);
		
		                                	}
	                                	}
	                                	
	                                  } catch (Exception e) {}
	                                  
	                                }
		                    	}, 0);
		                    	
		                    }
	                    } catch (Error e) {}
	                    	catch (Exception e) {}
	                    view = convertView;
					}

                    return view;
                }
            });

            load(true);
            
            if (params.get("paralax")!=null) {
				int paralaxId = Integer.valueOf((String)params.get("paralax"));
				setImgParalaxID(paralaxId);
				
			}

    		} else {
    			
    			((AtrafMain)absView.getContext()).setMessageLabel(0, ((AtrafMain)absView.getContext()).currentLanguage.compareTo("EN")==0 ? "Network connection unavailable" : "חיבור רשת אינו זמין" );
    			
    		}
    	}
    }

    
    /**
     * Each page request is started from the previous one's onPostExecute, and pgLoader is replaced
     * only after the last page. A null reply stops the chain and leaves the old data. Example:
     * pageId 4 fetches pages 1 to 3, while pageId 1 or 2 fetches page 1 only.
     */
    public void reload()
    {    

    	// loads pages 1..pageId-1 one after another, then swaps in the combined result
    	Runnable reloadAllPages = new Runnable() {
    		// Page last requested; it is kept across calls because run() is invoked again for each
    		// page.
    		int pg=0;
    		PageLoader memPageLoader = null;
			public void run() {
				
				pg++;
				
				String xmlurl = (String) params.get("xmlurl") + "&page=" + pg;
				final HashMap<String, Object> dict = new HashMap<String, Object>();
				dict.put("target_url", xmlurl);
				dict.put("method", "get");
				dict.put("start_element", "entry");
				
				final int fpg = pg;
				bgProcess = new PageLoader.asyncParse() {
					@Override
					protected void onPostExecute(PageLoader newPgLoader) {
						if (newPgLoader==null) {
							Log.d("MSG", "aborting reload()");
					    } else {
		    				// The first page's loader becomes the accumulator, and the elements of
		    				// later pages are appended to it.
		    				if (memPageLoader==null) memPageLoader = newPgLoader;
		    				else memPageLoader.elementsObj.addAll(newPgLoader.elementsObj);
		    				//reload data and refresh listview when completed.
		    				if (fpg<pageId-1) {
		    					run();
		    				} else {
		    					
		    					pgLoader = memPageLoader;
		    					// The combined loader is a fresh object without spacer maps, so
		    					// they are inserted here.
		    					if (headerView!=null) for (int i=0; i<3; i++) pgLoader.elementsObj.add(0, new HashMap());
		    					absView.invalidateViews();

		    					//collect
		    					doneLoading();
		    					
		    			        if (methodsListener!=null) methodsListener.doneParsing(pgLoader);
		    					
		    			    }

					    }
		    		}
				};
				bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
				
			}
			
		};
		
		absView.post(reloadAllPages);
    }

    /**
     * Starts one async fetch. resetPages restarts paging from page 1 and scrolls to the top; false
     * asks for the next page and appends it to the current data. The reply is applied in
     * onPostExecute on the UI thread.
     */
    public void load(final boolean resetPages) {
    	
    	
    	boolean isCached = false;
    			
    	// isCached records that rows were already on screen, which selects the black loading
    	// indicator for the messages screen.
    	if (pgLoader!=null && pgLoader.getCount()>0) {

    		isCached = true;
    		absView.invalidateViews();
    		
    	}
    	
    	if (resetPages) {
    		pageId = 1;
        	pageMax = 0;
        	memPageId = 0;
        	absView.setSelection(0);
    	}
        
     // Paging?
		final boolean pagingEnabled = params.containsKey("pagingEnabled");

    	// Without paging, pageId equals pageMax, so getView never sees pageId > pageMax and never
    	// asks for another page; after a reset both are 0.
    	if (!pagingEnabled) {
    		pageId = pageMax;
    	}
     // End Paging

    	bgProcess = new PageLoader.asyncParse() {
			@Override
			protected void onPostExecute (PageLoader newPgLoader) {
				
				if (pagingEnabled) {
    				if (resetPages) {
    		        	if (cachePriority==CachePriority.NORMAL) {
    		        		pgLoader = newPgLoader;
    		    	    }
    		        	else if (cachePriority==CachePriority.HIGH) {
    		        		// make sure there is data before reset the saved cache
    		        		if (newPgLoader!=null && newPgLoader.getCount()>0) pgLoader = newPgLoader;
    		        	}
    					
    				} else {
    					// A null or empty page marks the end: pageMax becomes pageId, which stops
    					// further page loads.
    					if (newPgLoader!=null && newPgLoader.getCount()>0) {
    						if (pgLoader!=null && pgLoader.getCount()>0) pgLoader.elementsObj.addAll(newPgLoader.elementsObj);
    						else pgLoader = newPgLoader;
    					} else {
    						// empty page: no more pages to load
    						pageMax = pageId;
    					}
    				}
    				
    				// Advances only while the end is unknown. Example: if page 3 comes back empty,
    				// pageMax becomes 3 and pageId stays 3, so getView hides indicators because
    				// pageId == pageMax.
    				if (pageId>pageMax) pageId++;
    				
				} else {
					// Set the API response to our pageLoader object!
			    	if (cachePriority==CachePriority.NORMAL) {
			        	pgLoader = newPgLoader;
			    	}
			    	else if (cachePriority==CachePriority.HIGH) {
			    		// make sure there is data before reset the saved cache
			    		if (newPgLoader!=null && newPgLoader.getCount()>0) pgLoader = newPgLoader;
			    	}
				}
				
				((AtrafMain)absView.getContext()).showLoadingIndicator(false);
	        	
	        	// Inserts three empty maps at the front of a newly taken result to back the spacer
	        	// cells at positions 0 to 2. An exception here, such as from a null pgLoader, is
	        	// swallowed.
	        	if (headerView!=null && pgLoader==newPgLoader) {
	        		try{
	        			for (int i=0; i<3; i++) pgLoader.elementsObj.add(0, new HashMap());
	        			absView.invalidateViews();
	            	}catch (Exception e) {}
	        	} 
	        	
		        absView.invalidateViews();
					
    			//collect
		        doneLoading();
    	        
    	        // Called on every reply, including dropped ones, so doneParsing may receive the
    	        // old loader or, with NORMAL priority, a null one.
    	        if (methodsListener!=null) methodsListener.doneParsing(pgLoader);
        	}
        		
			};
			
            // Request settings for PageLoader; with "post", each form field is copied under its
            // own key next to the request settings.
            final HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("target_url", params.get("xmlurl"));
            if (params.containsKey("post")) {
            	
                HashMap<String, Object> postDict = (HashMap<String, Object>)params.get("post");
                dict.put("method", "post");
                for (Object key:postDict.keySet().toArray()){
                	String val = (String)postDict.get((String)key);
                	dict.put((String)key, val);
                }
            }
            else dict.put("method", "get");
            dict.put("start_element", "entry");
    	    if (params.containsKey("collect_nrdata")) { dict.put("collect_nrdata", "yes"); }
            if (pagingEnabled) {
            	// The page number is joined to xmlurl with '&', using pageId as it stands before
            	// this reply advances it.
            	dict.put("target_url", (String) params.get("xmlurl") + "&page=" + pageId);
            }
    	    bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
    	    
			// The full-screen indicator appears only for first or unpaged loads; next-page loads
			// rely on the per-cell indicator set in getView.
			if (!pagingEnabled || resetPages) {
				if (params!=null && params.get("screenName")!=null && ((String)params.get("screenName")).compareTo("messages")==0 && isCached==true) {
					((AtrafMain)absView.getContext()).showLoadingIndicatorBlack(true);
				}
				
		        else ((AtrafMain)absView.getContext()).showLoadingIndicator(true);
			}
			
    }
    
    /**
     * Keeps the fling opacity reset and, on each scroll, shifts the image with id imgparalaxid in
     * every visible row by 150 times the row's top divided by the list height. Example: a top of
     * -200 in a 1000 px list gives setScrollY(-30).
     */
    public void setImgParalaxID(final int imgparalaxid) {
    	
    	if (absView!=null) {
			absView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				boolean isFlinging = false;
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
    				if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING) isFlinging = true;
    				else if (isFlinging){
    					isFlinging = false;
    					for (int g=0; g<view.getChildCount(); g++) {
							if (view.getChildAt(g).getAlpha() < 1.0f) view.getChildAt(g).setAlpha(1.0f);
						}
    					view.invalidateViews();
    				}

				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					for (int i=0; i<visibleItemCount; i++) {
						try{
							
							// 0 is the top of the grid, top is less and more negative with scroll down
							float top = view.getChildAt(i).getTop();
							ImageView v = (ImageView)((ViewGroup)view.getChildAt(i)).findViewById(imgparalaxid);
							if (v!=null) {
									int ypix = (int)( 150f * (top/(float)view.getHeight() ) );
									v.setScrollY(ypix ); 
							}
						}
						catch(Error e){ break;} catch(Exception er) { break; }
					}
				
				}
			   });
		}
    }
    
    /**
     * Hook run after each load or reload is applied and before the listener is told; it is empty
     * here, and subclasses may override it.
     */
    protected void doneLoading() {}

	/**
	 * views[0] and views[1] must share one parent. They are moved into a floating header placed in
	 * the main content area, or that header is reused if views[0] already sits in one. A scroll
	 * listener then slides the header out of sight as the list scrolls down.
	 */
	public void setViewHeaders(final View[] views) {

		// Runs at once, not posted: the list's first reply may already be queued, and it adds
		// the spacer rows only once headerView is set.
		new Runnable() {
			
			public void run() {
				ViewGroup parentView = (ViewGroup)views[0].getParent();
				if (parentView.getTag()!=null && ((String)parentView.getTag()).compareTo("onlineScreenHeader")==0) {
					// Header already built: reuse it
					
					headerView = parentView;
						headerView.scrollTo(0,0);
						headerView.setVisibility(View.VISIBLE);
					
				}
				else {
					FrameLayout hv = new FrameLayout(absView.getContext());
					hv.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, absView.getContext().getResources().getDisplayMetrics())));
					hv.setTag("onlineScreenHeader");
					
					((ViewGroup.MarginLayoutParams) hv.getLayoutParams()).height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
					
					headerView = hv;
						
						View bgBlack = new View(absView.getContext());
						bgBlack.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, absView.getContext().getResources().getDisplayMetrics())));
			        	bgBlack.setBackgroundColor(0xff000000);
					
						((ViewGroup)headerView).addView(bgBlack);
			        	
			        	// Both views leave their old parent before being added to the header,
			        	// because addView throws while a child still has a parent.
			        	parentView.removeView(views[0]);
			        	parentView.removeView(views[1]);
			        	
			        	((ViewGroup)((AtrafMain)absView.getContext()).mainView.findViewById(R.id.contentViews)).addView(headerView);
			        	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)views[0].getLayoutParams();
			        	mlp.topMargin = 0;
			        	((ViewGroup)headerView).addView(views[0]);
			        	

			        	ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)views[1].getLayoutParams();
			        	// views[1] sits 28 dp below the top of the header, over the 68 dp black
			        	// strip.
			        	mlp1.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, absView.getContext().getResources().getDisplayMetrics());
			        	((ViewGroup)headerView).addView(views[1]);
			        	
				}

			}
			
		}.run();

		absView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// State carried between scroll callbacks: memScroll and dir track the change in the
			// list's scroll offset, while memTop and memCell hold the first visible child and its
			// top. A memTop of -1000 means no callback has run yet.
			int memScroll = 0;
			int scrollBy = 0;
			int maxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, absView.getContext().getResources().getDisplayMetrics()); //transform to px
			int currScroll = 0;
			int dir = 0;
			int memTop = -1000;
			Object memCell = null;
			
			
			// dir > 0 means the last step scrolled the content down. In that case the list is
			// scrolled by the header's remaining distance, so the onScroll calls that follow carry
			// the header the rest of the way. Returning false keeps normal list touch handling.
			View.OnTouchListener touchListener = new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	int action = event.getAction();
			    	if (action == MotionEvent.ACTION_UP) {
			        // Drag Ended: snap the header fully open or fully closed
			    		
			    		if (dir>0) {
		    				if (headerView.getScrollY()<maxHeight) absView.smoothScrollBy(maxHeight-headerView.getScrollY(), 500);
		    				
		    			} else if (dir<0) {
		    				if (headerView.getScrollY()>0) absView.smoothScrollBy(-headerView.getScrollY(), 500);
		    			}
			    		
			    	}
			    	
			        return false;
			    }
			};
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				expandScroll();
				
			}
			
			// Moves the header by how far the first visible child rose since the last call,
			// clamped to the range 0 to maxHeight. Example with maxHeight 204 px: header at 100,
			// child top going from -50 to -80 gives scrollBy 30 and header 130; a step of 120
			// would clamp it at 204.
			public void expandScroll() {
				try{
					// meassure scrolling by the offset of the cell
					currScroll = ((AtrafCarpetView2)absView).computeVerticalScrollOffset();
					dir = currScroll - memScroll;
					memScroll = currScroll;
					
					
						// On the first call only, a starting top is recorded and the snap touch
						// listener is installed.
						if (memTop==-1000) {
							memTop = absView.getChildAt(0).getTop();
							absView.setOnTouchListener(touchListener);
						}
						scrollBy = -(absView.getChildAt(0).getTop() - memTop);
						
						
						
						if (memCell==null) memCell = absView.getChildAt(0);
						if (memCell!=absView.getChildAt(0)) scrollBy = dir; //too many changes, dont use smart scroll hack
					
					
			    	if ( headerView.getScrollY() + scrollBy <= 0 ) headerView.scrollTo(0,0);
			    	else if ( headerView.getScrollY() + scrollBy >= maxHeight ) headerView.scrollTo(0,maxHeight);
			    	else headerView.scrollBy(0, scrollBy);
			    
					
					memCell = absView.getChildAt(0);
					memTop = absView.getChildAt(0).getTop();
				} catch (Exception e) {}
				
			}

			
		});
	}
	
}
