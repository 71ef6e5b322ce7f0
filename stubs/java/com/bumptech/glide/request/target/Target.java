// Stand-in for Glide's Target (com.github.bumptech.glide): what a load reports to, on the main thread.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.request.transition.Transition;

public interface Target<R> {
    void onLoadStarted(Drawable placeholder);
    void onLoadFailed(Drawable errorDrawable);
    void onResourceReady(R resource, Transition<? super R> transition);
    /** The load was cancelled or replaced; drop any reference to the resource. */
    void onLoadCleared(Drawable placeholder);
}
