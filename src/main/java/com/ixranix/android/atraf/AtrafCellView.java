/*
 * A RelativeLayout cell that binds one adapter record, a HashMap, to its cellTextView and
 * cellImageView children, each naming its key through getDataMapId. Touches go through a
 * GestureDetector, and taps, double taps and long presses are debounced by clickLock, which a
 * posted runnable clears after one second. A tap looks up the cell's record in the parent
 * AbsListView and passes it to onItemClicked. Images come from AtrafMain's imageCache, or on a
 * miss from a PageLoader.asyncImgLoad task that fills the cache. cellIndex holds the last bound
 * position, so a late image for a recycled cell is dropped.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class AtrafCellView extends RelativeLayout {
	/**
	 * Cast in every constructor, so a context that is not an AtrafMain throws.
	 */
	AtrafMain main;
	
	public AtrafCellView(Context context) {
		super(context); 

		gestureDetector =  new GestureDetector(context,gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
		main = (AtrafMain) context;	
	}
	
	public AtrafCellView(Context context, AttributeSet attrs){
		super(context, attrs);
		/*
		 * constructor with attrs is needed when the view is inflated from XML
		 */

		gestureDetector =  new GestureDetector(context,gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
		main = (AtrafMain) context;
	}
	
	public AtrafCellView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		
		gestureDetector =  new GestureDetector(context,gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
		main = (AtrafMain) context;
	}

	/**
	 * True while a click is being debounced; style() sets it and update() clears it.
	 */
	boolean clickLock = false;
	GestureDetector gestureDetector;
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Returns true only for the first call within one second, e.g. a tap fires onClick and a
		// second tap 300 ms later finds the lock and is ignored.
		public boolean setLock(){
			if(clickLock){
				return false;
			}
			clickLock = true;
			AtrafCellView.this.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					clickLock = false;
				}
			}, 1000);
			return true;
		}
		
	    @Override
	    public boolean onDown(MotionEvent e) {return true;}
	    @Override 
	    public boolean onSingleTapConfirmed(MotionEvent e) {return true;}
	    
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	if(setLock()){
	    		onClick(null);
	    	}
	    	
	    	return true;
	    }
	    
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	if(setLock()){
	    		onClick(null);
	    	}
	    	
	        return true;
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent e) {
	    	// The lock result is ignored here, so a long press can still reach onClick while
	    	// locked.
	    	setLock();
	    	
	    	if(!onLongClick()){
	    		onClick(null);
	    	}
	    }
	};
	
	public void style(){
		// Blocks clicks until update runs or a pending unlock runnable fires.
		clickLock = true;
	}
	
	@SuppressWarnings("unchecked")
	public void update(int position, BaseAdapter adapter){
		clickLock = false;
		// A rebound cell starts visible; only a first-time fade hides it again below.
		setAlpha(1.0f);
		
		HashMap<String, Object> record = (HashMap<String, Object>) adapter.getItem(position);
		
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = getChildAt(i);
			
			// Exact class match, so subclasses of the cell views are skipped; only direct children
			// are bound.
			if(child.getClass() == cellTextView.class)
				setText((cellTextView) child, record);

			if(child.getClass() == cellImageView.class)			
				setImage(position, (cellImageView) child, record);
		}
	}
	
	public void setText(cellTextView tv, HashMap<String, Object> record){
		//{@ data map id may list several keys like "footer,header"; the first key present in the record is used
		if(tv.getDataMapId().contains(",")==false){
			tv.setText((String)record.get(tv.getDataMapId()));	
		}else{//means if there are ","
			String[] keyArr = tv.getDataMapId().split(",");
			for(String key: keyArr){
				if(key.trim().length() > 0 && record.containsKey(key.trim())){
					tv.setText((String)record.get(key.trim()));
					break;
				}
			}
		}
	}
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}
	
	int cellIndex;
	@SuppressWarnings("unchecked")
	public void setImage(final int position, final cellImageView imgview, final HashMap<String, Object> record){
		// Image views with no key keep their content and leave cellIndex unchanged.
		if(imgview.getDataMapId()==null || imgview.getDataMapId().length()==0){
			return;
		}
		
		cellIndex = position;	
		// Cleared so a recycled cell does not show its old image while loading.
		imgview.setImageDrawable(null);		
		
		// Reduces to: the record has a non-null value for this key.
		if(imgview.getDataMapId() != null 
				&& (imgview.getDataMapId() == null 
				|| record.get(imgview.getDataMapId()) != null)){//it contains image	
			
			/******************{@fadeInEffect*******************/
			boolean startFadeInEffect = false;
			if(fadeInEffect){
				// The marker is written into the adapter's record itself, so the fade runs only
				// the first time that record is bound.
				if(record.get("visited") == null){//indicates if cell is visited before or not and if not flags it for applying fadeInEffect 
					// The param value is the id of the image view to fade, as a string; a
					// non-numeric value throws NumberFormatException.
					int fadeInImgId = Integer.valueOf((String)(params.get("fadeInEffect")));
					if(fadeInImgId == imgview.getId()){//if this is the one that must apply fadeInEffect
						record.put("visited", "yes");
						startFadeInEffect = true;
						// The cell stays hidden until its image is set or fails to load.
						this.setAlpha(0.0f);
					}
				}
			}
			final boolean f_startFadeInEffect = startFadeInEffect;
				
			final String imgURL = (String) record.get(imgview.getDataMapId());
			
			BitmapDrawable imgDrawable = null;
			// Cache reads and writes lock on the cache object.
			synchronized (main.imageCache) {
				if(main.imageCache.get(imgURL) != null){
					imgDrawable = new BitmapDrawable(getResources(), main.imageCache.get(imgURL));
				}
			}
			// A recycled bitmap cannot be drawn, so it is treated as a miss and loaded again.
			if(imgDrawable != null && imgDrawable.getBitmap().isRecycled()){
				imgDrawable = null;
			}
			
			if(imgDrawable != null){
				imgview.setImageDrawable(imgDrawable);
			
				if(startFadeInEffect){
					startAnimation(fadeIn);
					setAlpha(1.0f);
				}
			} else {
				// Runs on the thread pool so several cells can load at once; onPostExecute runs on
				// the UI thread.
				new PageLoader.asyncImgLoad(){
			        @Override
			        protected void onPostExecute(Drawable newImgDrawable) {
			        	if(newImgDrawable != null){
				        	synchronized (main.imageCache) {
				        		// Cached even if the cell has moved on, so a later binding of that
				        		// position hits the cache.
				        		main.imageCache.put(imgURL, ((BitmapDrawable)newImgDrawable).getBitmap());
							}
				        	
				        	// only show the image if this cell still displays the same position
				        	if(position == cellIndex){
				        		if(newImgDrawable != null 
				        					&& ((BitmapDrawable)newImgDrawable).getBitmap() != null 
				        					&& ((BitmapDrawable)newImgDrawable).getBitmap().isRecycled()){
				        			return;
				        		}
				        		imgview.setImageDrawable(newImgDrawable);
				        		
				        		if(f_startFadeInEffect){
				        			startAnimation(fadeIn);
									setAlpha(1.0f);
				        		}
				        	}

			        	} else if(f_startFadeInEffect && position == cellIndex){
			        		// A failed load still makes a faded cell visible, without the
			        		// animation.
			        		setAlpha(1.0f);
			        	}
			        }
			    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
			}
		}
	}// setImage
	
	/**
	 * Created only by setParams when "fadeInEffect" is present; null otherwise.
	 */
	AlphaAnimation fadeIn;
	
	/**
	 * The argument is unused; the position comes from getPositionForView, and a parent that is not
	 * an AbsListView throws ClassCastException.
	 */
	public void onClick(View v) { 
		//search for position number 
		AbsListView parentView = (AbsListView) this.getParent();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> record = (HashMap<String, Object>) parentView.getItemAtPosition(
								parentView.getPositionForView(this));
		
		onItemClicked(record);
	}
	
	/**
	 * Empty hook; subclasses override it to act on the clicked record.
	 */
	public void onItemClicked(Object rec){
		
	}
	
	boolean fadeInEffect = false;
	HashMap<String, Object> params;
	public interface itemDataMapListener{
		public void 	setData	(String key, Object data);
		public Object 	getData	(String key);
		public String 	getDataMapId();
	}
	
	/**
	 * Must run before update when fading is wanted, since setImage reads params and fadeIn; the
	 * key alone turns fading on, and the animation runs from alpha 0.2 to 1 over 300 ms.
	 */
	public void setParams(HashMap<String, Object> in_params){
		params = in_params;
		
		if(params.containsKey("fadeInEffect")){
			fadeInEffect = true;
			fadeIn = new AlphaAnimation(0.2f, 1.0f);
			fadeIn.setDuration(300);			
		}
	}
	
	/**
	 * The default true means a long press is consumed and no click follows.
	 */
	protected boolean onLongClick(){return true;}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// All touches go to the detector, whose result decides whether the event is consumed.
		return gestureDetector.onTouchEvent(ev);
	}
	
}
