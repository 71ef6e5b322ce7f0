// Stand-in for Glide's RequestBuilder (com.github.bumptech.glide): collects the options of one load,
// then decodes on a worker thread (resource ids through Resources, urls through Glide.fetch) and
// delivers the drawable, or the error drawable, to its target on the main thread.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import java.io.IOException;
import java.util.function.Function;

public class RequestBuilder {
    // View.setTag(int, Object) takes only app-range ids; R.java has no type 0x7fff, so this one is free.
    static final int TAG = 0x7fff0001;
    private static final BitmapTransformation FIT_CENTER = new BitmapTransformation() {
        @Override protected Bitmap transform(BitmapPool pool, Bitmap in, int outWidth, int outHeight) {
            float scale = Math.min((float) outWidth / in.getWidth(), (float) outHeight / in.getHeight());
            return Bitmap.createScaledBitmap(in, Math.max(1, Math.round(in.getWidth() * scale)), Math.max(1, Math.round(in.getHeight() * scale)), true);
        }
    };
    private static final BitmapTransformation CENTER_CROP = new BitmapTransformation() {
        @Override protected Bitmap transform(BitmapPool pool, Bitmap in, int outWidth, int outHeight) {
            float scale = Math.max((float) outWidth / in.getWidth(), (float) outHeight / in.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((outWidth - in.getWidth() * scale) / 2, (outHeight - in.getHeight() * scale) / 2);
            Bitmap out = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(in, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        }
    };
    // The circle fills the largest centred square, so a non-square size never gives an oval.
    private static final BitmapTransformation CIRCLE_CROP = new BitmapTransformation() {
        @Override protected Bitmap transform(BitmapPool pool, Bitmap in, int outWidth, int outHeight) {
            int size = Math.min(outWidth, outHeight);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setShader(new BitmapShader(CENTER_CROP.transform(in, size, size), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            Bitmap out = pool.get(size, size, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            return out;
        }
    };

    private final RequestManager manager;
    private final Object model;
    private int width, height;
    private Transformation<Bitmap> transformation;
    private Drawable placeholder, error;
    private String signature = "";
    private CustomTarget<Drawable> target;
    volatile boolean cancelled;

    RequestBuilder(RequestManager manager, Object model) { this.manager = manager; this.model = model; }

    public RequestBuilder override(int width, int height) { this.width = width; this.height = height; return this; }
    public RequestBuilder fitCenter() { return transform(FIT_CENTER); }
    public RequestBuilder centerCrop() { return transform(CENTER_CROP); }
    public RequestBuilder circleCrop() { return transform(CIRCLE_CROP); }
    public RequestBuilder transform(Transformation<Bitmap> transformation) { this.transformation = transformation; return this; }
    public RequestBuilder dontTransform() { return transform(null); }
    // Results are never faded in, so there is no animation to switch off.
    public RequestBuilder dontAnimate() { return this; }
    // AUTOMATIC is the only strategy the app asks for: downloaded bytes always go to the disk cache.
    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) { return this; }
    public RequestBuilder placeholder(int resourceId) { return placeholder(manager.glide.context.getDrawable(resourceId)); }
    public RequestBuilder placeholder(Drawable drawable) { placeholder = drawable; return this; }
    public RequestBuilder error(int resourceId) { return error(manager.glide.context.getDrawable(resourceId)); }
    public RequestBuilder error(Drawable drawable) { error = drawable; return this; }
    // The signature is part of the disk cache key, so a new one downloads the url again.
    public RequestBuilder signature(ObjectKey key) { signature = key.toString(); return this; }

    /** Loads into the view at its current size (or the override); a later load into it replaces this one. */
    public void into(ImageView view) {
        manager.clear(view);
        CustomTarget<Drawable> target = new CustomTarget<>(view.getWidth(), view.getHeight()) {
            @Override public void onLoadStarted(Drawable placeholder) { view.setImageDrawable(placeholder); }
            @Override public void onLoadFailed(Drawable errorDrawable) { view.setImageDrawable(errorDrawable); }
            @Override public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) { view.setImageDrawable(resource); }
            @Override public void onLoadCleared(Drawable placeholder) { view.setImageDrawable(placeholder); }
        };
        view.setTag(TAG, target);
        into(target);
    }

    public void into(CustomTarget<Drawable> target) {
        manager.clear(target);
        this.target = target;
        target.request = this;
        target.onLoadStarted(placeholder);
        Glide.WORKERS.execute(this::load);
    }

    private void load() {
        if (cancelled) return;
        Bitmap decoded;
        try { decoded = decode(); } catch (Exception e) { decoded = null; } // bad url, HTTP error, no such resource
        Bitmap bitmap = decoded;
        manager.glide.main.post(() -> {
            if (cancelled) return;
            // Without an error drawable the placeholder stays, as the home banner relies on.
            if (bitmap == null) target.onLoadFailed(error != null ? error : placeholder);
            else target.onResourceReady(new BitmapDrawable(manager.glide.context.getResources(), bitmap), null);
        });
    }

    private Bitmap decode() throws IOException {
        int w = width > 0 ? width : target.width, h = height > 0 ? height : target.height;
        Function<BitmapFactory.Options, Bitmap> decoder;
        if (model instanceof Integer id) decoder = options -> BitmapFactory.decodeResource(manager.glide.context.getResources(), id, options);
        else {
            byte[] data = manager.glide.fetch((String) model, signature);
            decoder = options -> BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decoder.apply(options);
        // Halving while the image still covers the wanted size keeps big posters out of memory;
        // without a size (view not laid out yet) the image keeps its own.
        options.inSampleSize = 1;
        while (w > 0 && h > 0 && options.outWidth / (options.inSampleSize * 2) >= w && options.outHeight / (options.inSampleSize * 2) >= h) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decoder.apply(options);
        if (bitmap == null || transformation == null) return bitmap;
        return transformation.transform(bitmap, w > 0 ? w : bitmap.getWidth(), h > 0 ? h : bitmap.getHeight());
    }
}
