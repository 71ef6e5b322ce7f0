// Stand-in for Glide's CustomTarget (com.github.bumptech.glide): a target of fixed size that is not a
// view; subclasses implement onResourceReady and onLoadCleared.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.RequestBuilder;

public abstract class CustomTarget<T> implements Target<T> {
    /** Decode size; 0 keeps the image's own size. */
    public final int width, height;
    /** The last load into this target, kept after it finishes so clear can still report onLoadCleared. */
    public RequestBuilder request;

    public CustomTarget(int width, int height) { this.width = width; this.height = height; }

    @Override public void onLoadStarted(Drawable placeholder) {}
    @Override public void onLoadFailed(Drawable errorDrawable) {}
}
