/*
 * Posted by the release handler: stops the button's recording, sends it through the chat view's
 * sendAudioMessage, and clears audioMsg.
 */
package com.ixranix.android.atraf;

class ChatAudioButtonSendRunnable implements Runnable {
    final ChatAudioButtonReleaseRunnable task;

    ChatAudioButtonSendRunnable(ChatAudioButtonReleaseRunnable task) {
        this.task=task;
    }

    @Override
    public void run() {
        task.listener.button.audioMsg.stopRecording();
        task.listener.button.outer.sendAudioMessage(task.listener.button.audioMsg);
        task.listener.button.audioMsg=null;
    }
}
