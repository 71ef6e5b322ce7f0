// Stand-in for AndroidX Media3's DefaultMediaSourceFactory: a device/renderer stand-in, no decoding. The
// duration comes from the response's X-Content-Duration header (seconds, possibly fractional), as the
// app's media server sends it; without it the stream counts as live.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

import java.util.List;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    @Override public MediaSource createMediaSource(MediaItem mediaItem) {
        return () -> {
            List<String> seconds = dataSourceFactory.createDataSource().open(mediaItem.uri).get("X-Content-Duration");
            return seconds == null ? C.TIME_UNSET : Math.round(Double.parseDouble(seconds.get(0)) * 1000);
        };
    }
}
