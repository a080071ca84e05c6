package com.ixranix.android.atraf;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts the recording UI: a fresh Timer runs getRecTimerTask every 500 ms, beginning now.
 */
class AtrafChatView$AudioMessageSendButton$5$4 extends TimerTask {
    final AtrafChatView$AudioMessageSendButton$5 listener;

    AtrafChatView$AudioMessageSendButton$5$4(AtrafChatView$AudioMessageSendButton$5 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A new Timer on each start; the release path cancels and purges this one.
        listener.button.recordingTimer=new Timer();
        listener.button.recordingTimer.schedule(listener.button.getRecTimerTask(), 0, 500);
        listener.button.recordAnimation(true);

        // A zero delay still hands the view changes to the UI thread instead of the timer thread.
        listener.button.outer.chatView.postDelayed(new AtrafChatView$AudioMessageSendButton$5$4$1(this), 0);
    }
}
