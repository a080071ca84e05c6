package com.ixranix.android.atraf;

class DelayedPlayRunnable implements Runnable {

	final AtrafAudioMessage$7 parent;
	
	DelayedPlayRunnable(AtrafAudioMessage$7 parent) {
		this.parent = parent;
	}
	@Override
	public void run() {
		// Plays the message reached through parent's this$0 field.
		parent.this$0.mpPlay();
	}

}
