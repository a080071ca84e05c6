/*
 * Touch listener for the audio button that forwards only press and release events to the button's
 * two event handlers.
 */
package com.ixranix.android.atraf;

import android.view.MotionEvent;
import android.view.View;

class ChatAudioButtonTouchListener implements View.OnTouchListener {
    final AtrafChatView.AudioMessageSendButton button;

    float[] downXY =new float[2];

    ChatAudioButtonTouchListener(final AtrafChatView.AudioMessageSendButton audioMessageSendButton) {
        button=audioMessageSendButton;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            // obtain makes a separate copy for each handler, because the framework recycles the
            // original event after dispatch.
            button.buttonAnimEvent.sendEvent(MotionEvent.obtain(event));
            button.sendAudioMsgEvent.sendEvent(MotionEvent.obtain(event));
        }
        // Returning true for every event keeps the following events of the gesture coming to this
        // listener.
        return true;
    }
}
