/*
 * A GridView whose attach/detach, screen params and footer are handled by an anonymous
 * AtrafAbsListView subclass held in a field. When that helper calls doneLoading, the grid fills in
 * and shows the search-filter bar of the host activity, then clears the activity's
 * tagSearchParams. The bar is only touched when the screen params name the "online" screen. Its
 * text comes from the helper's pgLoader.nrData entry "searchTextLine". Any Exception or Error
 * raised while building the bar is swallowed, so a missing view or key leaves the bar as it was.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Grid that hands loading, attach/detach, params and footer to an AtrafAbsListView helper, which
 * every constructor creates. The context must be an AtrafMain.
 */
public class AtrafCarpetView2 extends GridView implements AtrafAbsListView.Methods{
	/**
	 * The filter bar is shown before tagSearchParams is cleared, and the cast needs the context to
	 * be an AtrafMain or it throws ClassCastException.
	 */
	AtrafAbsListView atrafAbsListView = new AtrafAbsListView(this){
		@Override
		protected void doneLoading(){
			showSearchFilterview();
			
			((AtrafMain)getContext()).tagSearchParams = null;
		}			
	};
	
	public AtrafCarpetView2(Context context) {
		super(context);
		// Only this constructor sets the hardware layer, full-size params, black background, no
		// fading edges and scale; the XML constructors skip all of it.
		setLayerType(LAYER_TYPE_HARDWARE, null);
		
		setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT));
		
		this.setBackgroundColor(Color.BLACK);
			
		this.setFadingEdgeLength(0);
		this.setHorizontalFadingEdgeEnabled(false);
		this.setVerticalFadingEdgeEnabled(false);
		
		// Draws the grid 2% larger about its pivot without changing its layout size.
		this.setScaleX(1.02f);
		this.setScaleY(1.02f);
	}
	
	public AtrafCarpetView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AtrafCarpetView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Spacing is given in dp, converted with the display density and truncated, e.g. 3 dp at
	 * density 1.5 gives 4.5, stored as 4 px.
	 */
	public AtrafCarpetView2(Context inContext, int column, float hSpaceing, float vSpaceing) {
		this(inContext);
		this.setNumColumns(column);
		
		this.setHorizontalSpacing((int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 
								hSpaceing,
								getResources().getDisplayMetrics()));

		this.setVerticalSpacing((int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 
								vSpaceing,
								getResources().getDisplayMetrics()));
	}
	
	@Override
	protected void onDetachedFromWindow(){
		// The helper is told before the grid itself detaches.
		atrafAbsListView.onDetachedFromWindow();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow(){
		// Super attaches first, and only then is the helper notified.
		super.onAttachedToWindow();
		
		atrafAbsListView.onAttachedToWindow();
	}
	
	@Override
	public void setParams(HashMap<String, Object> inParams){
		// The map is kept by reference, so later changes by the caller show through
		// getScreenParams.
		atrafAbsListView.params = inParams;
	}

	@Override
	public HashMap<String, Object> getScreenParams(){
		return atrafAbsListView.params;
	}
	
	@Override
	public void addFooterView(View l){
		// The view is only stored on the helper; nothing here adds it to the grid.
		atrafAbsListView.footerView = l;
	}
	
	/**
	 * Shared by every instance and built once, sized from the filter view's height at first use;
	 * later height changes do not resize it.
	 */
	public static ImageSpan arrowDownImgSpan = null;
	public void showSearchFilterview(){
		try {
			if (getScreenParams().get("screenName") != null
					&& ((String) getScreenParams().get("screenName")).compareTo("online") == 0) {
				((TextView) ((AtrafMain)getContext()).findViewById(R.id.searchFilterText))
											.setTypeface(((AtrafMain)getContext()).tfAlmoniRegular);
				((TextView) ((AtrafMain)getContext()).findViewById(R.id.searchFilterArrowText))
											.setTypeface(((AtrafMain)getContext()).tfAlmoniRegular);
				
				String txt = ((String) ((atrafAbsListView.pgLoader.nrData.get("searchTextLine"))));
				// Collapses ",\n," to one newline, e.g. "a,\n,b" becomes "a\nb"; a null text
				// throws here and is swallowed below.
				txt = txt.replace(",\n,", "\n");
				
				//{@ show arrow down icon
				SpannableStringBuilder sb = new SpannableStringBuilder();
				if (arrowDownImgSpan == null) {
					BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.icons_down);
				
					int viewHeight = ((AtrafMain)getContext()).findViewById(R.id.searchfilterview).getHeight();
					
					// About 1/14 of the height, e.g. height 140 gives nV 10 and bounds
					// (0,-10,140,130), a square icon raised 10 px from the baseline.
					float nV = viewHeight * 0.071428575f;
					bd.setBounds(new Rect(0, -(int) nV, viewHeight, viewHeight - (int) nV));
					arrowDownImgSpan = new ImageSpan(bd, ImageSpan.ALIGN_BASELINE);
				}
				
				// A single space carries the arrow span so the icon sits before the text.
				sb.append(" ", arrowDownImgSpan, 0);
				sb.append(txt);
				
				((TextView) ((AtrafMain)getContext()).findViewById(R.id.searchFilterArrowText)).setText(sb);					
				((TextView) ((AtrafMain)getContext()).findViewById(R.id.searchFilterText)).setText("        " + txt);
				
				((AtrafMain)getContext()).findViewById(R.id.searchfilterview).setVisibility(View.VISIBLE);
			}			
		} catch (Error | Exception e) {}
	}
	
	/**
	 * Nothing to do after parsing; the work happens in doneLoading.
	 */
	@Override
	public void doneParsing(PageLoader pgLoader) {}	
	
	/**
	 * Widens the protected View method to public so code outside the view can read it.
	 */
	@Override
	public int computeVerticalScrollRange(){
		 return super.computeVerticalScrollRange();
	}
	
	@Override
	public int computeVerticalScrollOffset(){
		return super.computeVerticalScrollOffset();
	}
	
}
