/*
 * Timer task that starts the recording display: it schedules the button's periodic timer task,
 * starts the record animation, and posts the indicator display to the chat view.
 */
package com.ixranix.android.atraf;

import java.util.Timer;
import java.util.TimerTask;

class ChatAudioButtonStartTask extends TimerTask {
    final ChatAudioButtonTouchListener listener;

    ChatAudioButtonStartTask(ChatAudioButtonTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A new Timer is created each time, since a cancelled java.util.Timer cannot schedule
        // again.
        listener.button.recordingTimer=new Timer();
        // Runs the task at once and then every 500 ms.
        listener.button.recordingTimer.schedule(listener.button.getRecTimerTask(), 0, 500);
        listener.button.recordAnimation(true);

        listener.button.outer.chatView.postDelayed(new ChatAudioButtonShowIndicatorsRunnable(this), 0);
    }
}
