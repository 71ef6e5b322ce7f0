// Stand-in for Glide (com.github.bumptech.glide), written for this app: one instance per application
// holding the worker threads, the main-thread handler and the disk cache of downloaded image bytes.
package com.bumptech.glide;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Glide {
    static final ExecutorService WORKERS = Executors.newFixedThreadPool(4);
    private static Glide glide;
    final Context context;
    final Handler main = new Handler(Looper.getMainLooper());
    private final File cacheDir;

    private Glide(Context context) { this.context = context; cacheDir = new File(context.getCacheDir(), "glide"); }

    // A new application (as each Robolectric test has) gets a fresh instance with its own cache dir.
    public static synchronized Glide get(Context context) {
        Context app = context.getApplicationContext();
        if (glide == null || glide.context != app) glide = new Glide(app);
        return glide;
    }

    public static RequestManager with(Context context) { return new RequestManager(get(context)); }

    /** Deletes every downloaded image; file I/O, so callers run it off the main thread. */
    public void clearDiskCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    /** The bytes at url, from the disk cache when this url and signature were downloaded before. */
    byte[] fetch(String url, String signature) throws IOException {
        File file = new File(cacheDir, UUID.nameUUIDFromBytes((url + "\n" + signature).getBytes(StandardCharsets.UTF_8)).toString());
        if (file.exists()) return Files.readAllBytes(file.toPath());
        byte[] data;
        try (InputStream in = new URL(url).openStream()) { data = in.readAllBytes(); }
        // Written under a temporary name and renamed, so a parallel load of the same url never reads
        // half a file.
        cacheDir.mkdirs();
        File part = File.createTempFile("part", null, cacheDir);
        Files.write(part.toPath(), data);
        part.renameTo(file);
        return data;
    }
}
