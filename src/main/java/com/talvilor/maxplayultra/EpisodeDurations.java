package com.talvilor.maxplayultra;

import android.media.MediaMetadataRetriever;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Durations of episodes whose JSON has none, read from the stream itself. Results live in memory
 * for the process, keyed by stream URL, so a URL from another account or server never answers.
 */
final class EpisodeDurations {
    /** One thread: each probe opens a stream, so probes queue instead of crowding repo.io. */
    static final Executor WORK = Executors.newSingleThreadExecutor();
    private static final Map<String, Long> known = new ConcurrentHashMap<>();

    /** Milliseconds, or 0 when not known yet. A map read, safe on the main thread. */
    static long cached(Repository repo, Repository.Item item) { return known.getOrDefault(repo.playUrl(item), 0L); }

    /** Slow: the retriever reads the container header over the network with the app's agent. */
    static void load(Repository repo, Repository.Item item) throws Exception {
        String url = repo.playUrl(item);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, Collections.singletonMap("User-Agent", "MaxPlayUltra/1.0.0"));
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // No value means unknown, and nothing is stored, so the row keeps "— min".
            if (ms != null && Long.parseLong(ms) > 0) known.put(url, Long.parseLong(ms));
        } finally { retriever.release(); }
    }
}
