/*
 * Shows a queue of alerts in a top bar, one at a time, each with text, a button label, a
 * background color and an action. Alerts with a non-null priority go to the front and stay shown
 * until acted on, while the rest rotate in order on each displayNextAlert call. Tapping the bar
 * runs the shown alert's action, removes that alert and shows the next, hiding the bar when none
 * remain.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AtrafTopBarAlert extends FrameLayout {

	int alertIndex = -1;
	ArrayList<alertData> alertList = new ArrayList<alertData>();
	
	public AtrafTopBarAlert(Context context) {
		super( context );
	}

    public AtrafTopBarAlert(Context context, AttributeSet attrs ) {
        super( context, attrs );
    }
    
	public AtrafTopBarAlert(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
    	// For Hebrew the layout is mirrored, with the button on the left and the text on the
    	// right.
    	boolean isHeb = ((AtrafMain)getContext()).currentLanguage.compareTo("HE") == 0;
	
    	int actionButtonDir = (isHeb?Gravity.LEFT:Gravity.RIGHT)|Gravity.CENTER_VERTICAL;
    	int popupTextDir = (isHeb?Gravity.RIGHT:Gravity.LEFT)|Gravity.CENTER_VERTICAL;
		FrameLayout.LayoutParams lp = (LayoutParams)findViewById( R.id.actionButton ).getLayoutParams();
		lp.gravity = actionButtonDir;
		lp = (FrameLayout.LayoutParams)findViewById( R.id.popupText ).getLayoutParams();
		lp.gravity = popupTextDir;
    }
	
	private class alertData {
		public alertData( String priority, String buttonText, String alertText, int bgColor, Runnable action ) {
			this.buttonText = buttonText;
			this.alertText = alertText;
			this.bgColor = bgColor;
			this.action = action;
			this.priority = priority;
		}
		String priority;
		String buttonText;
		String alertText;
		int bgColor;
		Runnable action;
	}
	
	public void addItem( String priority, String buttonText, String alertText, int bgColor, Runnable action ) {
		// Only null versus non-null matters here, since the priority text is never compared; a
		// later priority alert goes in front of earlier ones.
		if( priority != null )
			alertList.add( 0, new alertData( priority, buttonText, alertText, bgColor, action ) );
		else
			alertList.add( new alertData( priority, buttonText, alertText, bgColor, action ) );			
	}
	
	public void displayNextAlert( boolean show ) {
		// show false hides a visible bar, and an empty list always hides it; a hidden bar called
		// with show false still gets the next alert's content without appearing.
		if( (getVisibility() == View.VISIBLE && !show) || alertList.size() == 0 ) {
			if( getVisibility() == View.VISIBLE )
				setVisibility( View.GONE );
			return;
		}
		if( getVisibility() != View.VISIBLE && show )
			setVisibility( View.VISIBLE );
		if( alertList.get( 0 ).priority != null )
			alertIndex = 0;
		else
			alertIndex = ++alertIndex%alertList.size();

		final alertData ad = alertList.get( alertIndex );
		setBackgroundColor( ad.bgColor );
		TextView actionButton = ((TextView)findViewById( R.id.actionButton ));
		actionButton.setText( ad.buttonText );
		// The button text takes the bar's background color.
		actionButton.setTextColor( ad.bgColor );
		actionButton.setTypeface( AtrafMain.tfAlmoniRegular );
		((TextView)findViewById( R.id.popupText )).setText( ad.alertText );
		((TextView)findViewById( R.id.popupText )).setTypeface( AtrafMain.tfAlmoniRegular );
		setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				try {
					ad.action.run();
					// The shown alert is found again, since a priority alert added meanwhile shifts
					// the list. Stepping the index back makes the next call land on the alert that
					// moved into this slot. If the action throws, the alert is not removed.
					alertIndex = alertList.indexOf( ad );
					alertList.remove( alertIndex );
					if( alertList.size() == 0 )
						alertIndex = -1;
					else
						alertIndex--;
					displayNextAlert( true );
				} catch( Exception e ) {}
			}
		});
	}
}
