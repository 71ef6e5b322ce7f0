// Stand-in for AndroidX Media3's HttpDataSource: a device/renderer stand-in, no decoding; an HTTP source
// and the error it throws for a non-2xx status.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) { super("Response code: " + responseCode); this.responseCode = responseCode; }
    }
}
