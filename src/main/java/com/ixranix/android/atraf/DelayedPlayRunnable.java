package com.ixranix.android.atraf;

class DelayedPlayRunnable implements Runnable {

	final AudioMessageHolder parent;
	
	DelayedPlayRunnable(AudioMessageHolder parent) {
		this.parent = parent;
	}
	@Override
	public void run() {
		// Plays the message reached through parent's message field.
		parent.message.mpPlay();
	}

}
