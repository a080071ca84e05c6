/*
 * Sets the audio send button's scale back to 1 on both axes, undoing ChatAudioButtonGrowRunnable.
 */
package com.ixranix.android.atraf;

class ChatAudioButtonShrinkRunnable extends Thread {
    final ChatAudioButtonTouchListener listener;

    ChatAudioButtonShrinkRunnable(ChatAudioButtonTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.audioSendButton.setScaleX(1);
        listener.button.audioSendButton.setScaleY(1);
    }
}
