// Stand-in for Glide's ObjectKey (com.github.bumptech.glide): a signature that joins the cache key.
package com.bumptech.glide.signature;

public final class ObjectKey {
    private final Object object;

    public ObjectKey(Object object) { this.object = object; }

    @Override public String toString() { return String.valueOf(object); }
}
