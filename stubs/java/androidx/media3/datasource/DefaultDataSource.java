// Stand-in for AndroidX Media3's DefaultDataSource: a device/renderer stand-in, no decoding. The app only
// plays network URLs, so every URI goes to the base (HTTP) source.
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    private DefaultDataSource() {}

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory base;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) { base = baseDataSourceFactory; }

        @Override public DataSource createDataSource() { return base.createDataSource(); }
    }
}
