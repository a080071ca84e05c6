package com.ixranix.android.atraf;

class AtrafChatView$AudioMessageSendButton$5$2 extends Thread {
    final AtrafChatView$AudioMessageSendButton$5 listener;

    AtrafChatView$AudioMessageSendButton$5$2(AtrafChatView$AudioMessageSendButton$5 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Restores scale 1, undoing the double size set on press.
        listener.button.audioSendButton.setScaleX(1);
        listener.button.audioSendButton.setScaleY(1);
    }
}
