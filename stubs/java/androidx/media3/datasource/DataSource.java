// Stand-in for AndroidX Media3's DataSource: a device/renderer stand-in, no decoding, so a source only
// opens a URI and hands back the response head.
package androidx.media3.datasource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface DataSource {
    /** Opens uri and returns its response headers, keyed case-insensitively; the body is left unread. */
    Map<String, List<String>> open(String uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
