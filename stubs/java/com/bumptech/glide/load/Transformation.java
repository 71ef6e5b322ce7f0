// Stand-in for Glide's Transformation (com.github.bumptech.glide): turns a decoded resource into the
// one shown at the requested size.
package com.bumptech.glide.load;

public interface Transformation<T> {
    /** outWidth and outHeight are the override or target size, else the resource's own size. */
    T transform(T resource, int outWidth, int outHeight);
}
