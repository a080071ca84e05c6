package com.ixranix.android.atraf;

/**
 * Holder of the message that DelayedPlayRunnable plays.
 */
class AudioMessageHolder {
    final AtrafAudioMessage message;

    AudioMessageHolder(AtrafAudioMessage message) {
        this.message = message;
    }
}
