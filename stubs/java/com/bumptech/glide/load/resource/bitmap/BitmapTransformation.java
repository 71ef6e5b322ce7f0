// Stand-in for Glide's BitmapTransformation (com.github.bumptech.glide): subclasses implement only
// transform(BitmapPool, Bitmap, int, int) and take new bitmaps from the pool.
package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public abstract class BitmapTransformation implements Transformation<Bitmap> {
    // Nothing is recycled here, so the pool just creates each bitmap.
    private static final BitmapPool POOL = Bitmap::createBitmap;

    @Override public final Bitmap transform(Bitmap resource, int outWidth, int outHeight) {
        return transform(POOL, resource, outWidth, outHeight);
    }

    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);
}
