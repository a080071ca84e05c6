/*
 * Fills one list row from a member record and wires up its actions. style() sets the typefaces
 * and, when params names the "tracks" screen, shows the track labels. update() normalises the
 * record in place (sentence text and online string) and then delegates to AtrafCellView.update. It
 * then sets the tracks badge, the online separator, the bar colour and a heart button whose click
 * posts to a URL taken from the record and stores the new handupdown state. onItemClicked opens
 * either a chat view or a modal profile view, and gives each its own copy of the cached member
 * image.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class AtrafWidePicCellView extends	AtrafCellView {
	public AtrafWidePicCellView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}
	public AtrafWidePicCellView(Context context, AttributeSet attrs) {super(context, attrs);}
	public AtrafWidePicCellView(Context context) {super(context);}
	public void style() {
		((TextView)this.findViewById(R.id.nickNameLabel)).setTypeface(AtrafMain.tfAlmoniBlack);
		((TextView)this.findViewById(R.id.distLabel)).setTypeface(AtrafMain.tfAlmoniRegular);
		((TextView)this.findViewById(R.id.onlineString)).setTypeface(AtrafMain.tfAlmoniRegular);
		((TextView)this.findViewById(R.id.tracksLabel)).setTypeface(AtrafMain.tfAlmoniRegular);
		((TextView)this.findViewById(R.id.graphTracksText)).setTypeface(AtrafMain.tfAlmoniRegular);
		((TextView)this.findViewById(R.id.ageLocation)).setTypeface(AtrafMain.tfAlmoniBlack);
		((TextView)this.findViewById(R.id.profSentLabel)).setTypeface(AtrafMain.tfAlmoniRegular);
		((TextView)this.findViewById(R.id.profViewedLabel)).setTypeface(AtrafMain.tfAlmoniRegular);
		if ((this.params!=null)&&
			(this.params.containsKey("screenName"))&&
			(((String)this.params.get("screenName")).compareTo("tracks")==0)){
			this.findViewById(R.id.profViewedLabel).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.tracksLabel).setVisibility(View.VISIBLE);
			this.findViewById(R.id.tracksLabelImg).setVisibility(View.VISIBLE);
			this.findViewById(R.id.graphTracksText).setVisibility(View.VISIBLE);
		}
	}
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void update(int position,final BaseAdapter adapter){
		final HashMap<String,Object> record = (HashMap<String,Object>)adapter.getItem(position);
		
		// emoHandled marks sentence1 as already decoded, with each <br /> turned into a newline,
		// so a record bound again is not decoded twice.
		if (!record.containsKey("emoHandled"))
			if (record.containsKey("sentence1")){
				String profSent=AtrafMain.decodeHtmltoUTF8((String)record.get("sentence1"));
				profSent=profSent.replace("<br />", "\n");
				record.put("sentence1",profSent);
				record.put("emoHandled","yes");
			}
		if (record.containsKey("onlineString")){
			String onlineStr=(String)record.get("onlineString");
			// Either online marker is removed and the rest trimmed; the record itself is changed,
			// so later binds see the trimmed text.
			if ((onlineStr.contains("אונליין"))||(onlineStr.contains("online"))){ // TODO: localization
				onlineStr=onlineStr.replace("אונליין","").replace("online","").trim(); // TODO: localization
				record.put("onlineString",onlineStr);
			}
		}
		// Runs after the record edits, so the base update binds the normalised values.
		super.update(position, adapter);
			int padding= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			// tracksLabel gets a left margin of -2dp by default, raised to +5dp when the record
			// has a footprint image; e.g. at density 2 that is -4 px or 10 px.
			int tracksLabelLeftMargin= -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		if ((this.params!=null)&&
			(this.params.containsKey("screenName"))&&
			(((String)this.params.get("screenName")).compareTo("tracks")==0)){
			
			if (record.containsKey("footPrintImg")) {
				tracksLabelLeftMargin= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
				this.findViewById(R.id.graphTracksImg).setVisibility(View.VISIBLE);
				this.findViewById(R.id.graphTracksText).setVisibility(View.VISIBLE);
				this.findViewById(R.id.graphTracksText).setPadding(padding, 0, padding, 0);
				
				this.findViewById(R.id.tracksLabelImg).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.graphTracksText).setTag(R.id.graphTracksText,2);
				// Deferred with post, so the rounded background is built after the view's pending
				// layout pass.
				this.findViewById(R.id.graphTracksText).post(new Runnable() {
					public void run() {
						BitmapDrawable d=(BitmapDrawable)AtrafMain.rcButton(findViewById(R.id.graphTracksText), 0xFFF5B930, 0, 7);
						findViewById(R.id.graphTracksText).setBackground(d);
					}});
			}else {
				this.findViewById(R.id.tracksLabelImg).setVisibility(View.VISIBLE);
				this.findViewById(R.id.graphTracksImg).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.graphTracksText).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.graphTracksText).setPadding(0, 0, 0, 0);
				this.findViewById(R.id.graphTracksText).setBackground(null);
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.tracksLabel).getLayoutParams();
	        // lp is the label's own params object, so this assignment changes the margin of
	        // tracksLabel directly.
	        lp.leftMargin=tracksLabelLeftMargin;
		}
		if ((record.containsKey("onlineString"))&&
				(this.findViewById(R.id.distLabel))!=null&&
				(this.findViewById(R.id.onlineString))!=null){
			cellTextView onlineString = ((cellTextView)(this.findViewById(R.id.onlineString)));
			cellTextView distLabel =	((cellTextView)(this.findViewById(R.id.distLabel)));
			// Prefixes " / " to the online text only when both the distance and the online text
			// are non-blank, so the two read as "distance / online".
			if ((distLabel.getText()!=null)&&(((String)distLabel.getText()).trim().length()>0))
			if ((((String)onlineString.getText()).trim().length()>0)){
				onlineString.setText(" / "+onlineString.getText());//TODO: localization
			}
		}
		int onlineColor;
		// An online value of "1" gives green; otherwise the bar is half-transparent grey on the
		// messages screen and half-transparent white elsewhere.
		if (Integer.valueOf((String)record.get("online"))==1){
			onlineColor=  Color.rgb(125,190,42);
		}else{
			if ((this.params!=null)&&
			(this.params.containsKey("screenName")) && 
			(((String)this.params.get("screenName")).compareTo("messages")==0)){
				onlineColor=  0x80AEAEAE;
			} else
				onlineColor=  0x80FFFFFF;
		}
		this.findViewById(R.id.onlinebar).setBackgroundColor(onlineColor);
		String handUpDown=(String)record.get("handupdown");
			if (handUpDown!=null) {
				// handdown shows the outline heart and a click sends handup; handup shows the full
				// heart and a click sends handdown; handjoined shows the double heart, tinted with
				// appcolor, with clicks ignored.
				int drawableId = (handUpDown.compareTo("handdown")==0)?R.drawable.heart_outline:
							  (handUpDown.compareTo("handup")==0)?R.drawable.heart_full:
							  (handUpDown.compareTo("handjoined")==0)?R.drawable.heart_double:-1;
				Drawable d = getResources().getDrawable(drawableId);
				String newCommand="";
				if (drawableId==R.drawable.heart_outline)
					newCommand="handup";
				else if (drawableId==R.drawable.heart_full)
					newCommand="handdown";
				if (drawableId==R.drawable.heart_double) { // disable clicking in this case 
					d.setColorFilter(getResources().getColor(R.color.appcolor), PorterDuff.Mode.MULTIPLY);
					findViewById(R.id.matchImage).setOnClickListener(new View.OnClickListener() {				 
						public void onClick(View v) {};
					});
				}
				((cellImageView)(this.findViewById(R.id.matchImage))).setImageDrawable(d);
				if (drawableId!=R.drawable.heart_double) {
					final String f_newCommandString=newCommand;
					// The request goes to the record field named after the current state plus
					// "url", e.g. "handupurl" when handupdown is "handup".
					final String url=(String)record.get(handUpDown+"url");
					final HashMap<String,Object> params= new HashMap<String,Object>();
					params.put("target_url",url);
					findViewById(R.id.matchImage).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { try {
						// A response body containing "handjoined" wins; otherwise HTTP 200 stores
						// the new state, and the row is bound again only when cellIndex still
						// equals the clicked position.
						new PageLoader().new asyncLoader() { // need to initialize this was because nested class 
							protected void onPostExecute(String respString) {try {
									if (respString.contains("handjoined"))
										record.put("handupdown","handjoined");
									else if (getResponseCode()==200) record.put("handupdown",f_newCommandString);
									if (position == cellIndex) update(position, adapter);
								}catch (Exception e) { };
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						} catch (Exception e) {};
						}
					});
				}
			}
	}
	@SuppressWarnings("unchecked")
	public void onItemClicked(Object record) {
		HashMap<String,Object> myRec=(HashMap<String,Object>)record;
		// When params names an onClickElement, that record field supplies the chat URL; otherwise
		// the record's url opens a profile.
		if (params.get("onClickElement")!=null){
			try {				
			String url=(String)myRec.get(((String)(params.get("onClickElement"))));
			AtrafChatView messageView = new AtrafChatView(this.getContext(),url);
			messageView.nickName=(String)myRec.get("name");
			messageView.isOnline = Integer.valueOf((String)myRec.get("online"));
	        // For separation of bitmap among different activities we make a separate drawable here
			BitmapDrawable d=null;
			// The cache is read under its lock, then the bitmap is drawn into a new ARGB_8888
			// bitmap, so the chat view holds an image apart from the cache.
			synchronized(main.imageCache) {
				if (main.imageCache.get((String)myRec.get("image"))!=null)
				d= new BitmapDrawable(this.getResources(),main.imageCache.get((String)myRec.get("image")));
			}
			// With no cached bitmap, or a recycled one, no copy is made and memberDrawable stays
			// unset.
			if ((d!=null)&&(d.getBitmap()!=null)&&(!d.getBitmap().isRecycled())){
			    BitmapDrawable newD = new BitmapDrawable(getContext().getResources(),
			    			Bitmap.createBitmap(d.getBitmap().getWidth(), d.getBitmap().getHeight(), Bitmap.Config.ARGB_8888));
			    Canvas c = new Canvas(newD.getBitmap());
			    c.drawBitmap(d.getBitmap(), 0, 0, new Paint());
			    messageView.memberDrawable=newD;
			}
			messageView.show();
			} catch (Error e) {}catch (Exception e) {}
		}else {
			String url=(String)myRec.get("url");
			AtrafMain.actionRequest="viewProfile";
			if ((url!=null)&&(url.length()>0)){
				PageLoader pgLoader= ((AtrafListView2)(this.getParent())).atrafAbsListView.pgLoader;
				// The record's position in the loader's element list is passed to the profile view
				// together with the loader.
				int index= pgLoader.elementsObj.indexOf(myRec);
				// We save images from imageCache because they will disappear at list empty  
				
				AtrafModalView profView=AtrafModalView.createMemberProfileView(main, (String)myRec.get("name"),url,"member_profile").setProfileArr(index, pgLoader);
				
				/*
				 *  (for separation of bitmap among different activities we make a separate drawable here)
				 */
				profView.bgLoaderImg =new Object[] { 
						new BitmapDrawable(this.getContext().getResources(),
								main.imageCache.get((String)myRec.get("image"))!=null?
								main.imageCache.get((String)myRec.get("image")):
								main.imageCache.get((String)myRec.get("picture")))
								};
				// The background set just above uses the cached bitmap keyed by the record's image
				// and falls back to its picture.
				profView.showModal();
			}}
	}
}
