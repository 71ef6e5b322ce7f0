package com.talvilor.maxplayultra;

import android.app.Application;

/**
 * The application named in the manifest. It holds the one Repository that MainActivity and the
 * Brand views share, so login state and loaded catalogs outlive each activity instance.
 */
public final class UltraApp extends Application {
    Repository repository;

    @Override public void onCreate() {
        super.onCreate();
        // Runs before any activity, so the first page (the splash background) can decode its PNG.
        RasterAssets.init(getResources());
        repository = new Repository(this);
    }
}
