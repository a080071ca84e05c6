package com.ixranix.android.atraf;

class AtrafChatView$AudioMessageSendButton$5$3 extends Thread {
    final AtrafChatView$AudioMessageSendButton$5 listener;

    AtrafChatView$AudioMessageSendButton$5$3(AtrafChatView$AudioMessageSendButton$5 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Keeps recording 500 ms past this point before stopping; an interrupt only shortens
            // the wait.
            Thread.sleep(500);
        }
        catch (Exception e) {}
        listener.button.audioMsg.stopRecording();
        listener.button.outer.sendAudioMessage(listener.button.audioMsg);
        // Cleared so the same message is not stopped or sent twice.
        listener.button.audioMsg=null;
    }
}
