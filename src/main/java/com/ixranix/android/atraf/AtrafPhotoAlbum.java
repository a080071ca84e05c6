/*
 * Shows the device's photos from MediaStore as a four-column grid, newest first, with a popup menu
 * that filters them by the folder each image sits in. Each cell is a PhotoView that loads a micro
 * thumbnail on a thread-pool task into a shared cache keyed by image id, and a per-view position
 * token stops late results from landing on a recycled cell. Flinging pauses new loads, and when
 * scrolling stops the cache is cut by half of its load order once it holds more than six screens'
 * worth. Tapping a cell passes that image's content URI to AtrafMain.onActivityResult with codes 1
 * and 1.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtrafPhotoAlbum extends RelativeLayout
implements AdapterView.OnItemClickListener {

	/**
	 * A grid cell; bitmapLoadLock holds the adapter position the view is currently bound to, and
	 * -1 matches no position.
	 */
	public class PhotoView extends ImageView {

		int bitmapLoadLock;
		
		public PhotoView(Context context) {
			super(context);

			final int PADDING_DP = 2;
			
			/* Calculate the PADDING in pixels */
			int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					PADDING_DP, context.getResources().getDisplayMetrics());			
			
			// Cell size from photoWH, e.g. 1080 px wide with 4 columns gives 270; with 6 px of
			// padding the width is 270 - 12 = 258 and the height stays 270.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					photoWH-padding_in_px*2, 
					photoWH);
			
			setBackgroundResource(R.drawable.albumph);
			setLayoutParams(lp);
			setScaleType(ScaleType.CENTER_CROP);
			setPadding(0, padding_in_px, 0, padding_in_px);
			bitmapLoadLock = -1;
		}
		
		/**
		 * Called before each rebind so a recycled cell does not show the previous photo or
		 * rotation while the new thumbnail loads.
		 */
		public void clear() {
			setImageBitmap(null);
			setRotation(0);
		}
		

		/**
		 * A cache hit is applied at once; otherwise a background load starts unless a fling is in
		 * progress, in which case the cell stays empty until invalidateViews rebinds it after
		 * scrolling stops.
		 */
		public void setPhotoViewBitmap(final String origIdStr, final int orientation, 
				final int lockToken) {
			
			try {
				if (bitmapCache.containsKey(origIdStr)) {
					
					setImageBitmap(bitmapCache.get(origIdStr));
					setRotation(orientation);
					
					return;
				}
			} catch(Exception e) { }
	
			
			if (bgTasksLock == false) {
				
				new AsyncTask<Object, Object, Object>() {
			
					@Override
					protected Object doInBackground(Object... params) {
						try {
							// origIdStr is the MediaStore _ID; a value that does not parse falls
							// into the generic catch and nothing is shown.
							int origId = Integer.valueOf(origIdStr);
							
							final Bitmap bmap = MediaStore.Images.Thumbnails.getThumbnail(
									getContext().getContentResolver(), origId,
									MediaStore.Images.Thumbnails.MICRO_KIND, null);
							
							// Cached even when the view has moved on, so a later getView for this
							// id hits the cache; bitmapLoaded keeps load order so trimming drops
							// the oldest first.
							bitmapCache.put(origIdStr, bmap);
							bitmapLoaded.add(origIdStr);
			
							
							
							// Post only if this view is still bound to the same position, and
							// apply only if it still is when the post runs. Otherwise the
							// thumbnail is just cached for later use.
							if (bitmapLoadLock == lockToken) {
								
								post(new Runnable() {
									@Override
									public void run() {
										
										try {
											if (bitmapLoadLock != lockToken) return;
											setImageBitmap(bmap);
											setRotation(orientation);
										} catch(OutOfMemoryError e) {
										}
										catch(Exception e) {
										}
			
									}
								});
							}
						
						} catch(OutOfMemoryError e) {
							// On memory exhaustion the whole cache is dropped and the grid
							// redrawn.
							bitmapCache.clear();
							bitmapLoaded.clear();
							bitmapLoadLock = -1;
							
							albumView.postInvalidate();
						} catch(Exception e) {
						}
						return null;
					}
			
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object)null); 
			}
			
		}	
		

		@Override
		protected void onLayout(boolean changed, int left, int top, 
				int right, int bottom) {
			
			super.onLayout(changed, left, top, right, bottom);
			
			// Centres the pivot so setRotation(orientation) turns the thumbnail in place; only
			// recomputed when the bounds change.
			if (changed == true) {
				setPivotX(getWidth()/2);
				setPivotY(getHeight()/2);
			}
			
		}
	}
	
	
	public static AtrafPhotoAlbum create(Context context) {
		
		return new AtrafPhotoAlbum(context);
	}
	
	
	int 	numColumns 	= 4;
	/**
	 * numPages times itemsPerPage is the cache size above which a trim runs.
	 */
	final	int		numPages	= 6;
	int			itemsPerPage=1;
	int 	photoWH 	= 0;

	
	GridView 				albumView;
	ArrayList<String> 		photoArr;
	/**
	 * Folder name to entries of the form "id,orientation", plus the key "All" for every photo.
	 */
	HashMap<String, ArrayList<String> > catData;
	Map<String, Bitmap> bitmapCache;
	public List<String>  		bitmapLoaded;
	/**
	 * Stops a second trim thread from starting while one is still running.
	 */
	boolean				bitmapCacheCleanLock = false;
    
	/**
	 * True while the grid is flinging; new thumbnail loads are skipped meanwhile.
	 */
	public boolean bgTasksLock = false;
	
	
	/**
	 * Drops the photo list and cached thumbnails once the view leaves the window.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		try {
			if (photoArr != null)
				photoArr.clear();
			if (bitmapCache != null)
				bitmapCache.clear();
			if (bitmapLoaded != null)
				bitmapLoaded.clear();
		} catch(Exception e) {
			
		}
	}
	
	
	public AtrafPhotoAlbum(Context context) {
		
		super(context);
		
		try {
			setLayoutParams(
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

			
			inflate(context, R.layout.atrafphotoalbum, this);

			
			albumView 	= (GridView) 	findViewById(R.id.albumview);
			albumView.setNumColumns(numColumns);
			
			findViewById(R.id.topbar)
				.getBackground().setLevel(1);
			

			photoWH = getResources().getDisplayMetrics().widthPixels / numColumns;
			
			
			// Integer division happens first: a 1920 px tall screen with 270 px cells gives 1920 /
			// 270 = 7 rows, times 4 = 28 items, so the trim threshold is 28 * 6 = 168.
			itemsPerPage = getResources().getDisplayMetrics().heightPixels / photoWH * numColumns;
			
			photoArr 	= new ArrayList<String>();
			catData	= new HashMap<String, ArrayList<String> >();
			// Thumbnail tasks, the trim thread and the UI thread all use these two.
			bitmapLoaded= Collections.synchronizedList(new ArrayList<String>());
			bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

			albumView.setSelector(new ColorDrawable(0));

			albumView.setOnItemClickListener(this);

			// Positions index photoArr directly; getItem and getItemId are not used by this code.
			albumView.setAdapter(new BaseAdapter() {
				
				@Override
				public int getCount() {
					return photoArr.size();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					View newView = convertView;
					
					if (newView == null)
						newView = new PhotoView(context);
					
					// Setting bitmapLoadLock to this position before the load makes any earlier
					// task still running for this view discard its result.
					String dataString = photoArr.get(position);
					String[] dataStringArr = dataString.split(",");			
					
					((PhotoView) newView).clear();
					
					((PhotoView) newView).bitmapLoadLock = position;
					
					((PhotoView) newView).setPhotoViewBitmap(
							dataStringArr[0], new Integer(dataStringArr[1]), position);
						
					return newView;
				}
			});

			/* AlbumView Scroll Event */
			albumView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					try {
						// Only a fling pauses loading; idle or touch scrolling re-enables it.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
							bgTasksLock = true;
						} else {
		
							bgTasksLock = false;
							
							if ( (bitmapCache.size() > itemsPerPage*numPages) && (bitmapCacheCleanLock == false) ) {

								bitmapCacheCleanLock = true;
								new Thread() {								
									@Override
									public void run() {
										// Holding the list lock makes loader tasks' adds wait;
										// with 200 loaded ids the first 100 are removed from both
										// the list and the cache.
										synchronized (bitmapLoaded) {
											final int sz = bitmapLoaded.size()/2;
											for (int i=0; i<sz; i++) {

												String key = bitmapLoaded.remove(0);
												bitmapCache.remove(key);
												
											}
										}
										bitmapCacheCleanLock = false;
										
									}
								}.start();													
								
							}
							// Rebinds visible cells, restarting loads that were skipped during the
							// fling.
							albumView.invalidateViews();
						}
						
					} catch(Exception e) {
						
					}
					

				}
				

			});		
			
			final Cursor cursor = MediaStore.Images.Media.query(
					context.getContentResolver(), 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION,
							MediaStore.Images.Media.DATA }, 
					null, 
					MediaStore.Images.Media.DATE_TAKEN);
			
			// The query sorts by DATE_TAKEN ascending, and add(0) reverses it, so the newest image
			// comes first. With no images the reads throw, the cursor is closed, and the outer
			// catch shows the error toast.
			try {
				cursor.moveToFirst();
				do{
					// A null orientation is stored as "0" so the adapter's Integer parse always
					// has a number.
					String dataString = cursor.getString(0) + "," + 
							((cursor.getType(1) == Cursor.FIELD_TYPE_NULL)? "0" : cursor.getString(1));
					photoArr.add(0, dataString);
					
					String cat = cursor.getString(2); // /albumstorage/try/kk.jpg
					String[] arr = cat.split("/");
					// The second-to-last path segment, the image's parent folder, becomes its
					// category.
					cat = arr[arr.length-2];

					if (catData.get(cat) == null)
						catData.put(cat, new ArrayList<String>());

					catData.get(cat).add(0, dataString);
				} while(cursor.moveToNext());
			} finally {
				cursor.close();
			}
			
			// "All" shares the photoArr list itself, not a copy, and replaces any folder of that
			// name.
			catData.put("All", photoArr);

			
			Object[] menuArr = catData.keySet().toArray();
			ArrayList<Object> sortedArr = new ArrayList<Object>();
			
			
			// Insertion sort by photo count, largest first; a strict greater-than places ties
			// after earlier keys, so counts 7, 10, 3 end up ordered 10, 7, 3.
			for (int i=0; i<menuArr.length; i++) {
				boolean isLast = true;
				int j=0;
				for (j=0; j<sortedArr.size(); j++) {
					if (catData.get(menuArr[i]).size() > catData.get(sortedArr.get(j)).size()) {
						isLast = false;
						break;
					}
				}
				
				if (isLast == true)
					sortedArr.add(menuArr[i]);
				else
					sortedArr.add(j, menuArr[i]);
			}
			
			Object[] sortedMenuArr = sortedArr.toArray();
			
			albumView.invalidate();
			
			try {
			
				final PopupMenu menu = new PopupMenu(context, findViewById(R.id.menubutton));
				menu.setOnDismissListener(new PopupMenu.OnDismissListener() {

					@Override
					public void onDismiss(PopupMenu menu) {				
						
					}
				});
			
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						// The adapter and onItemClick both read photoArr, so switching the
						// reference changes the grid and the meaning of a tapped position
						// together.
						photoArr = catData.get(item.getTitle());
						albumView.invalidateViews();
						
						return true;
					}
					
				});
				
				
				for (int i=0; i<sortedMenuArr.length; i++)
					menu.getMenu().add((String) sortedMenuArr[i]);
			
			
				findViewById(R.id.menubutton).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						menu.show();
					}
				});
			} catch(Exception e) {
				Toast.makeText(context, "ex1: " + e.toString(), Toast.LENGTH_LONG).show();
			} catch(Error err) {
				Toast.makeText(context, "err1: " + err.toString(), Toast.LENGTH_LONG).show();			
			}
		} catch(Error err) {
			Toast.makeText(context, "err2: " + err.toString(), Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			Toast.makeText(context, "e2: " + e.toString(), Toast.LENGTH_LONG).show();
		}
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The first field of the entry is the _ID, appended to the external images URI.
		Uri uri = 
				Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						photoArr.get(position).split(",")[0]);


		Intent data = new Intent();
		data.setData(uri);
		((AtrafMain) getContext()).onActivityResult(1, 1, data);
		

	}

}
