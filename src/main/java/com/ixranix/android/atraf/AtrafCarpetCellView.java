/*
 * Grid cell for a member listing. update colours an online bar and hides the distance icon when
 * the distance label is blank, and onLayout makes the cell square. A click opens the member's
 * profile modal with the record's place in the grid's page loader. getImageMetaSize reads an
 * image's pixel size from a URL on a background thread.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class AtrafCarpetCellView extends AtrafCellView {

	public AtrafCarpetCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AtrafCarpetCellView(Context context) {
		super(context);
	}
	
	public AtrafCarpetCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void style() {
		((cellTextView)findViewById(R.id.nickNameLabel)).setTypeface(AtrafMain.tfAlmoniBlack);
		((cellTextView)findViewById(R.id.distLabel)).setTypeface(AtrafMain.tfAlmoniBlack);
	}
	
	@Override
	public void update(int position, BaseAdapter adapter) {
		super.update(position, adapter);
		// Default bar colour; the record's "online" value must be a numeric string, and only "1"
		// turns the bar green.
		int oColor = -2130706433;
		if (Integer.valueOf((String)((HashMap)adapter.getItem(position)).get("online")) == 1)
			oColor = Color.rgb(125, 190, 42);
		findViewById(R.id.onlinebar).setBackgroundColor(oColor);
		
		String distText = (String)((cellTextView)findViewById(R.id.distLabel)).getText();
		// Null, empty or whitespace-only distance text hides the icon.
		if (distText == null || (distText != null && distText.trim().length() == 0))
			findViewById(R.id.distIcon).setVisibility(View.INVISIBLE);
		else findViewById(R.id.distIcon).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// While the width is positive and differs from the height, the height is set to the width
		// and this layout pass is skipped, so a 200×150 cell is asked to be 200 tall; once square,
		// the children are laid out normally.
		if (r-l>0 && r-l!=b-t)
		{
		      getLayoutParams().height = r-l;
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}
	
	@Override
	public void onItemClicked(Object record) {
		HashMap<String, Object> myRec = (HashMap)record;
		String url = (String)myRec.get("url");
		
		// Set before the URL check, so it changes even when no profile opens.
		AtrafMain.actionRequest = "viewProfile";
		if (url != null && url.length() > 0) {
			try {
				PageLoader pgLoader = ((AtrafCarpetView2)getParent()).atrafAbsListView.pgLoader;
				// The record's index among the loader's elements is passed with the loader to
				// setProfileArr.
				int index = pgLoader.elementsObj.indexOf(myRec);
				
				AtrafModalView profView = AtrafModalView
						.createMemberProfileView(main, (String)myRec.get("name"), url, "member_profile")
						.setProfileArr(index, pgLoader);
				// The modal's background comes from the cached bitmap under the record's "image"
				// key.
				profView.bgLoaderImg = new Object[] { new BitmapDrawable(getContext().getResources(),
						main.imageCache.get((String)myRec.get("image"))) };
				profView.showModal();
			} catch (Error err) {

			}
			catch (Exception ex) {

			}
		}
	}
	
	/**
	 * inOutParamsArr[0] holds the image URL in; [1] receives "width,height", e.g. "640,480".
	 * doneBlock is posted to this view's UI thread only on success.
	 */
	public void getImageMetaSize(final Object[] inOutParamsArr, final Runnable doneBlock) {
		new Thread() {
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					URL imageUrl = new URL((String)inOutParamsArr[0]);
				    urlConnection = (HttpURLConnection) imageUrl.openConnection();
				    BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the bounds are decoded, so the size is read without building a bitmap.
					options.inJustDecodeBounds = true;
					InputStream in = urlConnection.getInputStream();
					BitmapFactory.decodeStream(in, null, options);
					int width = options.outWidth;
					int height = options.outHeight;
					inOutParamsArr[1] = width + "," + height;
					post(doneBlock);
					in.close();
				} catch (Exception e) {
				} finally {
					if (urlConnection != null) urlConnection.disconnect();
				}
			}
		}.start();
	}
}
