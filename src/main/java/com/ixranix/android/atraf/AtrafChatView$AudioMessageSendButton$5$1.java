package com.ixranix.android.atraf;

/**
 * Scales the send button to double size. It touches a view, so run() must execute on the UI
 * thread.
 */
class AtrafChatView$AudioMessageSendButton$5$1 extends Thread {
    final AtrafChatView$AudioMessageSendButton$5 listener;

    AtrafChatView$AudioMessageSendButton$5$1(AtrafChatView$AudioMessageSendButton$5 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.audioSendButton.setScaleX(2);
        listener.button.audioSendButton.setScaleY(2);
    }
}
