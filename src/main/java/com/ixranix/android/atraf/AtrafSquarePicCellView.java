/*
 * Customizes a list cell for several screens, chosen by the screenName entry in params. style()
 * sets fonts and picks which widgets show for each screen type. update() fills a row from the
 * adapter's record map after the superclass has done its part. A long press on the messages screen
 * offers to delete the conversation: it asks for confirmation, sends the record's urlDelM by GET
 * on a worker thread, then reloads the owning list on the UI thread.
 */
package com.ixranix.android.atraf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class AtrafSquarePicCellView extends AtrafWidePicCellView {

	public AtrafSquarePicCellView(Context context) {
		super(context);
	}

	public AtrafSquarePicCellView(Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	
	public AtrafSquarePicCellView( Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	}

	@Override
	public void style() {
		String screenName = (String)params.get("screenName");
		
		((TextView)findViewById( R.id.nickNameLabel )).setTypeface( AtrafMain.tfAlmoniBlack );
		if( screenName != null && screenName.compareTo("messages") != 0 ) {
			((TextView)findViewById( R.id.distLabel )).setTypeface( AtrafMain.tfAlmoniRegular );
			((TextView)findViewById( R.id.onlineString )).setTypeface( AtrafMain.tfAlmoniRegular );
			((TextView)findViewById( R.id.ageLocation )).setTypeface( AtrafMain.tfAlmoniBlack );
			((TextView)findViewById( R.id.tracksLabel )).setTypeface( AtrafMain.tfAlmoniRegular );
		}
		
		// The match image stays only on the favorites, tracks and messages screens, and a missing
		// screenName hides it too.
		if( screenName == null || (screenName != null && screenName.compareTo("favorites") != 0 && screenName.compareTo("tracks") != 0 && screenName.compareTo("messages") != 0) )
			findViewById(R.id.matchImage).setVisibility( View.GONE );

		if( screenName != null&& screenName.compareTo("commercial") == 0 )
			((TextView)findViewById( R.id.ageLocation )).setTypeface( AtrafMain.tfAlmoniRegular );

		if( params != null && params.containsKey("screenName") && ((String)params.get("screenName")).compareTo("tracks") == 0 ) {
			((TextView)findViewById( R.id.graphTracksText )).setTypeface( AtrafMain.tfAlmoniRegular );
			int textColor = 0xffaaaaaa;
			int[] cellElements = new int[] { R.id.onlinebar, R.id.distLabel, R.id.onlineString, R.id.ageLocation };
			for( int element: cellElements ) {
				// onlinebar is not a TextView, so only the three labels are turned gray.
				if( element != R.id.onlinebar ) ((TextView)findViewById( element )).setTextColor( textColor );
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById( element ).getLayoutParams();
				// ageLocation and onlinebar get a 2dp top margin and the other two labels get
				// 23dp, converted to pixels for this screen; at density 2.0, 23dp becomes 46px,
				// and the cast truncates any fraction.
				int topMargin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, element == R.id.ageLocation || element == R.id.onlinebar ? 2 : 23, getResources().getDisplayMetrics());
				lp.topMargin = topMargin;
			}

			findViewById( R.id.tracksLabel ).setVisibility( View.VISIBLE );
			findViewById( R.id.tracksLabelImg ).setVisibility( View.VISIBLE );
			findViewById( R.id.graphTracksText ).setVisibility( View.VISIBLE );
		}
		
		if( screenName != null && screenName.compareTo("messages") == 0 ) {
			((TextView)findViewById( R.id.msgText )).setTypeface( AtrafMain.tfAlmoniRegular );
		}
	}

	@Override
	public void update( int pos, BaseAdapter adapter ) {
		// Runs first, so anything set below wins over what the superclass sets on the same views.
		super.update( pos, adapter );
		
		String screenName = (String)params.get("screenName");
		
		if( screenName != null && screenName.compareTo("commercial") == 0 ) {
			HashMap<String,Object> record = (HashMap<String,Object>)adapter.getItem( pos );
			((TextView)findViewById( R.id.ageLocation )).setText( (String)record.get("sentence1") );
		}
		
		if( screenName != null && screenName.compareTo("messages") == 0 ) {
			HashMap<String,Object> record = (HashMap<String,Object>)adapter.getItem( pos );

			// Every message widget is first reset to its plain state, so nothing from a record
			// this view showed earlier survives; the checks below only turn things on.
			findViewById( R.id.msgStatusBg ).setBackgroundColor( 0 );
			findViewById( R.id.newMessages ).setVisibility( View.INVISIBLE );
			findViewById( R.id.messageDate ).setEnabled( false );
			findViewById( R.id.picturesAttached ).setVisibility( View.INVISIBLE );
			findViewById( R.id.picturesAttached ).setEnabled( false );
			findViewById( R.id.audioAttached ).setVisibility( View.INVISIBLE );
			findViewById( R.id.audioAttached ).setEnabled( false );
			findViewById( R.id.outMsgIcon ).setVisibility( View.INVISIBLE );

			// parseInt throws NumberFormatException when the value is absent or not an integer.
			int newMessages = Integer.parseInt( (String)record.get("newMessages") );
			// One or more new messages highlight the row and enable its date and attachment icons;
			// the count indicator shows only from two upwards, so exactly 1 highlights without it.
			if( newMessages > 0 ) {
				findViewById( R.id.msgStatusBg ).setBackgroundResource( R.drawable.bgnew );
				findViewById( R.id.messageDate ).setEnabled( true );
				findViewById( R.id.picturesAttached ).setEnabled( true );
				findViewById( R.id.audioAttached ).setEnabled( true );
				if( newMessages > 1 )
					findViewById( R.id.newMessages ).setVisibility( View.VISIBLE );
			}			

			if( ((String)record.get("picturesAttached")).compareTo("True") == 0 )
				findViewById( R.id.picturesAttached ).setVisibility( View.VISIBLE );

			if( ((String)record.get("audioAttached")).compareTo("True") == 0 )
				findViewById( R.id.audioAttached ).setVisibility( View.VISIBLE );

			// Checked last, so an outgoing message's bgsent background replaces bgnew even when
			// newMessages is positive.
			if( ((String)record.get("outBox")).compareTo("True") == 0 ) {
				findViewById( R.id.outMsgIcon ).setVisibility( View.VISIBLE );
				findViewById( R.id.msgStatusBg ).setBackgroundResource( R.drawable.bgsent );
			}			
		}
	}
	
	@Override
	protected boolean onLongClick() {
		
		String screenName = (String)params.get("screenName");
		
		// Every other screen consumes the long press without doing anything.
		if( screenName == null || screenName.compareTo("messages") != 0 )
			return true;

		return deleteConversation();
		
	}

	public boolean deleteConversation() {
		final AbsListView parentView = (AbsListView)getParent();
		// The row position is taken when the dialog opens and is used later, when the user
		// confirms.
		final int index = parentView.getPositionForView( this );
		AlertDialog deleteConversationDialog = (new AlertDialog.Builder( getContext() )).create();
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	         public void onClick( DialogInterface dialog, int which ) {
	        	 // Only the positive button acts, and the negative one just dismisses. Exceptions
	        	 // from the casts or the record lookup are swallowed, so the dialog closes with
	        	 // nothing deleted.
	        	 if( which == AlertDialog.BUTTON_POSITIVE ) {
	        		 try {
	        			 final AtrafAbsListView atrafAbsListView = ((AtrafListView2)parentView).atrafAbsListView;
	        			 final String delURL = (String)((HashMap<String,Object>)parentView.getItemAtPosition( index )).get("urlDelM");
	        			 (new Thread() {
	        				 public void run() {
	        					 PageLoader.sendSyncGet( delURL );
	        					 AtrafSquarePicCellView.this.post( new Runnable() {
	        						 public void run() {
	        							 atrafAbsListView.reload();
	        						 }
	        					 });
	        				 }
	        			 }).start();
					} catch( Exception e ) {}
				}
	        }
		};
		// Only the title is chosen by language here, while the button labels come from the atst
		// string table.
		boolean isHebrew = main.currentLanguage.compareTo("HE") == 0;
		deleteConversationDialog.setTitle( isHebrew?"האם למחוק את השיחה?":"Delete conversation?" );
		deleteConversationDialog.setButton( AlertDialog.BUTTON_POSITIVE, main.atst.get("general:yes"), clickListener );
		deleteConversationDialog.setButton( AlertDialog.BUTTON_NEGATIVE, main.atst.get("general:no"), clickListener );
		deleteConversationDialog.setCanceledOnTouchOutside( true );
		deleteConversationDialog.show();
		return true;
	}
}
