package com.talvilor.maxplayultra;

import java.net.URI;

final class BrandSource {
    // Resolves a possibly relative value against the server URL; only http(s) URLs with a host and no user info pass
    static String resolve(String value, String serverUrl) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            URI server = new URI(serverUrl);
            // An absolute value ignores the server URL; a relative one such as "/logo.png" takes
            // the server's scheme and host.
            URI resolved = server.resolve(value.trim());
            String scheme = resolved.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return "";
            if (resolved.getHost() == null || resolved.getUserInfo() != null) return "";
            return resolved.toString();
        } catch (Exception error) {
            return "";
        }
    }
}
