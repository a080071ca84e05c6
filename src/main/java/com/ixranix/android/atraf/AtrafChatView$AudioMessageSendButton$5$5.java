package com.ixranix.android.atraf;

/**
 * Handles release; it does nothing unless a recording is running.
 */
class AtrafChatView$AudioMessageSendButton$5$5 implements Runnable {
    final AtrafChatView$AudioMessageSendButton$5 listener;

    AtrafChatView$AudioMessageSendButton$5$5(AtrafChatView$AudioMessageSendButton$5 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.button.audioMsg.isRecording()) {
            listener.button.outer.chatView.post(new AtrafChatView$AudioMessageSendButton$5$5$1(this));

            // The current time is in whole seconds (integer division). Example: startRecTimeStamp
            // 100 and now 100,900 ms gives 0, below 0.5, so the take is aborted.
            if (System.currentTimeMillis()/1000-listener.button.startRecTimeStamp>=0.5f) {
                listener.button.outer.chatView.postDelayed(new AtrafChatView$AudioMessageSendButton$5$5$2(this), 500);
            }
            else {
                // The flag keeps the pending indicator from appearing, and the short message is
                // dropped unsent.
                listener.button.abortRecording=true;
                listener.button.audioMsg.stopRecording();
                listener.button.audioMsg=null;
            }
        }
    }
}
