// Stand-in for Glide's DiskCacheStrategy (com.github.bumptech.glide): the app only asks for AUTOMATIC,
// which keeps downloaded bytes in the disk cache (as every load here does).
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy AUTOMATIC = new DiskCacheStrategy();

    private DiskCacheStrategy() {}
}
