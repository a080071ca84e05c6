package com.ixranix.android.atraf;

/**
 * Holder of the message that DelayedPlayRunnable plays, under the name javac would give an
 * anonymous class of AtrafAudioMessage. AtrafAudioMessage has six anonymous classes, so this name
 * is free; nothing constructs it yet.
 */
class AtrafAudioMessage$7 {
    final AtrafAudioMessage this$0;

    AtrafAudioMessage$7(AtrafAudioMessage message) {
        this.this$0 = message;
    }
}
