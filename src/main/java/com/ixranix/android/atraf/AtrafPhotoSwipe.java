/*
 * Shows a set of images as full-screen pages in a horizontal strip that snaps to whole pages, with
 * an optional caption under each page. After a one-second delay, each page starts loading its
 * image in the background while a spinning indicator holds its place. A double tap or a two-finger
 * pinch opens a zoomed copy of the current page that can be panned, pinched and closed. When a
 * load fails or runs out of memory, every loaded bitmap is freed and that page is fetched again.
 * The context must be an Activity and must also be an AtrafMain, because the code casts it to
 * both.
 */
package com.ixranix.android.atraf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AtrafPhotoSwipe {
	Context context;
	HorizontalScrollView sv;
	String[] imgURL;
    /**
     * Only logs when the object is collected and then defers to the superclass.
     */
    @Override
	protected void finalize() {
		Log.d("MSG", "AtrafPhotoSwipe finalized");
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public AtrafPhotoSwipe(Context context, String[] imgURL, String[] title, int indx) {
		try{
			this.context = context;
			AtrafMain.createLoadingIndicatorDrawable(context, 24);
			
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			final int fnumImages = imgURL.length; // number of images, used by the delayed loader below
			
			this.imgURL = imgURL;
			
			// Logs the page index each time the scroll offset crosses into another page; with
			// 720-px pages, l = 1500 gives index 2.
			sv = new HorizontalScrollView(context){
				int memIndex = -1;
				@Override
				protected void onScrollChanged(int l,int t,int oldl,int oldt) {
					int index = l/getWidth();
					if(index != memIndex) {
						Log.d("MSG", ""+index);
						memIndex = index;
					}
				}
			};

			sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			sv.setBackgroundColor(0xFF000000);
			sv.setHorizontalScrollBarEnabled(false);

			sv.setOnTouchListener(new View.OnTouchListener() {
				ViewGroup zoomView;
				@Override
				@SuppressLint("NewApi")
				public boolean onTouch(View v, MotionEvent event) {
					HorizontalScrollView svf = (HorizontalScrollView) v;
					// Each page is the screen-wide FrameLayout at the start of the strip, so its
					// right edge equals the page width and serves as the snap step.
					int pageSize = ((ViewGroup) svf.getChildAt(0)).getChildAt(0).getRight();
					boolean z = false;
					if(event.getPointerCount()>1 && event.getAction() == MotionEvent.ACTION_MOVE) {
						if(zoomView == null) {
							// p is the scroll offset captured at the last fresh tap, so p/pageSize
							// is the current page; p = 1440 with 720-px pages picks page 2.
							ImageView img = (ImageView) ((ViewGroup) ((ViewGroup) svf.getChildAt(0)).getChildAt(p/pageSize)).getChildAt(0);
							Point cp = new Point();
							cp.set((int)event.getX(), (int)event.getY());
							ViewGroup newZoomView = zoomImage(img, cp, true);
							// zoomImage returns null while a zoom view is already shown, so only
							// the first zoom view is kept for this gesture.
							if(newZoomView != null) { zoomView = newZoomView; }
						}
						// Later pinch events go to the zoom view, so its own listener does the
						// scaling.
						if(zoomView != null) { zoomView.dispatchTouchEvent(event); }
						z = true;
					} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
						// Each new touch clears the pinch target, so the next pinch builds a fresh
						// zoom view.
						zoomView = null;
						// a second tap shortly after the first one opens the zoomed view
						if(event.getPointerCount() < 2 && timestamp > 0 
                            	&& (event.getDownTime() - timestamp) < 200) {
                       	 	// The second tap must land within 100 px of the first tap
                       	 	// horizontally.
                       	 	if(Math.abs(event.getX() - memX) < 100 ) {
                       	 		ImageView img = (ImageView) ((ViewGroup) ((ViewGroup) svf.getChildAt(0)).getChildAt(p/pageSize)).getChildAt(0);
	       	 	        		Point cp = new Point();
		                        cp.set((int)event.getX(), (int)event.getY());
                       	 		// Opens a fixed 4x view centred on the tap and keeps no reference
                       	 		// to it.
                       	 		zoomImage(img, cp, false);
                       	 	}
                       	} else {
							// A first tap records its time, its x position and the scroll offset
							// that is used as the snap origin on release.
							timestamp = event.getDownTime();
                       	 	memX = event.getX();
                       	 	p = svf.getScrollX();
                       	}
						z = true;
					} else
					if(event.getAction() == MotionEvent.ACTION_UP) {
						// Snaps a page forward or back only when the drag went past a quarter
						// page; with 720-px pages, a 200-px drag exceeds 180 and moves to p+720.
						if(svf.getScrollX() - p > pageSize / 4) {
							svf.smoothScrollTo(p+pageSize, 0);
						} else if(svf.getScrollX() - p < -(pageSize / 4)) {
							svf.smoothScrollTo(p-pageSize, 0);
						} else {
							svf.smoothScrollTo(p, 0);
						}
						z = true;
					} else if(event.getAction() == MotionEvent.ACTION_MOVE && zoomView != null) {
						zoomView = null;
						z=true;
					}
					// A single-finger move returns false unless a pinch is in progress, so the
					// scroll view drags normally between taps.
					return z;
				}
				long timestamp = 0;
                float memX;
				int p = 0;
			});
			
			sv.setFocusable(true);
			sv.setClickable(true);
			
			
			//HORIZONTAL CONTAINER
			LinearLayout ll = new LinearLayout(context);
			// Wraps its content so the strip grows to the number of pages times the screen width.
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.HORIZONTAL);
			sv.addView(ll);

			for(int i=0; i<imgURL.length; i++) {
				ImageView img = new ImageView(context){
					@Override
					protected void finalize() {
						try {
							super.finalize();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				};
				// Each page is exactly one screen in size, which makes the width-based paging
				// above line up.
				img.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
				img.setPadding(10, 10, 10, 10);
				AnimationDrawable loadingIndicatorDrawable = AtrafMain.createLoadingIndicatorDrawable(context, 18);
				
				img.setScaleType(ImageView.ScaleType.CENTER);
				img.setImageDrawable(loadingIndicatorDrawable);
				loadingIndicatorDrawable.start();
				
				FrameLayout fl = new FrameLayout(context);
				fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				fl.addView(img);
	
				// Titles are optional: the title array may be shorter than the image list, and
				// null or empty entries add no caption.
				if(i<title.length && title[i] != null && title[i].length() > 0) {
					TextView ttv = new TextView(context);
					ttv.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ttv.getLayoutParams();
					lp.gravity = Gravity.BOTTOM;
					ttv.setTextSize(16);
					ttv.setTextColor(Color.WHITE);
					ttv.setGravity(Gravity.CENTER);
					ttv.setPadding(20, 20, 20, 20);
					// Draws a translucent dark band along the bottom of the page behind the white
					// caption text.
					ttv.setBackgroundColor(Color.parseColor("#55000000"));
					ttv.setText(title[i]);
					fl.addView(ttv);
				}
				ll.addView(fl);
			}
			

			final HorizontalScrollView svf = this.sv;
			
			// Overrides dispatchMessage, so any message posted to this handler starts loading
			// every page and then jumps to page indx.
			Handler h = new Handler(){
		        public void dispatchMessage(Message msg) {
		        	try {
		        		// The left edge of page indx is read before loading starts; page 0 is
		        		// already at offset 0, so no scroll is needed for it.
		        		int left = ((ViewGroup) svf.getChildAt(0)).getChildAt(indx).getLeft();
			        	for(int i=0; i<fnumImages; i++) {
			        		LoadImage(i);
			        	}
						if(left != 0) {
							svf.scrollTo(left, 0);
						}
		        	} catch (java.lang.OutOfMemoryError e1) { Log.d("MSG", "AtrafPhotoSwipe2 OutOfMemoryError"); }
			        catch(Exception e) {
						Log.d("MSG", "AtrafPhotoSwipe2 " + e.toString());
					}
		        }
			};
			
			// Loading and the jump to the first page run one second after construction, on the
			// thread that built this object.
			h.sendEmptyMessageDelayed(0, 1000);
			
			
		} catch(java.lang.OutOfMemoryError e1) {
			Log.d("MSG", "AtrafPhotoSwipe3 OutOfMemory");
			((AtrafMain) context).thisHandler.sendEmptyMessage(20);
		}	
		catch(Exception e) {
			Log.d("MSG", "AtrafPhotoSwipe3 " + e.toString());
		}
		
	}
	
	/**
	 * Builds a black overlay holding the page's own drawable, sized and scrolled so the touch
	 * point is centred, and attaches it over the activity content.
	 */
	@SuppressLint("NewApi") 
	public ViewGroup zoomImage(ImageView img, Point p, boolean isZooming) {
		FrameLayout zoomView = null;
		try {
			final ViewGroup rootView = (ViewGroup) ((AtrafMain) context).mainView.getParent();
			View isZoomAttached = rootView.getChildAt(rootView.getChildCount()-1);
			// Checks the topmost child of the view that holds mainView for the "photoSwipeView"
			// tag, so a second zoom view is never stacked on an open one.
			if( isZoomAttached.getTag() != null && ((String)isZoomAttached.getTag()).compareTo("photoSwipeView")==0) {
				zoomView = null;
			} else {
				float zoomScale;
				// A double tap opens the view at 4x, while a pinch starts it at 1x and scales it
				// gradually.
				if(isZooming == false) { zoomScale = 4; } else { zoomScale = 1; } 
				final Rect r = new Rect();
				img.getGlobalVisibleRect(r);
				ImageView zoomImg = new ImageView(context);
				zoomImg.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				// The zoom view shares the page's Drawable object, including a running loading
				// indicator.
				zoomImg.setImageDrawable(img.getDrawable());
				zoomImg.setScaleType(img.getScaleType());
				
				zoomView = new FrameLayout(context);
				zoomView.setBackgroundColor(0xFF000000);
				
				zoomView.setLayoutParams(new FrameLayout.LayoutParams((int)(r.width()*zoomScale),(int)(r.height()*zoomScale)));
				zoomView.setPadding(10, 50, 10, 0);
				final Point scrollTo = new Point();

		        // Centres the touch point in the visible area; with a 720-px wide page, 4x zoom
		        // and a tap at x = 360, the scroll is 1440 - 360 = 1080 inside a 2880-px wide
		        // view.
		        scrollTo.x = (int) (p.x * zoomScale - (r.width()/2));
		        scrollTo.y = (int) (p.y * zoomScale - (r.height()/2));

				zoomView.scrollTo(scrollTo.x, scrollTo.y);
				
				zoomView.setFocusable(true);
				zoomView.setClickable(true);
				zoomView.setTag("photoSwipeView");
				
				zoomView.addView(zoomImg);
				((Activity) context).addContentView(zoomView, zoomView.getLayoutParams());
				
				(zoomView).setOnTouchListener(new View.OnTouchListener(){
	                // Holds the last touch or pinch midpoint, the previous squared finger
	                // distance, tap timing for the double-tap close, and both finger positions
	                // from the last move.
	                Point p = new Point();
	                float memX = 0;
	                double memPinch = 0;
	                long timestamp = 0;
	                boolean isZooming = false;
                	boolean closeRequest = false;
                	boolean moveSequence = false;
                	Point checkZoom[] = new Point[2];
					@Override
					@SuppressLint("NewApi")
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							// a double tap closes the zoomed view on release
	                        if(event.getPointerCount() < 2 && timestamp > 0 
	                            	&& (event.getDownTime() - timestamp) < 250) {
	                       	 	if(Math.abs(event.getX() - memX) < 100) {
	                       	 		closeRequest = true;
	                       	 		return true;
	                       	 	}
	                       	} else { timestamp = event.getDownTime(); memX = event.getX(); }
	                       	 	
							// With two fingers down, the pan anchor is the midpoint between them.
							if(event.getPointerCount() < 2) {
		                        p.set((int)event.getX(), (int)event.getY());
							} else {
								p.set((int) (event.getX(1)+event.getX(0))/2, (int) (event.getY(1)+event.getY(0))/2);
							}
                       }	else
						if(event.getAction() == MotionEvent.ACTION_UP) {
							memPinch = 0;
							if(closeRequest) {
								// Clears the listener before sending a synthetic Back key-down to
								// the activity, so later events on this view are ignored.
								v.setOnTouchListener(null);
								KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
								((Activity)context).dispatchKeyEvent(ev);
								return true;
							}
						}	else
	                   	if(event.getAction() == MotionEvent.ACTION_MOVE) {
	                   		if (event.getPointerCount()==1) {
	                   			Point p2 = new Point();
	                   			p2.set((int)event.getX(), (int)event.getY());
	                   			int dx = p.x - p2.x;
	                   			int dy = p.y - p2.y;
	                   			// Cancels a horizontal pan step that would scroll past the left
	                   			// edge or past the view width minus the visible width; the
	                   			// vertical check below does the same with heights.
	                   			if(!(v.getScrollX()+dx<0) && !(v.getScrollX()+dx>v.getWidth()-r.width())){
	                   			} else { dx = 0; }
	                   			if(!(v.getScrollY()+dy<0) && !(v.getScrollY()+dy>v.getHeight()-r.height())){
	                   			} else { dy = 0; }
	                   			((FrameLayout) v).scrollBy(dx,dy);
	                   			p.set((int)event.getX(), (int)event.getY());
	                   		} else {
		                        closeRequest = false;
		                        if(checkZoom[0] == null) { checkZoom[0] = new Point(); checkZoom[1] = new Point(); }
		                        // Treats the gesture as a zoom only when the fingers moved in
		                        // opposite directions on either axis; if they moved the same way,
		                        // hyp keeps its old value and the scale stays 1.
		                        if(((event.getX(0) - checkZoom[0].x) / (event.getX(1) - checkZoom[1].x) < 0) || ((event.getY(0) - checkZoom[0].y) / (event.getY(1) - checkZoom[1].y) < 0)) { isZooming = true; } else { isZooming = false; }
		                        double hyp = memPinch;
		                        if(isZooming) {
		                        	// This is the squared distance, so its square root on the
		                        	// ratio below gives the change in finger spacing; a spacing
		                        	// change from 100 to 120 gives 14400/10000 = 1.44, and its
		                        	// root is 1.2.
		                        	hyp = Math.pow(((double)event.getX(0) - event.getX(1)),2.0) + Math.pow(((double)event.getY(0) - event.getY(1)),2.0);
		                        }
		                        // The first pinch move of a gesture sets the baseline, so the
		                        // ratio starts at exactly 1.
		                        if(memPinch == 0) { isZooming = true; memPinch = hyp; }
		                                
		                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();

		                        isZooming = true;
		                       if(isZooming)
		                       		p.set((int) (event.getX(1)+event.getX(0))/2, (int) (event.getY(1)+event.getY(0))/2);
		                       
		                        float zoomBy = (float) (hyp/memPinch);
		                        zoomBy = (float)Math.sqrt(zoomBy);
		                        // The width stays between 1x and 4x the page width; shrinking
		                        // below 1x stops the scaling and arms closeRequest, so lifting the
		                        // fingers closes the view.
		                        if((int)(lp.width * (zoomBy)) < r.width() * 4 && (int)(lp.width * (zoomBy)) >= r.width()) {
		                        } else if((int)(lp.width * (zoomBy)) < r.width()) {
		                        	closeRequest = true;
		                            zoomBy = 1;
		                            hyp = memPinch;
		                     	} else {
		                            zoomBy = 1;
		                     	        hyp = memPinch;
		                     	}
		                        lp.width = (int)(lp.width * (zoomBy));
		                        lp.height = (int)(lp.height * (zoomBy));
		                        Point scrollTo = new Point();
		                        scrollTo.x = (int) (p.x * zoomBy);
		                        scrollTo.y = (int) (p.y * zoomBy);
		                        // Shifts the scroll back by the anchor's share of the visible
		                        // width; with p.x = 400, a zoom of 1.2 and a width going from 720
		                        // to 864, the scroll is 480 - 400 = 80.
		                        scrollTo.x -= (int)((float)scrollTo.x/lp.width * r.width());
		                        scrollTo.y -= (int)((float)scrollTo.y/lp.height * r.height());
		                        if (isZooming) { v.scrollTo(scrollTo.x, scrollTo.y); }
		                        v.setLayoutParams(lp);
		                        memPinch = hyp;
		                        checkZoom[0].set((int) event.getX(0), (int) event.getY(0));
		                        checkZoom[1].set((int) event.getX(1), (int) event.getY(1));
	                   		}
	                   	}
						// Returns false so the view's own click handling still receives the event.
						return false;
					}
				});
			}
		} catch(Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}
		return zoomView;
	}
	
	/**
	 * Adds the strip on top of the activity content; loading runs after the delay whether or not
	 * this is called.
	 */
	public void show() {
		((Activity) context).addContentView(this.sv, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
	}

	private void LoadImage(final int index) {
		// === LOAD IMAGE ===
		try {
			Log.d("MSG", "LoadImage");
			// The ImageView is child 0 of each page's FrameLayout.
			final ImageView img = (ImageView) ((ViewGroup) ((ViewGroup) this.sv.getChildAt(0)).getChildAt(index)).getChildAt(0);
			// Only pages still showing the loading indicator are fetched, so pages that are
			// already loaded are skipped.
			if(img.getDrawable().getClass() == AnimationDrawable.class) {
				new PageLoader.asyncImgLoad(){
				    @Override
				    protected void onPostExecute(Drawable imgDrawable) {
				    	if(imgDrawable == null) {
				    		LoadImageRecovery(index);
				    	} else {
					    	try {
					           if(img.getDrawable().getClass() == AnimationDrawable.class) {
					        	   ((AnimationDrawable) img.getDrawable()).stop();
					           }	
				           
					           Bitmap imgBmap = ((BitmapDrawable) imgDrawable).getBitmap();
			
					           // Copies the result into a new ARGB_8888 bitmap, which uses 4 bytes
					           // per pixel, so a 1000x800 image needs about 3.2 MB; running out of
					           // memory here also triggers recovery.
					           Bitmap bmapMutable = Bitmap.createBitmap(imgBmap.getWidth(), imgBmap.getHeight(), Bitmap.Config.ARGB_8888); // mutable bitmap; 
				
					           Canvas c = new Canvas(bmapMutable);
								
					           Paint paint = new Paint();
					           c.drawBitmap(imgBmap, 0, 0, paint);			
	
					           	img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					           	img.setImageDrawable(new BitmapDrawable(AtrafPhotoSwipe.this.context.getResources(), bmapMutable));
					    	} catch(java.lang.OutOfMemoryError e1) { Log.d("MSG", "AtrafPhotoSwipe1 OutOfMemoryError"); LoadImageRecovery(index); }
					        catch(Exception e) { Log.d("MSG", "AtrafPhotoSwipe1 " + e.toString()); }
				    	}
				    }
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,imgURL[index],context);
				
			}	
		} catch(java.lang.OutOfMemoryError e1) {
			Log.d("MSG", "AtrafPhotoSwipe2 OutOfMemoryError");
			LoadImageRecovery(index);
		} catch(Exception e1) {
			Log.d("MSG", "AtrafPhotoSwipe2 " + e1.toString());
		}
		//	 === END LOAD IMAGE ===
	}
	
	/**
	 * Sends message 20 to the AtrafMain handler, frees every loaded bitmap, and reloads those
	 * pages. Pages still loading are left to their pending tasks.
	 */
	public void LoadImageRecovery(final int index) {
		try {
	    	Log.d("MSG", "LoadImageRecovery("+index+")");
	    	((AtrafMain) context).thisHandler.sendEmptyMessage(20);
	    	// free every loaded bitmap and put the loading indicator back
	    	for(int i=0; i<imgURL.length; i++) {
	    		// Each page's indicator is restored after its bitmap is recycled, and LoadImage
	    		// fetches the page again. This way no ImageView is left drawing a recycled bitmap.
	    		final ImageView clearImage = (ImageView) ((ViewGroup) ((ViewGroup) this.sv.getChildAt(0)).getChildAt(i)).getChildAt(0);
	    		if(clearImage.getDrawable().getClass() != AnimationDrawable.class) {
	    	    	((BitmapDrawable) clearImage.getDrawable()).getBitmap().recycle();
	        		final AnimationDrawable loadingIndicatorDrawable = AtrafMain.createLoadingIndicatorDrawable(context, 24);
	        		clearImage.setScaleType(ImageView.ScaleType.CENTER);
	        		clearImage.setImageDrawable(loadingIndicatorDrawable);
	        		loadingIndicatorDrawable.start();
	        		LoadImage(i);
	    		}
	    	}
	    	// Asks the VM to collect the recycled bitmaps before the new loads finish.
	    	System.gc();
		} catch(Exception e) {
			Log.d("MSG", "recovery: " + e.toString() );
		}
	}
}
