package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;

/**
 * One-column list twin of AtrafCarpetView2: loading, attach/detach, params and footer go to an
 * AtrafAbsListView helper. The context must be an AtrafMain.
 */
public class AtrafListView2 extends ListView implements AtrafAbsListView.Methods{
	AtrafAbsListView atrafAbsListView = null;
	
	public AtrafListView2(Context context) {
		super(context);
		
		setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT));
		
		this.setBackgroundColor(Color.BLACK);
			
		this.setFadingEdgeLength(0);
		this.setHorizontalFadingEdgeEnabled(false);
		this.setVerticalFadingEdgeEnabled(false);
		
		atrafAbsListView = new AtrafAbsListView(this);
	}
	
	@Override
	protected void onDetachedFromWindow(){
		// The helper is detached before the list's own teardown runs.
		atrafAbsListView.onDetachedFromWindow();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		
		// The helper is attached only after the list itself is attached.
		atrafAbsListView.onAttachedToWindow();
	}
	
	@Override
	public void setParams(HashMap<String, Object> inParams){
		atrafAbsListView.params = inParams;
	}

	@Override
	public HashMap<String, Object> getScreenParams(){
		return atrafAbsListView.params;
	}
	
	@Override
	public void addFooterView(View l){
		// The footer is kept by the helper and is never added to the list as a footer view.
		atrafAbsListView.footerView = l;
	}
	
	@Override
	public void doneParsing(PageLoader pgLoader) {}	
	
	@Override
	public void invalidateViews(){
		// The helper signals new records only through invalidateViews(). Unlike GridView, ListView
		// throws when a fling or touch lays out its children with a stale item count, so the adapter
		// is told as well.
		if (getAdapter() instanceof BaseAdapter) ((BaseAdapter) getAdapter()).notifyDataSetChanged();
		super.invalidateViews();
	}
	
}
