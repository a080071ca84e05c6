package com.ixranix.android.atraf;

class AtrafChatView$AudioMessageSendButton$5$5$2 implements Runnable {
    final AtrafChatView$AudioMessageSendButton$5$5 task;

    AtrafChatView$AudioMessageSendButton$5$5$2(AtrafChatView$AudioMessageSendButton$5$5 task) {
        this.task=task;
    }

    @Override
    public void run() {
        // Runs 500 ms after release. It stops, sends, then clears audioMsg so the message goes out
        // once.
        task.listener.button.audioMsg.stopRecording();
        task.listener.button.outer.sendAudioMessage(task.listener.button.audioMsg);
        task.listener.button.audioMsg=null;
    }
}
