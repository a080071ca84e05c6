/*
 * Doubles the audio send button's scale on both axes; ChatAudioButtonShrinkRunnable sets it back
 * to 1.
 */
package com.ixranix.android.atraf;

class ChatAudioButtonGrowRunnable extends Thread {
    final ChatAudioButtonTouchListener listener;

    ChatAudioButtonGrowRunnable(ChatAudioButtonTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.audioSendButton.setScaleX(2);
        listener.button.audioSendButton.setScaleY(2);
    }
}
