// Stand-in for AndroidX Media3's DefaultHttpDataSource: a device/renderer stand-in, no decoding. Opens the
// URL with the factory's User-Agent (HttpURLConnection follows same-protocol redirects) and reads only
// the response head.
package androidx.media3.datasource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;

    private DefaultHttpDataSource(String userAgent) { this.userAgent = userAgent; }

    @Override public Map<String, List<String>> open(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new InvalidResponseCodeException(code);
            // The status line comes under a null key, which a case-insensitive map cannot hold.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            connection.getHeaderFields().forEach((name, values) -> { if (name != null) headers.put(name, values); });
            return headers;
        } finally { connection.disconnect(); }
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        @Override public DataSource createDataSource() { return new DefaultHttpDataSource(userAgent); }
    }
}
