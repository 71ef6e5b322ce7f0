/*
 * The server login that a trial (trial.php) or a remote activation (activation.php) hands out.
 */
package com.talvilor.maxplayultra;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

final class TrialAccess {
    final String username, password, server;
    // Epoch seconds; 0 or less when the panel gives no end, and startTrial then skips its check.
    final long expires;

    private TrialAccess(String username, String password, String server, long expires) {
        this.username = username; this.password = password; this.server = server; this.expires = expires;
    }

    /**
     * Explicit username, password and server win. Whatever is missing comes from an m3u_url of
     * the form {server}/get.php?username=U&password=P, whose server is the address before
     * /get.php. Data that still lacks one of the three cannot log in and throws, which is how
     * requestTrial refuses it before storing it. An expires that is given but is not a number
     * throws too, rather than reading as "no end".
     */
    static TrialAccess parse(JSONObject data) throws IOException, JSONException {
        String user = HomeData.value(data, "username"), pass = HomeData.value(data, "password"), server = HomeData.value(data, "server");
        HttpUrl url = HttpUrl.parse(HomeData.value(data, "m3u_url"));
        if (url != null && url.encodedPath().endsWith("/get.php")) {
            if (user.isEmpty()) user = Objects.toString(url.queryParameter("username"), "");
            if (pass.isEmpty()) pass = Objects.toString(url.queryParameter("password"), "");
            if (server.isEmpty()) server = url.newBuilder().query(null).fragment(null).build().toString().replaceAll("/get\\.php$", "");
        }
        if (user.isEmpty() || pass.isEmpty() || server.isEmpty()) throw new IOException("Dados de acesso incompletos. Fale com o suporte.");
        return new TrialAccess(user, pass, Rules.normalizeServer(server), HomeData.value(data, "expires").isEmpty() ? 0 : data.getLong("expires"));
    }
}
