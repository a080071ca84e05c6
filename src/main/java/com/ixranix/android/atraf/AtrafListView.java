/*
 * Shows a one-column GridView list inside the activity's contentViews frame and fills its rows
 * from the entries of a PageLoader parsed from XML. LoadMembers builds the request URL from XMLUrl
 * and runs an asyncParse task. When the task finishes, it replaces or appends to pgLoader and
 * sends message 2 to thisHandler, which redraws the grid or shows a not-found label. getView binds
 * each row according to winType and starts lazy image loads through LoadItem, which writes the
 * drawables back into pgLoader and rebinds visible rows. When a paged list binds its last row,
 * getView requests the next page. Clicks open a chat or a profile, and a long click marks a
 * message row for deletion.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;

import org.xml.sax.HandlerBase;

/**
 * Serves as both the click and the long-click listener of its own grid. Each instance owns the
 * PageLoader that backs all of its rows, so every adapter method reads from whatever pgLoader
 * holds at that moment.
 */
public class AtrafListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	 /**
	  * Format pattern for String.format, filled with activity.mswStr, activity.mcStr and the
	  * negated timezone offset in minutes, plus pageId when the pattern contains "&page=".
	  * LoadMembers calls contains on it, so it must be set before the first load.
	  */
	 public String XMLUrl;
	 String element;
	 int dispFlags;
	 String winType;
	 /**
	  * Extra rows added to pgLoader.getCount() in the adapter's getCount; handler message 2 resets
	  * it to 0 when entries have arrived.
	  */
	 int doneLoading;
	 /**
	  * Next page number substituted into a paged URL. It starts at 1 and is incremented in
	  * onPostExecute while it is still above pageMax.
	  */
	 private int pageId = 1;
	 HashMap<String, Object> memPostData;
	 /**
	  * Stays 0 until a paged request returns no entries; it then takes the number of that empty
	  * page, and getView's paging test (pageId > pageMax) stops asking for more.
	  */
	 private int pageMax = 0;
	 /**
	  * The page already requested by the last-row trigger in getView, so that the same page is not
	  * requested again while it loads.
	  */
	 private int memPageId = 0;
	 private String screenName;
	 private int tabid;
	 /**
	  * Position of the message row whose delete button is shown, or -1 for none; getView compares
	  * each position against it.
	  */
	 public int delSelMsg;
	 
	 private String titleString;
	 SAXParser xmlParser;
	 private HandlerBase parserHandlerBase; 
	 /**
	  * The current parse task. ClearView cancels it before the list is emptied.
	  */
	 public PageLoader.asyncParse bgProcess;
	 PageLoader pgLoader;
	 public GridView gridView;
	 private MyThread loadingThread;
	 private AtrafMain activity;
	 /**
	  * Worker thread used only by LoadMembers_OLD. stopThread raises the volatile finished flag,
	  * which run checks between downloads, and also halts the parser so a long parse returns
	  * early.
	  */
	 class MyThread extends Thread {
		  volatile boolean finished=false;
		  public void stopThread() {
	          finished=true;
	          
	          if (pgLoader != null) {
	        	  pgLoader.stopParsing();
	          }

		  }
		}  //MyThread
	 
	 /**
	  * Builds and configures the grid and adds it at index 0 of contentViews. A FrameLayout draws
	  * later children on top, so views added after it stay above the list.
	  */
	 public AtrafListView(final AtrafMain activity)
	 {
		gridView = new GridView(activity);
		gridView.setNumColumns(1);
		gridView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,GridView.LayoutParams.MATCH_PARENT));
		// Bottom padding of 50 dp converted to pixels; for example, a density of 2.0 gives 100 px,
		// so the last row can scroll clear of whatever covers the bottom edge.
		gridView.setPadding(0, 0, 0, (int) (50 * activity.getResources().getDisplayMetrics().density));
		gridView.setVerticalFadingEdgeEnabled(false);
		// Stays hidden until ShowView.
		gridView.setVisibility(View.GONE);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    ((FrameLayout) activity.findViewById(R.id.contentViews)).addView(gridView, 0);
	    this.activity = activity;
	    dispFlags = 0;
	    winType = "";
		doneLoading = 0;
		titleString = "";
		delSelMsg = -1;
		memPostData = null;
		parserHandlerBase = null;
 		 loadingThread = null;
 		 // Final copy of the activity so the anonymous handler and adapter below can reach it.
 		 final Activity thisActivity = this.activity;
 		 XMLUrl = null;
 		 // Handler bound to the thread that runs the constructor. Codes: 0 redraws the rows, 1
 		 // shows an alert with the bundle string under key "0", 2 ends a load, 3 clears the list,
 		 // 4 shows msg.obj in a toast.
 		 thisHandler = new Handler() {
 	         public void handleMessage(Message msg) {
 	            switch (msg.what) {
 	                case 0 : {
 	                	try {
 	                	gridView.invalidateViews();
 	                	} catch (Exception e) {
 	                		
 	                	}
 	                   break;
 	                }
 	                case 1 : {
 	                			((AtrafMain) thisActivity).alert((String) msg.getData().get("0"));
 	                			break;
 	                }
 	                // End of a load. When entries exist, doneLoading is reset and the rows are
 	                // redrawn; otherwise the label comes from activity.atst under winType plus
 	                // ":notfound", for example "search:notfound".
 	                case 2 : {
 	                		thisActivity.setProgressBarIndeterminateVisibility(false);
 	                		if (pgLoader != null && pgLoader.getCount() > 0) {
 	                			doneLoading = 0;
 	                			gridView.invalidateViews();
 	                		} else {
 	                			((AtrafMain) thisActivity).setMessageLabel(0, AtrafListView.this.activity.atst.get(winType + ":notfound"));
 	                		}
 	                		((AtrafMain) thisActivity).showLoadingIndicatorBlack(false);
 	                   break;
 	                }
 	                case 3 : {
 	                		  ClearView();
 	                		 break;
 	                }
 	                case 4 : {
	                		  // Concatenating with "" turns any msg.obj, including null, into text
	                		  // for the toast.
	                		  Toast.makeText(activity, msg.obj + "", Toast.LENGTH_LONG).show();
	                		 break;
 	                }	
 	            }
 	         }
 	      };
 	      
 	      
 	      // A one-pixel-wide, empty bitmap whose height is a quarter of widthPixels times density;
 	      // for example, 720 px at density 2 gives 360. A LayerDrawable's intrinsic size is the
 	      // largest of its layers' sizes, so this layer and the next set the row image's size.
 	      final Drawable thisDrawable = new BitmapDrawable(Bitmap.createBitmap(1, (int) ((activity.getResources().getDisplayMetrics().widthPixels * activity.getResources().getDisplayMetrics().density) / 4), Bitmap.Config.ARGB_8888));
	      // Horizontal counterpart of the layer above, one pixel high, with the same width
	      // formula.
	      final Drawable hDrawable = new BitmapDrawable(Bitmap.createBitmap((int) ((activity.getResources().getDisplayMetrics().widthPixels * activity.getResources().getDisplayMetrics().density) / 4), 1, Bitmap.Config.ARGB_8888));
	      
	      // The placeholder resource is drawn into a 75x75 bitmap so that rows without a loaded
	      // picture show it at that fixed size.
	      Bitmap thisBitmap = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.placeholder)).getBitmap();
	      Drawable phDrawable = new BitmapDrawable(thisBitmap);
	      thisBitmap = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
	      final BitmapDrawable myDrawable = new BitmapDrawable(thisBitmap);
	      Canvas canvas = new Canvas(myDrawable.getBitmap());
	      phDrawable.setBounds(0, 0, 75, 75); 
	      phDrawable.draw(canvas);
	      
	      
	      // A white filled circle on a 36x36 bitmap, later set as the background of the
	      // unread-count badge.
	      final BitmapDrawable drWhiteCircle = new BitmapDrawable(Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888));
	      drWhiteCircle.setBounds(1, 1, 17, 17);
	      canvas = new Canvas(drWhiteCircle.getBitmap());
	      Paint paint = new Paint();
	        paint.setColor(Color.WHITE);
	        canvas.drawOval(new RectF(0, 0, 36, 36), paint);
	     
	      // A white mask on a 75x75 bitmap. It is stacked above the picture in each row so the
	      // picture's corners appear rounded.
	      final BitmapDrawable drFrame = new BitmapDrawable(Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888));
	      canvas = new Canvas(drFrame.getBitmap());
	      paint = new Paint();
	        paint.setColor(Color.WHITE);
	        float outerR[] = new float[8];
	        for (int i = 0; i < outerR.length; i++) {
	        	outerR[i] = 0;
	        }
	        float innerR[] = new float[8];
	        for (int i = 0; i < innerR.length; i++) {
	        	innerR[i] = 5;
	        }
	        // Outer radii of 0 give square outer corners. The inset of 0.01 makes the hole almost
	        // the full size, and inner radii of 5 round the hole, so white is drawn only in the
	        // four corners outside it.
	        RoundRectShape rr = new RoundRectShape(outerR, new RectF(0, 0, (float) 0.01, (float) 0.01), innerR);
	        rr.resize(75, 75);
	        rr.draw(canvas, paint);	
	      
	      gridView.setOnItemClickListener(this);
	      
	      // Gesture detection
	      gridView.setOnTouchListener(new View.OnTouchListener() {

	    	  // Returns true from onDoubleTapEvent, so gd.onTouchEvent reports the events of a
	    	  // double tap as handled. onTouch then consumes them before the grid's own touch
	    	  // handling.
	    	  GestureDetector gd = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
 	     		 public boolean onDoubleTapEvent(MotionEvent e) {
 	     			 return true;
 	     		 } 
 	     		}); 
 	     	  public boolean onTouch(View v, MotionEvent event) {  
 	     		  return gd.onTouchEvent(event);
 	     	  }  

 	    });
	      
	      gridView.setOnItemLongClickListener(this);
	      // getItem always returns null, and ids are simply positions; all row data is read
	      // straight from pgLoader by position.
	      gridView.setAdapter(new BaseAdapter(){
	         public int getCount()
	         {
	        	if (pgLoader == null) return 0;
	            return pgLoader.getCount() + doneLoading; 
	         }  
	         public Object getItem(int position)
	         {
	            return null;
	         }  
	         public long getItemId(int position)
	         {
	            return position;
	         }
	         
	         public View getView(final int position,
	               View convertView,
	               ViewGroup parent)
	         {    
	        	 // With no loader there are no rows, because getCount also returns 0 in that case.
	        	 if (pgLoader == null) return null;
	        	 try {
	               // Typefaces and the delete-button listener are set only when a row is first
	               // inflated, so a recycled row keeps the setup made at inflation.
	               if (convertView == null) {
		        	  LayoutInflater li = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        	  convertView = (FrameLayout) li.inflate(R.layout.listcell, null);
	        		  ((TextView) convertView.findViewWithTag("nick")).setTypeface(AtrafMain.tfAlmoniBlack);
	        		  if (winType.compareTo("messages") == 0) {
	        			  ((TextView) convertView.findViewWithTag("content")).setTypeface(AtrafMain.tfAlmoniRegular);
	        			  convertView.findViewWithTag("messageDeleteBttn").setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Passes null, so the row's position is not handed to
									// deleteMessage.
									activity.deleteMessage(null);	
								}
	        				});
	        		  }
	        		  
	        		  if (winType.compareTo("updates") == 0) {
	        			  ((TextView) convertView.findViewWithTag("desc")).setTypeface(AtrafListView.this.activity.tfAlef);
	        		  }
	               } //convertView == null
	               
	               // The row at delSelMsg gets a translucent dark foreground and a visible delete
	               // button; every other row resets both, because recycled views may carry the
	               // highlight.
	               if (position == delSelMsg) {
						((FrameLayout) convertView.findViewWithTag("contentFrame")).setForeground(new ColorDrawable(Color.parseColor("#55000000")));
 
	        			   convertView.findViewWithTag("messageDeleteBttn").setVisibility(View.VISIBLE);
	        	   } else {
						((FrameLayout) convertView.findViewWithTag("contentFrame")).setForeground(new ColorDrawable(Color.parseColor("#00000000")));

	        			   convertView.findViewWithTag("messageDeleteBttn").setVisibility(View.GONE);
	        	   }
	        	   
	        	   ImageView imageView = (ImageView) convertView.findViewWithTag("img");
    			   // Layer order matters: the picture is drawn first and the rounded-corner mask
    			   // over it. The last two layers are empty and only set the intrinsic size.
    			   Drawable[] d = new Drawable[4];
    			   d[0] = myDrawable; //placeholder
    			   d[1] = drFrame; //frame
    			   d[2] = thisDrawable; //vertical size
    			   d[3] = hDrawable; //horizontal size
    			   
    			   // A loaded picture lives under "memberView". If it is absent, LoadItem reads
    			   // the "image" URL. On a cache hit it stores the drawable at once, and the
    			   // second check picks it up. Otherwise the asynchronous load rebinds the row
    			   // later.
    			   if (pgLoader.getData(position, "memberView") != null) {
	        		   d[0] = (Drawable) pgLoader.getData(position, "memberView");
	        	   } else {
	        		   LoadItem(position, "image", convertView);
	        		   if (pgLoader.getData(position, "memberView") != null) {
	        			   d[0] = (Drawable) pgLoader.getData(position, "memberView");
	        		   }
	        	   }
    			   
    			   LayerDrawable ld = new LayerDrawable(d);
    			   // Gives layer 0, the picture, the id 0 within the LayerDrawable.
    			   ld.setId(0, 0);
	        	   imageView.setImageDrawable(ld);
	        	   
	        	   String tName = (String) pgLoader.getData(position, "name");
	        	   if (tName == null) tName = "";
	        	   ((TextView) convertView.findViewWithTag("nick")).setText(tName);

	        	   String tAge = (String) pgLoader.getData(position, "age");
	        	   if (tAge == null) tAge = "";
	        	   ((TextView) convertView.findViewWithTag("age")).setText(tAge);
	        	   
	        	   String tSentence1 = (String) pgLoader.getData(position, "sentence1");
	        	   if (tSentence1 == null) tSentence1 = "";
	        	   
	        	   String tSentence2 = (String) pgLoader.getData(position, "sentence2");
	        	   if (tSentence2 == null) tSentence2 = "";
	        	   
	        	   ((TextView) convertView.findViewWithTag("desc")).setText(tSentence2);
	        	   ((TextView) convertView.findViewWithTag("desc")).setBackgroundColor(Color.parseColor("#cccccc"));  	        	   
	        	  
	        	   // Search, friends and favorites rows show sentence1 on white, or hide the
	        	   // description when sentence1 is empty. All other types keep sentence2 on the
	        	   // grey background set just above.
	        	   if (winType.compareTo("search") == 0 || winType.compareTo("friends") == 0 || winType.compareTo("favorites") == 0) {
	        		   if (tSentence1.length() > 0) {
	        			   ((TextView) convertView.findViewWithTag("desc")).setText(tSentence1);
	        			   ((TextView) convertView.findViewWithTag("desc")).setVisibility(View.VISIBLE);
	        			   ((TextView) convertView.findViewWithTag("desc")).setBackgroundColor(Color.parseColor("#ffffff"));
	        		   } else {
	        			   ((TextView) convertView.findViewWithTag("desc")).setVisibility(View.INVISIBLE);
 
	        		   }
	        	   } else {
	        		   ((TextView) convertView.findViewWithTag("desc")).setVisibility(View.VISIBLE);
	        	   }
	        	   
	        	   String tDistance = (String) pgLoader.getData(position, "distance");
	        	   if (tDistance == null) tDistance = "";
	        	   ((TextView) convertView.findViewWithTag("dist")).setText(tDistance);
	        	   if (tDistance == "") convertView.findViewWithTag("dist").setVisibility(View.INVISIBLE);
	        	   else convertView.findViewWithTag("dist").setVisibility(View.VISIBLE);
	        	   
	        	   // A value of "1" colours the online bar green; any other number gives the
	        	   // offline colour, and an empty string counts as offline.
	        	   String tOnline = (String) pgLoader.getData(position, "online");
	        	   int isOnline = 0;
	        	   if (tOnline.length() == 0) isOnline = 0;
	        	   else isOnline = Integer.parseInt(tOnline);
	        	   convertView.findViewWithTag("onlineb").setBackgroundColor(isOnline == 1 ? Color.rgb(125, 190, 42) : 0x80AEAEAE); 
	        	   
	        	   // The online text is blanked when the member is online, so only offline rows
	        	   // show it.
	        	   String tOnlineString = (String) pgLoader.getData(position, "onlineString");
	        	   if (tOnlineString == null) tOnlineString = "";
	        	   else tOnlineString = (isOnline != 0) ? "" : tOnlineString;
	        	   ((TextView) convertView.findViewWithTag("online")).setText(tOnlineString);
	        	   
	        	   // Update rows override the description with sentence1 on a yellow background
	        	   // and put sentence2 into the "profupdated" field.
	        	   if (winType.compareTo("updates") == 0) {
	        		   ((TextView) convertView.findViewWithTag("desc")).setText(tSentence1);
	        		   ((TextView) convertView.findViewWithTag("desc")).setBackgroundColor(Color.parseColor("#F7C639"));
	        		   ((TextView) convertView.findViewWithTag("profupdated")).setText(tSentence2);
	        		   
	        	   }
	        	   
	        	   TextView footPrintDesc = ((TextView) convertView.findViewWithTag("footPrintDesc"));
	        	   ImageView footPrintImg = ((ImageView) convertView.findViewWithTag("footPrintImg"));
	        	   // The footprint text is shown only when it is non-empty; otherwise it is
	        	   // cleared and hidden but keeps its space in the layout.
	        	   if (((String) pgLoader.getData(position, "footPrintDesc")) != null && ((String) pgLoader.getData(position, "footPrintDesc")).length() > 0) {
	        		   footPrintDesc.setText(((String) pgLoader.getData(position, "footPrintDesc")));
	        		   footPrintDesc.setVisibility(View.VISIBLE);
	        	   } else {
	        		   footPrintDesc.setText("");
	        		   footPrintDesc.setVisibility(View.INVISIBLE);
	        	   }
	        	
	        	   // The "footPrintImg" entry holds a URL string until LoadItem replaces it with a
	        	   // drawable. The class check tells the two apart, and after LoadItem the image
	        	   // is shown only if the entry is no longer a String.
	        	   if (pgLoader.getData(position, "footPrintImg") != null) {	        		   
	        		   if (pgLoader.getData(position, "footPrintImg").getClass() == BitmapDrawable.class) {
		        		   footPrintImg.setImageDrawable((Drawable) pgLoader.getData(position, "footPrintImg"));
		        		   footPrintImg.setVisibility(View.VISIBLE);
		        	   } else {	        		   
		        		   LoadItem(position, "footPrintImg", convertView);
		        		   if (pgLoader.getData(position, "footPrintImg") != null && pgLoader.getData(position, "footPrintImg").getClass() != String.class) {
		        			   footPrintImg.setImageDrawable((Drawable) pgLoader.getData(position, "footPrintImg"));
		        			   footPrintImg.setVisibility(View.VISIBLE);
		        		   }
		        	   }
	        	   } else {
        		   		footPrintImg.setImageDrawable(null);
        		   		footPrintImg.setVisibility(View.INVISIBLE);
	        	   }
	        	   
	        	   // Message rows hide the description and show content and date. An outBox value
	        	   // of "True" adds the outgoing marker and the sent background; otherwise the
	        	   // rows keep the bglist background set first.
	        	   if (winType.compareTo("messages") == 0) {
	        		   convertView.findViewWithTag("desc").setVisibility(View.INVISIBLE);
	        		   ((TextView) convertView.findViewWithTag("content")).setText((String) pgLoader.getData(position, "content"));
	        		   ((TextView) convertView.findViewWithTag("messageDate")).setText((String) pgLoader.getData(position, "messageDate"));
		        	   convertView.findViewWithTag("contentFrame").setBackgroundResource(R.drawable.bglist);	        	   
		        	   if (((String) pgLoader.getData(position, "outBox")).compareTo("True") == 0) {
		        		   convertView.findViewWithTag("outgoing").setVisibility(View.VISIBLE);
		        		   convertView.findViewWithTag("contentFrame").setBackgroundResource(R.drawable.bgsent);
		        	   } else {
		        		   convertView.findViewWithTag("outgoing").setVisibility(View.INVISIBLE);
		        	   }
		        	   
		        	   // The unread count picks the camera icon colour, the row background, the
		        	   // date colour and the badge below.
		        	   int newMessages = Integer.parseInt((String) pgLoader.getData(position, "newMessages"));	        	   
		        	   
		        	   if (((String) pgLoader.getData(position, "picturesAttached")).compareTo("True") == 0) {
		        		   convertView.findViewWithTag("picturesAttached").setVisibility(View.VISIBLE);
		        		   if (newMessages > 0) ((ImageView) convertView.findViewWithTag("picturesAttached")).setImageResource(R.drawable.camerawhite);
		        		   else ((ImageView) convertView.findViewWithTag("picturesAttached")).setImageResource(R.drawable.camera);
		        	   } else {
		        		   convertView.findViewWithTag("picturesAttached").setVisibility(View.INVISIBLE);
		        	   }
		        	   
		        	   if (newMessages > 0) {
		        		   convertView.findViewWithTag("contentFrame").setBackgroundResource(R.drawable.bgnew);
		        		   ((TextView) convertView.findViewWithTag("messageDate")).setTextColor(Color.WHITE);
		        		   // A count of 1 uses only the new-message background and white date; a
		        		   // count of 3 also shows the white circle badge with "3".
		        		   if (newMessages > 1) {		        			  
			        		   convertView.findViewWithTag("newMessages").setBackgroundDrawable(drWhiteCircle);
		        			   convertView.findViewWithTag("newMessages").setVisibility(View.VISIBLE);
		        			   ((TextView) convertView.findViewWithTag("newMessages")).setText(newMessages + "");
		        		   } else {
			        		   convertView.findViewWithTag("newMessages").setVisibility(View.INVISIBLE);
		        		   }
		        	   }	 else {
		        		   convertView.findViewWithTag("newMessages").setVisibility(View.INVISIBLE);
			        	   ((TextView) convertView.findViewWithTag("messageDate")).setTextColor(Color.parseColor("#7f7f7f"));
		        	   }
		        	   
	        		   
	        	   	}
	        	   
	        	    // Passes the loader, the row view, its position and "list" to the activity's
	        	    // banner hook, which receives every bound row.
	        	    activity.actionAtrafAdBanner(new Object[] { pgLoader, convertView, position, "list" });

	            	  } catch (Exception e) {
	            	  }
	            	  // Hides the row's segment loading wheel once the requested page has arrived,
	            	  // because pageId then moves past memPageId, or once paging has ended with
	            	  // pageId equal to pageMax.
	            	  if (pageId != memPageId || pageId == pageMax) { //hide the segment loading wheel
	            		   AtrafMain.showSegmentLoadingIndicator(convertView, false);
		        	   }
	        	 	// Non-paged lists never pass this test, because LoadMembers sets pageId to
	        	 	// pageMax. A paged list passes it until an empty page sets pageMax, and only
	        	 	// while that pageId has not yet been requested.
	        	 	if (pageId > pageMax && pageId != memPageId) { //only if paging is needed
	        	     	
               		   final View checkLast = convertView;
	        	     	 // Posted, so it runs after the row is laid out; getPositionForView then
	        	     	 // tells whether this view is still the last entry. For example, with 20
	        	     	 // entries and pageId 2, binding row 19 records memPageId 2 and requests
	        	     	 // page 2 one second later.
	        	     	 gridView.postDelayed(new Runnable() {
						     			@Override
						     			public void run() {
						     				try {
						     					if (checkLast != null && pgLoader != null) {
						     			        	 int index = gridView.getPositionForView(checkLast);
						     			        	 if (index == pgLoader.getCount() - 1) { //last item
						     			        		 AtrafMain.showSegmentLoadingIndicator(checkLast, true);
						     			        		 memPageId = pageId;
						     			        		 gridView.postDelayed(new Runnable() {
						     				     			@Override
						     				     			public void run() {
						     				     				LoadMembers(false);
						     				     			}
						     				             }, 1000); 			        		 
						     			        	 } 			        	 	
						     			         } 		
						     				} catch (Exception e) {
						     					
						     				}
						     			}
						             }, 0);
	        	     	 
	        	           
	        	     	} //paging if            
	            	  
		    return convertView;
	       } //getView
	         
	      }); //baseadapter
	   
	 } 
	 
	 /**
	  * Sets tabid, the id of the tab view whose "tabimg" and "tabtext" children ShowView, HideView
	  * and setTitleString update; any positive value turns those updates on.
	  */
	 public AtrafListView(AtrafMain activity, int tab_id)
	 {
		 this(activity);
		 tabid = tab_id;
		 ImageView img = (ImageView) (activity.findViewById(tabid).findViewWithTag("tabimg"));
		 img.setImageResource(tabid);
	 }

	 /**
	  * Shows the list and copies titleString into the shared title view. The new colour filter
	  * replaces the black MULTIPLY filter that HideView put on the tab icon.
	  */
	 public void ShowView() {
		gridView.setVisibility(View.VISIBLE);
   		((TextView) activity.findViewById(R.id.titleView)).setText(titleString);
   		if (tabid > 0) {
	   		Drawable d = ((ImageView) ((FrameLayout) activity.findViewById(tabid)).findViewWithTag("tabimg")).getDrawable();
	   		d.setColorFilter(0x00FFFFFF, PorterDuff.Mode.ADD);
   		}
	 }
	  
	 /**
	  * Stops any running load and empties the list through ClearView, then hides the grid and
	  * clears activity.currentView.
	  */
	 public void HideView() {
		 		 if (tabid > 0) {
			   		Drawable d = ((ImageView) ((FrameLayout) activity.findViewById(tabid)).findViewWithTag("tabimg")).getDrawable();
			   		// Opaque black, applied with MULTIPLY to the tab icon while the list is hidden.
			   		d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		 		}
		 		 ClearView(); 
		 		 gridView.setVisibility(View.GONE);
		 		 activity.currentView = null;
	 } 
	
	 
		/**
		 * Created in the constructor. Background work posts codes 0 to 4 to it so that view
		 * changes run on the handler's thread.
		 */
		Handler thisHandler;
		/**
		 * Reads a URL from the entry's itemName field and stores the result as "memberView" for
		 * "image", or under the same key otherwise. A cached bitmap is set synchronously. A miss
		 * starts an asynchronous download whose onPostExecute stores the drawable and rebinds the
		 * row if it is visible. Running out of memory sends code 20 to the activity's handler.
		 */
		public void LoadItem(final int index, String itemName, final View v) {
			try {
		         final String imgURL = (String) pgLoader.getData(index, itemName);
		         if (imgURL != null) {
		        	 final String itemNameFinal = (itemName.compareTo("image") == 0) ? "memberView" : itemName;
		        	 if (activity.imageCache.get(imgURL) != null) {
		        		 if (pgLoader != null) pgLoader.setData(index, itemNameFinal, new BitmapDrawable(activity.getResources(), activity.imageCache.get(imgURL)));
		        	 }
		        	 else
		        	 {	 		   	
			           PageLoader.asyncImgLoad asyncImg = new PageLoader.asyncImgLoad(){
			        	   @Override
			        	    protected void onPostExecute(final Drawable imgDrawable) {
			        		   if (pgLoader != null && imgDrawable != null) {
			        			   try {
				        	   		pgLoader.setData(index, itemNameFinal, imgDrawable);
				        	   		// Rebinds only rows in the visible range, by calling getView
				        	   		// directly with the row view instead of redrawing the whole
				        	   		// grid.
				        	   		if (index >= gridView.getFirstVisiblePosition() && index <= gridView.getLastVisiblePosition())
				        	   				gridView.getAdapter().getView(index, v, (ViewGroup) v.getParent());
			        		   } catch (OutOfMemoryError e) {
			        			   activity.thisHandler.sendEmptyMessage(20);
			        		   } catch (Exception e) {
			        			   activity.setMessageLabel(8, "");
			        		   }
			        		   }
			        	   }
			           };
			           
			           // Uses the thread pool so several images download in parallel instead of on
			           // AsyncTask's default serial executor.
			           asyncImg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
			        }
		         }
	       	} catch (OutOfMemoryError e) {
	       		activity.thisHandler.sendEmptyMessage(20);
	       	} catch (Exception e) {
				activity.setMessageLabel(8, "");
			}
		}

		public ViewGroup getContentsView() {
			return gridView;
		}
		
		/**
		 * Cancels the parse task. For every type but messages it also halts parsing and empties
		 * the entries, so the grid shows no rows until the next load. The messages list keeps its
		 * rows while it reloads.
		 */
		public void ClearView() {
			try {
				  if (bgProcess != null) {
		        	  bgProcess.cancel(true);
		          }
				  
			  	  if (winType.compareTo("messages") != 0) {
						 if (pgLoader != null) {
							pgLoader.stopParsing();
				            pgLoader.elementsObj.clear();
						}
			  	  }
	          
			} catch (Exception e) {
				
			}
		}

		public void setXMLUrl(String XMLUrl) {
			this.XMLUrl = XMLUrl;			
		}
		
		
		/**
		 * Loads the list on a MyThread: it fetches and parses the XML synchronously, then
		 * downloads the "image" and "footPrintImg" pictures of every entry in turn. It redraws
		 * with code 0 after each picture, and on stop it wakes any thread waiting on this object's
		 * monitor.
		 */
		public synchronized void LoadMembers_OLD() {
			if (!activity.checkNetworkConnection(false)) {
				  activity.setMessageLabel(0, activity.currentLanguage.compareTo("EN") == 0 ? "Network connection unavailable" : "חיבור רשת אינו זמין");
		    } else {
				  delSelMsg = -1;
		    	  ClearView();	  
		    	  
		    	  if (pgLoader == null || (pgLoader != null && pgLoader.getCount() == 0)) activity.showLoadingIndicator(true);
		    	  else activity.showLoadingIndicatorBlack(true);
		    	  
		    	  if (winType.compareTo("messages") == 0) {
		    		  activity.CheckMessages(0);//try to find out if it has unread messages
		    	  }
		    	  
		    	  final AtrafListView self = this;
		    	  	 loadingThread = new MyThread() {
						@Override
		    	  		public void run() {
		    	  			TimeZone tz = TimeZone.getDefault();
		    	  			// Offset of the default timezone in minutes, with its sign flipped;
		    	  			// for example, UTC+2 gives 7200000 / 60000 = 120, sent as -120.
		    	  			int gmtm = tz.getOffset(System.currentTimeMillis()) / 60000;
		    	  			gmtm = -gmtm;
		    	  			String xmlurl = String.format(XMLUrl, activity.mswStr, activity.mcStr, String.valueOf(gmtm));
    	  			
		    	  			pgLoader = new PageLoader("entry");
		    	  			
		    	  			InputStream localInputStream;
		    	  			if (winType.compareTo("search") == 0) {
		    	  				// Search posts memPostData; if no stream comes back, it retries as
		    	  				// a GET with the unencoded "q" value appended.
		    	  				localInputStream  = PageLoader.getSyncPostStream(xmlurl, memPostData);
		    	  				if (localInputStream == null) {
		    	  					localInputStream  = PageLoader.getSyncGetStream(xmlurl + "&q=" + memPostData.get("q"));
		    	  				}

		    	  			} else localInputStream  = PageLoader.getSyncGetStream(xmlurl);
			    	  			
			    	  		pgLoader.ParseXml(localInputStream);
			    			
			    			
			    	  		try {
           		 				localInputStream.close();
			    			} catch (IOException e) {
			    				e.printStackTrace();
			    			}
			    			
			    			thisHandler.sendEmptyMessage(2);
			    	  		
			    	  		for (int i = 0; i < pgLoader.getCount(); i++) {
			    	  		   if (finished) {
			    	  			   synchronized (self) {self.notifyAll();}
			    	  			   return;
			    	  		   }
					    		   String[] elemStr = new String[] {"image", "footPrintImg"};
					    		   for (int j = 0; j < elemStr.length; j++) {
					    			   String imgURL =  (String) pgLoader.getData(i, elemStr[j]);
					    			   HttpURLConnection connexion = null;
					    			   InputStream imgStream = null;
					    			   try {
							            
							           if (imgURL!=null) {	    
							        	   // The continue still runs the finally block, so code 0
							        	   // is sent even for an empty URL.
							        	   if (imgURL.length() <= 0) continue;
					            			URL osURL = new URL(imgURL);
					            			connexion = (HttpURLConnection) osURL.openConnection();
					            		    imgStream = new BufferedInputStream(connexion.getInputStream());
					            		    pgLoader.setData(i, elemStr[j], Drawable.createFromStream(imgStream, imgURL));
							           }
					    			   } catch (Exception e) {
					    				   
					    			   } finally { //close connections
					    				   try {
						    					 if (imgStream != null ) {
						    						 imgStream.close();
						    						 connexion.disconnect();
						    				     }  
					    				   } catch (Exception e) {
					    					
					    				   } 
					    				   if (finished) {
					    					   synchronized (self) {self.notifyAll();}
					    					   return;
					    				   }
					    				   thisHandler.sendEmptyMessage(0);
					    			   }
					    		   }		              
			    	  		} 
			    	  		 
			    	  		// Ends with code 2 only when the thread was not stopped, so a
			    	  		// cancelled load does not redraw.
			    	  		if (finished) {
			    	  			synchronized (self) {self.notifyAll();}
			    	  		} else {
			    	  			thisHandler.sendEmptyMessage(2);
			    	  		}
		    	  	  } //run
		    	  	 };  //MyThread
		    	 loadingThread.start();
			  
		    }  //if
		                 	
	    }
		
		/**
		 * The current loader. resetPages true starts a new list from page 1; false fetches the
		 * next page of a paged URL, or simply reloads a URL without paging.
		 */
		public void LoadMembers(final boolean resetPages)
		{
			// Resets the shared counter of image-load tasks kept in PageLoader.
			PageLoader.asyncImgLoadInstances = 0; //reset the image loader counter
			if (!activity.checkNetworkConnection(false)) {
				  activity.setMessageLabel(0, activity.currentLanguage.compareTo("EN") == 0 ? "Network connection  unavailable" : "חיבור רשת אינו זמין");
		    } else {				  
				  delSelMsg = -1;
				  if (resetPages) {
					  pageId = 1;
					  pageMax = 0;
					  memPageId = 0;
					  gridView.setSelection(0);
				  }
				  
				  int doLoading = 0;
				  
				  // Full-list loads show a loading indicator; a next-page fetch skips it, because
				  // getView shows the row's segment wheel instead.
				  final boolean pagingEnabled = XMLUrl.contains("&page=");
				  if (!pagingEnabled || (pagingEnabled && resetPages)) {
					  doLoading = 1;
				  }
				  
		    	  if (doLoading == 1) {
		    		  
			    	  // An empty list gets the plain indicator, and a list that already has rows
			    	  // gets the black one shown over them.
			    	  if (pgLoader == null || (pgLoader != null && pgLoader.getCount() == 0)) activity.showLoadingIndicator(true);
			    	  else activity.showLoadingIndicatorBlack(true);
			    	  
		    	  }
		          		    	  
		    	  if (winType.compareTo("messages") == 0) {
		    		  activity.CheckMessages(0);//try to find out if it has unread messages
		    	  }
		    	  
		    	  TimeZone tz = TimeZone.getDefault();
	  			  int gmtm = tz.getOffset(System.currentTimeMillis()) / 60000;
	  			  gmtm = -gmtm;
	  			  
	  			  
	  			  // Without paging, pageId is set equal to pageMax, which keeps getView's paging
	  			  // test false and hides the segment wheel.
	  			  if (!pagingEnabled) pageId = pageMax;
		    	  // The same pattern is formatted with three arguments, or with pageId as a fourth
		    	  // when paging.
		    	  final String xmlurl = (!pagingEnabled) ? String.format(XMLUrl, activity.mswStr, activity.mcStr, String.valueOf(gmtm)) : String.format(XMLUrl, activity.mswStr, activity.mcStr, String.valueOf(gmtm), pageId);
    	  			
	  			// Request description for asyncParse: the URL, a GET method, and "entry" as the
	  			// XML element that starts each record.
	  			HashMap<String, String> dict = new HashMap<String,String>();
	  			dict.put("target_url",xmlurl);
	  			dict.put("method","get");
	  			dict.put("start_element","entry");
	  			
	  			if (winType.compareTo("search") == 0) {
  				  try {
  					// Search appends the query URL-encoded as UTF-8; for example, "a b" becomes
  					// "a+b".
  					dict.put("target_url", xmlurl + "&q=" + URLEncoder.encode((String) memPostData.get("q"), "UTF-8"));
  				} catch (UnsupportedEncodingException e) {
  				}
  			}
	  			
	  			// onPostExecute runs on the UI thread, so it can swap pgLoader and message the
	  			// handler directly.
	  			bgProcess = new PageLoader.asyncParse() {

	  				
		 			  @Override
		 			  protected void onPostExecute(final PageLoader pageLoader)
		 			  {
			 			  // Opening messages cancels every notification this app has posted.
			 			  if (winType.compareTo("messages") == 0) {
					          NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
					    	  nm.cancelAll();
					      }
			 			 
			 			  // A reset replaces the loader. A later page with entries is appended, or
			 			  // becomes the loader if the list was empty. An empty page sets pageMax.
			 			  // For example, page 3 returning nothing sets pageMax to 3, so pageId
			 			  // stays 3 and paging stops.
			 			  if (pagingEnabled) { //paging
			 				 if (resetPages) {
			 					 pgLoader = pageLoader;
			 				 } else if (pageLoader != null && pageLoader.getCount() > 0)  {			 		        
			 		        	 if (pgLoader != null && pgLoader.getCount() > 0) pgLoader.elementsObj.addAll(pageLoader.elementsObj);
			 		        	 else pgLoader = pageLoader;
			 				 } else {
			 					 pageMax = pageId;		 					 
			 				 }
			 				 
			 				 if (pageId > pageMax) { 
			 					 pageId++;
			 				 }
			 				 
			 			  } else pgLoader = pageLoader;
			 			  
		 			      // Code 2 hides the indicators and redraws, or shows the not-found label
		 			      // when there are no entries.
		 			      thisHandler.sendEmptyMessage(2);		 			   
		 		 	   }
	  			};
	  			bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
	
		    } //if
				
		}
		
		
		/**
		 * For messages, shows the delete button on the pressed row and returns true, marking the
		 * long press as handled. A row that already shows its button is left as it is; other list
		 * types return false.
		 */
		@Override
	   	public boolean onItemLongClick(AdapterView<?> adapter, View view, int index, long id) { 	
			boolean retVal = false;
			if (winType.compareTo("messages") == 0) {
				    View dv = view.findViewWithTag("messageDeleteBttn");
					if (dv.getVisibility() == View.GONE) {
						delSelMsg = index;
						gridView.invalidateViews();
					} 
					
					retVal = true;
			}
			return retVal;		
		}
		
		/**
		 * For messages, a tap on the row showing its delete button dismisses that selection; any
		 * other tap opens a chat view for the row. The other list types open the member profile
		 * modal. Exceptions are swallowed, so a failing tap does nothing.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int index, long id)
		{ 
		try {
			if (winType.compareTo("messages") == 0) {
				    View dv = view.findViewWithTag("messageDeleteBttn");
					if (dv.getVisibility() == View.VISIBLE) {
						delSelMsg = -1;
						gridView.invalidateViews();
					} else {
						AtrafMain.actionRequest = "viewMessages";
						final String urlXMLmessage = (String) pgLoader.getData(index, "urlXMLmessage");
						try {
							AtrafChatView messageView = new AtrafChatView(this.activity, urlXMLmessage);
							messageView.nickName = (String) pgLoader.getData(index, "name");
							messageView.isOnline = Integer.valueOf((String) pgLoader.getData(index, "online"));
							// The row's picture, once loaded, is copied for the chat header.
							BitmapDrawable d = (BitmapDrawable) pgLoader.getData(index, "memberView");
							if (d != null) {
							// The copy has the same width and height as the source and is drawn at
							// the origin, so the chat view gets its own bitmap with identical
							// pixels.
							BitmapDrawable newD = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(d.getBitmap().getWidth(), d.getBitmap().getHeight(), Bitmap.Config.ARGB_8888));
					        Canvas canvas = new Canvas(newD.getBitmap());
					        canvas.drawBitmap(d.getBitmap(), 0, 0, new Paint());
					        messageView.memberDrawable = newD; 
							}
					        messageView.show();
						} catch (Exception e) {
							Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show(); 
						}
					}
			} else {
					String url = (String) pgLoader.getData(index, "url");
					AtrafMain.actionRequest = "viewProfile";
					if (winType.compareTo("messages") == 0) { //profile from messages
							url = (String) pgLoader.getData(index, "urlmessage");
							AtrafMain.actionRequest = "viewMessages";
					}
					
			    	// A profile opens only when the entry has a non-empty URL.
			    	if (url != null && url.length() > 0) { 
			    		AtrafModalView.createMemberProfileView(this.activity, (String) pgLoader.getData(index, "name"), url, "member_profile").showModal();
				}
	    			return;
	    		}
				
			} catch (java.lang.NullPointerException ex) {
			} catch (Exception ex) {

			}
		}
		/**
		 * Also updates the tab's text label when a tab is set; the main title view changes only on
		 * the next ShowView.
		 */
		public void setTitleString(String title) {
			titleString = title;
			if (tabid > 0) ((TextView) activity.findViewById(tabid).findViewWithTag("tabtext")).setText(titleString);
		}

		/**
		 * Stores a screen name that getName returns; nothing else in this class reads it.
		 */
		public void setName(String screenName) {
			this.screenName = screenName;
		}

		public String getName() {
			return screenName;
		}
}
