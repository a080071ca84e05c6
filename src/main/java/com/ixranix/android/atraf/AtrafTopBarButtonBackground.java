/*
 * A Runnable that, when run, sets the given action button's background to the drawable
 * AtrafMain.rcButton returns for white, transparent and 10.
 */
package com.ixranix.android.atraf;

import android.graphics.Color;
import android.widget.TextView;

class AtrafTopBarButtonBackground implements Runnable {
	final AtrafTopBarAlert owner;
	final TextView actionButton;
	AtrafTopBarButtonBackground( AtrafTopBarAlert owner, TextView actionButton ) {
		this.owner = owner;
		this.actionButton = actionButton;
	}
	public void run() {
		actionButton.setBackground( AtrafMain.rcButton( actionButton, 0xffffffff, Color.TRANSPARENT, 10 ) );
	}
}
