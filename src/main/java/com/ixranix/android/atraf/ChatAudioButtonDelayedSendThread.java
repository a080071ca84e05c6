/*
 * Background thread that waits half a second, then stops the button's current recording, hands it
 * to the chat view's sendAudioMessage and clears the button's audioMsg.
 */
package com.ixranix.android.atraf;

class ChatAudioButtonDelayedSendThread extends Thread {
    final ChatAudioButtonTouchListener listener;

    ChatAudioButtonDelayedSendThread(ChatAudioButtonTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        }
        catch (Exception e) {}
        listener.button.audioMsg.stopRecording();
        listener.button.outer.sendAudioMessage(listener.button.audioMsg);
        listener.button.audioMsg=null;
    }
}
