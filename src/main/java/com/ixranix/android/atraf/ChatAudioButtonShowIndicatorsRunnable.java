/*
 * Shows the flash indicator and the time label in the chat view and starts the flash animation.
 */
package com.ixranix.android.atraf;

import android.view.View;

class ChatAudioButtonShowIndicatorsRunnable implements Runnable {
    final ChatAudioButtonStartTask timerTask;

    ChatAudioButtonShowIndicatorsRunnable(ChatAudioButtonStartTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        // Both checks are needed because a quick release can abort or stop the take before this
        // posted runnable runs.
        if (!timerTask.listener.button.abortRecording&&timerTask.listener.button.audioMsg.isRecording()) {
            timerTask.listener.button.outer.chatView.findViewById(R.id.recflashindicator).setVisibility(View.VISIBLE);
            timerTask.listener.button.outer.chatView.findViewById(R.id.rectimelabel).setVisibility(View.VISIBLE);
            timerTask.listener.button.recFlashAnim.start();
        }
    }
}
