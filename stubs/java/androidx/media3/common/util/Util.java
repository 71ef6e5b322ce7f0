// Stand-in for AndroidX Media3's Util: a device/renderer stand-in, no decoding; the one helper the app uses.
package androidx.media3.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    private Util() {}

    /** "<applicationName>/<versionName> (Linux;Android <release>)", which servers see as the player's User-Agent. */
    public static String getUserAgent(Context context, String applicationName) {
        String version;
        try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { version = "?"; }
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
