/*
 * Shows a three-column grid of member pictures inside the activity's contentViews frame, filled
 * from a PageLoader that parses an XML feed in the background. LoadMembers builds the feed URL
 * from XMLUrl according to winType and runs a PageLoader.asyncParse; when it finishes, the loader
 * is stored in pgLoader and message 2 is posted to thisHandler, which updates the UI. For a cell
 * whose item has no "memberView" yet, the adapter shows a layered placeholder and calls LoadItem.
 * LoadItem takes the picture from activity.imageCache or fetches it, then setItemDrawable builds
 * the finished picture and stores it back in the loader. HideView cancels any running load through
 * ClearView, and the dispFlags bits choose which overlays are drawn.
 */
package com.ixranix.android.atraf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;

/**
 * The grid screen also handles its own item clicks, which open a member profile modal.
 */
public class AtrafCarpetView implements AdapterView.OnItemClickListener {

	private AtrafMain activity;
	private String screenName="";
	private GridView gridView;
	private int tabid;
	/**
	 * A format string that LoadMembers fills with String.format: "nearme" passes mswStr, mcStr,
	 * latValue and lonValue, while "online" passes only mswStr and mcStr.
	 */
	public String XMLUrl;
	/**
	 * Starts at 0, so no name, distance or green online dot is drawn until a caller sets bits.
	 */
	int dispFlags ;
	private String titleString;
	/**
	 * Compared with == to the literals "nearme" and "online" to choose the URL form; it is also
	 * the prefix of the ":notfound" message key.
	 */
	String winType;
	/**
	 * Null until a parse completes; the adapter treats null as an empty grid.
	 */
	public PageLoader pgLoader;
	/**
	 * The most recent background parse; ClearView cancels it before a new load starts.
	 */
	public PageLoader.asyncParse bgProcess;
	String element;
	SAXParser xmlParser;
	/**
	 * Counts one-second waits for a location in LoadMembers; after 10 waits the load goes ahead
	 * anyway, and the count resets to 0.
	 */
	private int trialLocation; 
	MyThread loadingThread;
	
