/*
 * Handles the release of the audio button, but only while a recording is running. It posts the
 * indicator hiding to the chat view, then either sends the take after a further 500 ms or discards
 * it when it is too short.
 */
package com.ixranix.android.atraf;

class ChatAudioButtonReleaseRunnable implements Runnable {
    final ChatAudioButtonTouchListener listener;

    ChatAudioButtonReleaseRunnable(ChatAudioButtonTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.button.audioMsg.isRecording()) {
            listener.button.outer.chatView.post(new ChatAudioButtonHideIndicatorsRunnable(this));

            // Both times are in milliseconds. Example: startRecTimeStamp 100,000 and now 100,900
            // gives 900, at least 500, so the take is sent.
            if (System.currentTimeMillis()-listener.button.startRecTimeStamp>=500) {
                listener.button.outer.chatView.postDelayed(new ChatAudioButtonSendRunnable(this), 500);
            }
            else {
                // Setting abortRecording stops a later ChatAudioButtonShowIndicatorsRunnable from
                // showing the indicators for this discarded take.
                listener.button.abortRecording=true;
                listener.button.audioMsg.stopRecording();
                listener.button.audioMsg=null;
            }
        }
    }
}
