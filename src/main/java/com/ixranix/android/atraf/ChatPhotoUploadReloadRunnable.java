/*
 * Posted by ChatPhotoUploadTask after an upload; reloads the chat by calling LoadChatView with
 * null.
 */
package com.ixranix.android.atraf;

class ChatPhotoUploadReloadRunnable implements Runnable {
    final ChatPhotoUploadTask task;

    ChatPhotoUploadReloadRunnable(ChatPhotoUploadTask task) {
        this.task=task;
    }

    @Override
    public void run() {
        task.outer.LoadChatView(null);
    }
}
