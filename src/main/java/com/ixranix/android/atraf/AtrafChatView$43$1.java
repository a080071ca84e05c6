package com.ixranix.android.atraf;

class AtrafChatView$43$1 implements Runnable {
    final AtrafChatView$43 task;

    AtrafChatView$43$1(AtrafChatView$43 task) {
        this.task=task;
    }

    @Override
    public void run() {
        // Posted to chatView, so the reload runs on the UI thread and only after the upload
        // succeeds.
        task.outer.LoadChatView(null);
    }
}