	public AtrafCarpetView(final AtrafMain activity) {
		gridView = new GridView(activity);
		gridView.setNumColumns(3);
		gridView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.FILL_PARENT, GridView.LayoutParams.FILL_PARENT));
		
		// Reserves 50dp at the bottom; density turns dp into pixels, so on a density-2.0 screen
		// this is 100 px.
		gridView.setPadding(0,0,0,
				(int) (50 * activity.getResources().getDisplayMetrics().density));
		gridView.setHorizontalSpacing((int) (4 * activity.getResources().getDisplayMetrics().density));
		gridView.setVerticalSpacing((int) (5 * activity.getResources().getDisplayMetrics().density));
		gridView.setVerticalFadingEdgeEnabled(false);
		// The grid starts hidden, and ShowView makes it visible.
		gridView.setVisibility(GridView.GONE);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		((FrameLayout)activity.findViewById(R.id.contentViews)).addView(gridView,0);
		tabid = 0;
		dispFlags = 0;
		titleString = "";
		loadingThread = null;
		this.activity = activity;
		XMLUrl = null;
		
		// A Handler built without a Looper binds to the constructing thread's Looper, so
		// background callbacks can post UI work here. Codes: 0 redraws cells, 1 alerts the text
		// stored under bundle key "0", 2 ends a load, 1000 toasts msg.obj, and 5 retries
		// LoadMembers.
		thisHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					try{
					Log.d("MSG","invalidate");
					gridView.invalidateViews();
					}catch(Exception e){
						
					}
					break;
				case 1:
					activity.alert((String)msg.getData().get("0"));
					break;
				case 2:
					// Case 2 ends a load: it stops the progress indicators, shows the search
					// summary and either redraws the grid or shows the not-found message.
					activity.setProgressBarIndeterminateVisibility(false);
					// nrData is present only when the parse was asked to collect it, which
					// LoadMembers does only while the filter line exists.
					if(pgLoader.nrData!=null){
					ViewGroup fl= ((ViewGroup)((View)gridView.getParent()).findViewWithTag("filterSearchLine"));
					// A top padding above 0 is set only by setFilterSearchButton, so it marks that
					// the filter line was built.
					if(gridView.getPaddingTop()>0 && fl!=null){
					((TextView)fl.getChildAt(0)).setText((String) pgLoader.nrData.get("searchTextLine"));
					fl.setVisibility(View.VISIBLE);}
					}
					if(pgLoader.getCount()>0){
						// With no obj the cells are redrawn; a view passed as obj is hidden
						// instead.
						if(msg.obj==null){
							gridView.invalidateViews();
						}
						else
							((View)msg.obj).setVisibility(View.GONE);
					}
					else{
						// An empty result shows the atst text under winType plus ":notfound", for
						// example "online:notfound".
						activity.setMessageLabel(0,activity.atst.get(winType+":notfound"));
					}
					activity.showLoadingIndicator(false);
				break;
				case 1000:
					Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case 5:
					// This is the delayed retry that LoadMembers posts while it waits for a
					// location.
					LoadMembers();
					break;
				}
			}
		};
		
		// The 75x75 and 1-pixel transparent bitmaps become the four layers of the placeholder
		// background that getView gives to cells still waiting for a picture.
		BitmapDrawable scaleBmpV = new BitmapDrawable(Bitmap.createBitmap(1,75,Bitmap.Config.ARGB_8888));
		BitmapDrawable scaleBmpH = new BitmapDrawable(Bitmap.createBitmap(75,1,Bitmap.Config.ARGB_8888));
		BitmapDrawable ph= new BitmapDrawable( ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.placeholder)).getBitmap());
		BitmapDrawable scaledPh	= new BitmapDrawable(Bitmap.createBitmap(75,75,Bitmap.Config.ARGB_8888));
		new Canvas(scaledPh.getBitmap());
		ph.setBounds(0, 0, 75, 75);
		BitmapDrawable drFrame=new BitmapDrawable(Bitmap.createBitmap(75,75,Bitmap.Config.ARGB_8888));
		new Canvas(drFrame.getBitmap());
		Paint pa = new Paint();
		float[] outerR= new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		RectF  inset = new RectF (0f,0f,0.01f,0.01f);
		float[] innerR= new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		RoundRectShape mShape = new RoundRectShape(outerR, inset, innerR);
		mShape.resize(75.0f,75.0f);
		FrameLayout ll = new FrameLayout(activity);
		gridView.setOnItemClickListener(this);
		// onDoubleTapEvent returns true, so the detector reports double-tap events as consumed and
		// onTouch keeps them from the grid; other events fall through to normal scrolling and
		// clicks.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			GestureDetector gd = new GestureDetector(activity,new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}});	
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});
		
		gridView.setAdapter(new BaseAdapter() {
			
			@Override
			public int getCount() {
				// Until a parse completes, the grid reports no items.
				if(pgLoader==null){
					return 0;
				}
				return pgLoader.getCount();
			}
			
			@Override
			public Object getItem(int position) {
 				if(pgLoader==null){
					return null;
				}
				return pgLoader.getData(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@SuppressLint("NewApi")
			@Override
			public View getView(int index, View convertView,
					ViewGroup parent) {

				if (pgLoader == null) {
					return null;
				}

				try {
					// A new cell is sized to a third of the grid width minus 10, so a 720-px grid
					// gives 230-px squares.
					if (convertView == null) {
						convertView = (View) new CarpetView(activity);
						convertView
								.setLayoutParams(new AbsListView.LayoutParams(
										gridView.getWidth() / 3 - 10,
										gridView.getWidth() / 3 - 10));
						convertView.buildDrawingCache();
					}
					
					// An item whose picture is already composed shows it directly; on a
					// CarpetView, the first display of an index also starts the fade-in.
					if (pgLoader.getData(index, "memberView") != null) {
						Drawable d = ((ImageView) pgLoader.getData(index,
								"memberView")).getDrawable();
						if (convertView.getClass() == CarpetView.class) {
							((CarpetView) convertView).setBackgroundDrawable(d,
									index);
						} else
							convertView.setBackgroundDrawable(d);
					} else {
						// Otherwise the cell shows the layered placeholder, and LoadItem replaces
						// the background once the picture is ready.
						Drawable []darr = new Drawable[4]	;
						darr[0]=scaledPh;
						darr[1]=drFrame;
						darr[2]=scaleBmpH;
						darr[3]=scaleBmpV;
						LayerDrawable ldph= new LayerDrawable(darr);
						convertView.setBackgroundDrawable(ldph);
						LoadItem(index,convertView);
					}
					// an ad banner view, if one is returned, takes the place of the cell
					View adView = activity.actionAtrafAdBanner(new Object[]{pgLoader, convertView, index});
					if(adView!=null){
					return adView;
					}

				} catch (Exception e) {
					// Errors are only logged, and a view is still returned.
					Log.d("MSG", "carpet adapter error " + e.toString());
				} finally {
					// If an exception came before convertView was created, this fallback cell
					// fills its parent instead of taking a third of the width.
					if (convertView == null) {
						convertView = (View) new CarpetView(activity);
						convertView
								.setLayoutParams(new AbsListView.LayoutParams(
										AbsListView.LayoutParams.MATCH_PARENT,
										AbsListView.LayoutParams.MATCH_PARENT));
					}
				}
				
				return convertView;
			}
		});
	
	}
	

	
	
	/**
	 * The grid itself is the root view of this screen.
	 */
	public ViewGroup getContentsView(){
		return gridView;
	}
	
	/**
	 * Any earlier line tagged "filterSearchLine" is removed first, so repeated calls keep a single
	 * line. The grid gets 40dp of top padding for it. The line starts hidden, and handler case 2
	 * reveals it with the search text once nrData arrives.
	 */
	public void setFilterSearchButton(){
		ViewGroup fl= ((ViewGroup)((View)gridView.getParent()).findViewWithTag("filterSearchLine"));
		if(fl!=null)
		((ViewGroup) fl.getParent()).removeView(fl);
		gridView.setPadding(0,(int) (40 * activity.getResources().getDisplayMetrics().density),0,
				(int) (50 * activity.getResources().getDisplayMetrics().density));
		 fl = new FrameLayout(activity);
		fl.setTag("filterSearchLine");
		fl.setVisibility(View.GONE);
	FrameLayout.LayoutParams lp=	new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int) (40 * activity.getResources().getDisplayMetrics().density));
		fl.setLayoutParams(lp);
		fl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.openFilterSearchOnline(null);
			}
		});
		
		// For EN the label sits on the left and the button text on the right; other languages
		// mirror this.
		boolean isEN= activity.currentLanguage.compareTo("EN")==0;
		
		((ViewGroup)gridView.getParent()).addView(fl,1);
		TextView tv= new TextView(activity);
		tv.setTextColor(Color.WHITE);
		tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
		tv.setTypeface(activity.tfOpenSansHebrewBold);
		tv.setTextSize(14);
		// setPadding takes left, top, right, bottom: EN gets 10dp on top, other languages 5dp on
		// the right.
		tv.setPadding(0,isEN?(int) (10 * activity.getResources().getDisplayMetrics().density):0,!isEN?(int) (5 * activity.getResources().getDisplayMetrics().density):0,0);
		((FrameLayout.LayoutParams)tv.getLayoutParams()).gravity= isEN?Gravity.LEFT:Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		((FrameLayout.LayoutParams)tv.getLayoutParams()).topMargin= 3;
		TextView tv2= new TextView(activity);
		tv2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
		tv2.setTextColor(Color.parseColor("#ffcc00"));
		((FrameLayout.LayoutParams)tv2.getLayoutParams()).gravity= isEN? Gravity.RIGHT:Gravity.LEFT|Gravity.CENTER_VERTICAL;
		tv2.setPadding(!isEN?(int) (5 * activity.getResources().getDisplayMetrics().density):0,isEN?(int) (10 * activity.getResources().getDisplayMetrics().density):0,isEN?(int) (5 * activity.getResources().getDisplayMetrics().density):0,0);
		tv2.setTextSize(14);
		tv.setTypeface(activity.tfOpenSansHebrewBold);
		// tv2 shows the atst text under "online:srchupdtbtn2"; tv receives its text later, in
		// handler case 2, from nrData "searchTextLine".
		tv2.setText(activity.atst.get("online:srchupdtbtn2"));
		// For EN this resets both paddings to only 10dp on top, which drops tv2's 5dp right
		// padding set above.
		if(activity.currentLanguage.compareTo("EN")==0){
			tv.setPadding(0,(int) (10 * activity.getResources().getDisplayMetrics().density),0,0);
			tv2.setPadding(0,(int) (10 * activity.getResources().getDisplayMetrics().density),0,0);
		}
		fl.addView(tv);
		fl.addView(tv2);
		// Two 1-pixel gray rules mark the top and bottom edges of the line.
		View v= new View(activity);
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1));
		v.setBackgroundColor(Color.parseColor("#444444"));
		((FrameLayout.LayoutParams)v.getLayoutParams()).gravity=Gravity.TOP;
		View v2= new View(activity);
		v2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1));
		v2.setBackgroundColor(Color.parseColor("#444444"));
		((FrameLayout.LayoutParams)v2.getLayoutParams()).gravity=Gravity.BOTTOM;
		fl.addView(v);
		fl.addView(v2);
		
	}
	
	
	/**
	 * tab_id is both the id of the tab view in the activity and the drawable resource set on its
	 * "tabimg" image.
	 */
	public AtrafCarpetView(AtrafMain activity, int tab_id) {
		this(activity);
		tabid = tab_id;
		((ImageView) activity.findViewById(tabid).findViewWithTag("tabimg"))
				.setImageResource(tabid);
	}

	/**
	 * Only a screen built with a tab id tints its tab icon, here in ADD mode; HideView multiplies
	 * it by black instead.
	 */
	public void ShowView() {
		if (tabid > 0) {
			Drawable d= ((ImageView) ((FrameLayout) activity
					.findViewById(tabid)).findViewWithTag("tabimg"))
					.getDrawable();
		  d.setColorFilter(0xffffff, PorterDuff.Mode.ADD);									 
		}

		gridView.setVisibility(View.VISIBLE);
		((TextView) activity.findViewById(R.id.titleView))
				.setText(titleString);
	}

	/**
	 * Hiding also cancels loading and clears the loaded elements, so the screen needs another
	 * LoadMembers before it has items again.
	 */
	public void HideView() {

		if (tabid > 0) {
			Drawable d= ((ImageView) ((FrameLayout) activity
					.findViewById(tabid)).findViewWithTag("tabimg"))
					.getDrawable();
		  d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);							
		}
		ClearView();
		gridView.setVisibility(View.GONE);
		 ViewGroup fl= ((ViewGroup)((View)gridView.getParent()).findViewWithTag("filterSearchLine"));
			
			if(gridView.getPaddingTop()>0 && fl!=null)
				fl.setVisibility(View.GONE);
	}

	/**
	 * Cancels the running parse and stops and empties the current loader; pgLoader itself is kept,
	 * and any exception is ignored.
	 */
	public void ClearView() {
		try{
			if(bgProcess!=null)
				bgProcess.cancel(true);
			if(pgLoader!=null){
				pgLoader.stopParsing();
				pgLoader.elementsObj.clear();
			}
		}catch(Exception e){};
	}

	public void setXMLUrl(String XMLUrl) {
		this.XMLUrl = XMLUrl;
	}

		/**
		 * A thread-based loader. It downloads the feed, posts 2, then fetches each image in turn,
		 * posting 0 after each one and 2 at the end. stopThread's finished flag ends the loop and
		 * wakes threads waiting on this view's monitor.
		 */
		public synchronized void LoadMembers_OLD() {
		if (activity.checkNetworkConnection(false) == false)
			activity.setMessageLabel(0, activity.currentLanguage.compareTo("EN")==0?"Network connection  unavailable":"חיבור רשת אינו זמין")
				;
		else {
			this.ClearView();
			activity.setProgressBarIndeterminateVisibility(true);
			activity.showLoadingIndicator(true);

			final AtrafCarpetView view = this;
			loadingThread = new MyThread() {
								
				public void run() {
				String xmlurl = "";
				// For any other winType, xmlurl stays empty.
				if(winType == "nearme")
				xmlurl = String.format(AtrafCarpetView.this.XMLUrl,
						activity.mswStr, activity.mcStr, activity.latValue,
						activity.lonValue);
				else if (winType == "online")
					xmlurl = String.format(AtrafCarpetView.this.XMLUrl,
							activity.mswStr, activity.mcStr);
				
				InputStream xmlStream = PageLoader.getSyncGetStream(xmlurl);
				pgLoader = new PageLoader("entry");
				pgLoader.ParseXml(xmlStream);
				try {
					xmlStream.close();
				} catch (Exception E) {
				}

				thisHandler.sendEmptyMessage(2);
				float density = 1;
				for (int pics = 0; pics < pgLoader.getCount(); pics++) {
					// finished belongs to the enclosing MyThread; stopThread sets it from another
					// thread.
					if (finished == true) {
						break;
					}
					String imgURL = (String) pgLoader
							.getData(pics, "image");
					BitmapDrawable bmpOnline = new BitmapDrawable(
							((BitmapDrawable) activity.getResources()
									.getDrawable(R.drawable.greenb)).getBitmap());
					bmpOnline.setBounds(2, 60, 13, 73);
					HttpURLConnection urlConnection = null;
					InputStream inpS = null;
					try {
						URL imgUrl = new URL(imgURL);
						urlConnection = (HttpURLConnection) imgUrl
								.openConnection();
						inpS = new BufferedInputStream(
								urlConnection.getInputStream());
						BitmapDrawable bmnickdist = new BitmapDrawable(
								Bitmap.createBitmap((int) (75 * density),
										(int) (75 * density),
										Bitmap.Config.ARGB_8888));
						Canvas c = new Canvas(bmnickdist.getBitmap());
						Paint p = new Paint(
								Paint.SUBPIXEL_TEXT_FLAG
										| Paint.FAKE_BOLD_TEXT_FLAG
										| Paint.ANTI_ALIAS_FLAG);
						p.setTextSize(10 * density);
						p.setColor(Color.WHITE);
						p.setShadowLayer(1, 1, 1, Color.BLACK);
						p.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						// display flags: 2 = name, 4 = distance, 1 = online mark
						if ((dispFlags & 2) == 2)
							c.drawText(
									(String) pgLoader.getData(pics, "name"),
									2f * density, 10f * density, p);
						if ((dispFlags & 4) == 4)
							c.drawText(
									pgLoader.getData(pics, "distance") == null ? ""
											: (String) pgLoader.getData(pics,
													"distance"), 14f * density,
									70f * density, p);
						// parseInt throws on a missing "online" value, so the catch below skips
						// that image and notifies waiters.
						if ((dispFlags & 1) == 1
								&& Integer.parseInt((String) pgLoader
										.getData(pics, "online")) == 1)
							bmpOnline.draw(c);
						Drawable[] d = new Drawable[2];

						d[0] = Drawable.createFromStream(inpS, imgURL);
						d[1] = bmnickdist;

						LayerDrawable ld = new LayerDrawable(d);
						ImageView memberView = new ImageView(activity);
						memberView
								.setLayoutParams(new AbsListView.LayoutParams(
										FrameLayout.LayoutParams.WRAP_CONTENT,
										FrameLayout.LayoutParams.WRAP_CONTENT));
						memberView.setImageDrawable(ld);
						pgLoader.setData(pics,
								"memberView", memberView);
					} catch (Exception ecx) {
						synchronized (view) {
							view.notifyAll();
						}
					}
					finally {
						try {
							inpS.close();
							urlConnection.disconnect();
						} catch (Exception exx) {
						}
						if (finished == true) {
							synchronized (view) {
								view.notifyAll();
							}
							return;
						}
						 thisHandler.sendEmptyMessage(0);
					}
				}

					if (finished == true) {
						synchronized (view) {
							view.notifyAll();
						}
					}
				else
					thisHandler.sendEmptyMessage(2);
			}
			};
			loadingThread.start();
	}
	}
	
		/**
		 * With no network it only shows a message. For "nearme", when both coordinates are 0 and
		 * this is the current view, it reposts itself through message 5 every second, up to 10
		 * times, before loading with whatever location is set.
		 */
		public void LoadMembers() {
			if (activity.checkNetworkConnection(false) == false)
				activity.setMessageLabel(0, activity.currentLanguage.compareTo("EN")==0?"Network connection  unavailable":"חיבור רשת אינו זמין")
					;
			else
			{	this.ClearView();
				// For example, latValue 0 and lonValue 0 with trialLocation at 3 schedule another
				// try; once trialLocation reaches 10, the load goes ahead.
				if(activity.latValue==0 && activity.lonValue==0 && (winType=="nearme") && trialLocation<10 && activity.currentView==this){
					activity.setProgressBarIndeterminateVisibility(true);
					activity.showLoadingIndicator(true);
					thisHandler.sendEmptyMessageDelayed(5,1000);
					trialLocation++;
				}
				else
				{
					trialLocation=0;
			activity.setProgressBarIndeterminateVisibility(true);
			activity.showLoadingIndicator(true);
			
			String xmlurl = "";
			if(winType == "nearme")
			xmlurl = String.format(XMLUrl,
					activity.mswStr, activity.mcStr, activity.latValue,
					activity.lonValue);
			else if (winType == "online")
				xmlurl = String.format(XMLUrl,
						activity.mswStr, activity.mcStr);
			// Request keys for PageLoader.asyncParse: the feed URL, the HTTP method, and "entry"
			// as the element that begins each record.
			HashMap<String,String> dict= new HashMap<String,String>();
			dict.put("target_url", xmlurl);
			dict.put("method", "get");
			dict.put("start_element", "entry");
			// The search summary (nrData) is requested only when the filter line exists to show
			// it.
			if(gridView.getPaddingTop()>0)
				dict.put("collect_nrdata", "yes");
			bgProcess = new PageLoader.asyncParse(){
				@Override
				protected void onPostExecute(
						PageLoader pLoader) {
					
					// onPostExecute runs on the UI thread, where the new loader replaces pgLoader
					// before case 2 updates the grid.
					try{
				pgLoader=pLoader;
				thisHandler.sendEmptyMessage(2);
					}catch(Exception ecx){
					}
				};
				
			};
			// THREAD_POOL_EXECUTOR lets this parse run alongside the image loads instead of
			// queuing behind them on the serial executor.
			bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,dict);
	}
			}
			
	}
	
	/**
	 * Created in the constructor; the message codes are handled there.
	 */
	Handler thisHandler;
	/**
	 * Called by getView for cells without a composed picture. With a cached bitmap, the picture is
	 * composed and set at once. Otherwise asyncImgLoad fetches it, and the result is cached under
	 * its URL, composed by setItemDrawable and set as the background of v.
	 */
	public void LoadItem(final int index, final View v) {
		 
			try{
				AbsListView.LayoutParams layoutParams= (AbsListView.LayoutParams) v.getLayoutParams();

					final String imgURL = (String) pgLoader
							.getData(index,
									"image");
					if (activity.imageCache.get(imgURL) != null) {
						setItemDrawable(index, 75);
						Drawable d = ((ImageView) pgLoader.getData(index,
								"memberView")).getDrawable();
						if (v.getClass() == CarpetView.class) {
							((CarpetView) v).setBackgroundDrawable(d,
									index);
						} else
							v.setBackgroundDrawable(d);
					} else
					new PageLoader.asyncImgLoad(){
				    	@Override
						protected void onPostExecute(Drawable imgDrawable) {
				    		try{
				    			if(pgLoader!=null){
				    			if(imgDrawable==null)
							Log.d("MSG", "fail load image "+index);
							else {
								activity.imageCache.put((String)pgLoader.getData(index,"image"), ((BitmapDrawable)imgDrawable).getBitmap());
								setItemDrawable(index,75);
							// A String "memberView" is skipped; a missing one throws and ends in
							// the catch below.
							if (pgLoader.getData(index,"memberView").getClass() != String.class) {
								Drawable d = ((ImageView) pgLoader.getData(index,
										"memberView")).getDrawable();
								if (v.getClass() == CarpetView.class) {
									((CarpetView) v).setBackgroundDrawable(d, index);
								} else
									v.setBackgroundDrawable(d);
							}}
							}
				    		}catch(OutOfMemoryError ex_mem){
				    			// Running out of memory posts code 20 to the activity's handler;
				    			// any other error calls setMessageLabel(8, "").
				    			activity.thisHandler.sendEmptyMessage(20);
				    		}catch(Exception ecx_img){
				    			activity.setMessageLabel(8, "");
				    		}
						};
			    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)pgLoader
							.getData(index,
									"image"),activity);
			}catch(OutOfMemoryError ex_mem){
				activity.thisHandler.sendEmptyMessage(20);
			}catch(Exception ecx_img){
				activity.setMessageLabel(8, "");
			}
			
	}

	/**
	 * Draws a width-by-width overlay with density fixed at 1, so the coordinates are raw pixels
	 * laid out for 75. The name is drawn at (2,10) and the distance at (14,70). A status dot fills
	 * (2,60)-(13,73). The item's picture from imageCache lies under it. The result is stored as
	 * the item's "memberView".
	 */
	public void setItemDrawable(final int index, int width){
		try{
			if(pgLoader!=null){
		float density = 1;
		BitmapDrawable  bmpOnline = new BitmapDrawable(
				((BitmapDrawable) activity.getResources()
						.getDrawable(R.drawable.greenb)).getBitmap());
		bmpOnline.setBounds(2, 60, 13, 73);
		// The gray dot is drawn whenever flag 1 is off or "online" is not 1, so a composed picture
		// gets one of the two dots unless parsing "online" throws.
		BitmapDrawable  bmpOffline = new BitmapDrawable(
				((BitmapDrawable) activity.getResources()
						.getDrawable(R.drawable.grayb)).getBitmap());
		bmpOffline.setBounds(2, 60, 13, 73);
		BitmapDrawable bmnickdist = new BitmapDrawable(
				Bitmap.createBitmap(width,width,
						Bitmap.Config.ARGB_8888));
		Canvas c = new Canvas(bmnickdist.getBitmap());
		Paint p = new Paint(
				Paint.SUBPIXEL_TEXT_FLAG
						| Paint.FAKE_BOLD_TEXT_FLAG
						| Paint.ANTI_ALIAS_FLAG);
		// Text here is size 8, while the thread loader draws it at 10.
		p.setTextSize(8 * density);
		p.setColor(Color.WHITE);
		p.setShadowLayer(1, 1, 1, Color.BLACK);
		p.setTypeface(activity.tfOpenSansHebrewBold);
		// display flags: 2 = name, 4 = distance, 1 = online mark
		if ((dispFlags & 2) == 2)
			c.drawText((String) pgLoader.getData(index,
					"name"), 2f * density,
					10f * density, p);
		if ((dispFlags & 4) == 4)
			c.drawText(
					pgLoader.getData(index, "distance") == null ? ""
							: (String) pgLoader.getData(
									index, "distance"), 14f * density,
									70f * density, p);
		if ((dispFlags & 1) == 1
				&& Integer
					.parseInt((String) pgLoader
							.getData(index,
									"online")) == 1)
				bmpOnline.draw(c);
			else
				bmpOffline.draw(c);
		// A blank 75x75 bitmap forms the middle layer, between the picture and the text overlay.
		BitmapDrawable drFrame = new BitmapDrawable(
				Bitmap.createBitmap(75,75,
						Bitmap.Config.ARGB_8888));
		new Canvas(drFrame.getBitmap());
		Paint pa = new Paint();
		float[] outerR= new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		RectF  inset = new RectF (0f,0f,0.01f,0.01f);
		float[] innerR= new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		RoundRectShape mShape = new RoundRectShape(outerR, inset, innerR);
		mShape.resize(75.0f,75.0f);
		String data= (String) pgLoader
				.getData(index, "image");
		Drawable[] d = new Drawable[3];

		// The bottom layer is the picture cached under the item's image URL; callers reach this
		// method only after the cache holds it.
		d[0] = new BitmapDrawable(activity.getResources(), activity.imageCache.get(data));
		d[1] = drFrame;
		d[2] = bmnickdist;

		LayerDrawable ld= new LayerDrawable(d);
		ImageView memberView = new ImageView(activity);
		memberView
				.setLayoutParams(new AbsListView.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		memberView.setImageDrawable(ld);
		pgLoader.setData(index,
				"memberView", memberView);
		final String flagURL= (String) pgLoader
			.getData(index, "flagCountryCheckTravel");
		// A country flag is drawn into this item's overlay bitmap at (55,60): from imageCache, or
		// when it arrives.
		if(flagURL!=null){
			if(activity.imageCache.get(flagURL)!=null)
				c.drawBitmap(activity.imageCache.get(flagURL),55,60,new Paint());
			else
				new PageLoader.asyncImgLoad(){
					
					protected void onPostExecute(Drawable imgDrawable) {
		
					try{
						
					if(pgLoader!=null)
			    		if(imgDrawable!=null){
					c.drawBitmap(((BitmapDrawable)imgDrawable).getBitmap(),55,60,new Paint());
					}
					}catch(Exception exx){
						
					}
					};
					
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,flagURL);
		}
			}
			}catch(Exception e_sid){}
	}
	
	
	/**
	 * Only an item with a non-empty "url" opens a modal, using its "name" and "url" and the type
	 * "member_profile". Errors, including a null pgLoader, are shown as toasts with the exception
	 * message.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		try {

			if (pgLoader.getData(pos, "url") != null
					&& ((String) pgLoader.getData(pos, "url")).length() > 0) {
				AtrafModalView
						.createMemberProfileView(
								activity,
								(String) pgLoader
										.getData(pos,
												"name"),
								(String) pgLoader.getData(
										pos, "url"),
								"member_profile")
						.showModal();
			}
		} catch (NullPointerException npe) {
			Toast.makeText(activity, npe.getMessage(), Toast.LENGTH_LONG)
					.show();
		} catch (Exception ept_item) {
			Toast.makeText(activity, ept_item.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}
	/**
	 * With a tab, the title also goes into the tab's "tabtext" label; ShowView puts it in
	 * titleView.
	 */
	public void setTitleString(String title_str) {
		this.titleString = title_str;
		if (tabid > 0)
			((TextView) activity.findViewById(tabid).findViewWithTag("tabtext"))
					.setText(this.titleString);
	}
	/**
	 * finished is volatile, so the loading loop sees a stop request made from another thread;
	 * stopThread also halts the parser.
	 */
	class MyThread extends Thread {
		volatile boolean finished = false;
		public void stopThread() {
			finished = true;
			if(pgLoader!=null)
			pgLoader.stopParsing();
		}
	}

	public void setName(String screen_name) {
		this.screenName = screen_name;
	}

	public String getName() {
		return this.screenName;
	}

	public void fillShape(int x, int y, Bitmap maskBitmap, int bgColor) {
		
	}
	
	/**
	 * A grid cell that fades in from 20% to full opacity over 300 ms.
	 */
	class CarpetView extends ImageView{
		AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
		public CarpetView(Context context) {
			super(context);
			fadeIn.setDuration(300);
		}
		
		 public void setBackgroundDrawable(Drawable d,int pos){
			 super.setBackgroundDrawable(d);
			 // The "visited" mark stays in the loader, so a recycled cell showing the same index
			 // again does not replay the fade until the loader is cleared or replaced.
			 if(pgLoader.getData(pos,"visited")==null)
			 {
				 pgLoader.setData(pos, "visited", "yes");
			 this.startAnimation(fadeIn);}
		 }
	}
}
