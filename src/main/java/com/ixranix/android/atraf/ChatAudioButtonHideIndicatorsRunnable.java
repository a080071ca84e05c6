/*
 * Ends the recording display for a take. It cancels the button's recording timer and purges it,
 * hides the flash indicator and the time label in the chat view, and ends the flash animation.
 */
package com.ixranix.android.atraf;

import android.view.View;

class ChatAudioButtonHideIndicatorsRunnable implements Runnable {
    final ChatAudioButtonReleaseRunnable task;

    ChatAudioButtonHideIndicatorsRunnable(ChatAudioButtonReleaseRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.button.recordingTimer.cancel();
        task.listener.button.recordingTimer.purge();
        task.listener.button.outer.chatView.findViewById(R.id.recflashindicator).setVisibility(View.INVISIBLE);
        task.listener.button.outer.chatView.findViewById(R.id.rectimelabel).setVisibility(View.INVISIBLE);
        task.listener.button.recFlashAnim.end();
    }
}
