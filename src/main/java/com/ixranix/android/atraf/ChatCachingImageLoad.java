/*
 * Image load that, once finished, stores the result in the chat view's imageCache under the
 * requested URL and shows it in the given ImageView.
 */
package com.ixranix.android.atraf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class ChatCachingImageLoad extends PageLoader.asyncImgLoad {
    final AtrafChatView outer;
    final String imgURLDisplay;
    final ImageView img;

    ChatCachingImageLoad(AtrafChatView outer, String url, ImageView imageView) {
        this.outer=outer;
        imgURLDisplay=url;
        img=imageView;
    }

    @Override
    protected void onPostExecute(Drawable result) {
        outer.imageCache.put(imgURLDisplay, result);
        img.setImageDrawable(result);
    }
}
