// Stand-in for AndroidX Media3's PlaybackException: a device/renderer stand-in, no decoding. The cause is
// the loader's IOException (an HttpDataSource.InvalidResponseCodeException for an HTTP error status).
package androidx.media3.common;

public class PlaybackException extends Exception {
    /** errorCodeName is the message too, e.g. "ERROR_CODE_IO_BAD_HTTP_STATUS". */
    public PlaybackException(String errorCodeName, Throwable cause) { super(errorCodeName, cause); }

    public String getErrorCodeName() { return getMessage(); }
}
