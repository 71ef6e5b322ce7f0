/*
 * Checks the rules under the login jobs against fixed inputs, with no real network except the stub
 * server. Account replies are built by info and judged against the fixed clock NOW, so expiry
 * results never depend on the real time. The HomeData tests pair each refusal text from
 * Rules.accountError with the status HomeData shows, proving both paths reach the same verdict.
 * The remaining tests cover NetworkErrors texts and retry choices, TrialAccess.parse, a Vault
 * round trip across a new instance, Repository.fetch failures and LocaleText fallbacks.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvilor.maxplayultra.stub.StubServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the login jobs: the account check, error texts, trial data, the vault, fetch's failures, locale text. */
public class AccessRulesTest extends AppCase {
    /**
     * Epoch seconds passed as "now" to every date check; expiries are then NOW plus or minus one,
     * or 0 for no end.
     */
    static final long NOW = 1_800_000_000L;

    static JSONObject info(String status, long expiry) throws JSONException { return new JSONObject().put("status", status).put("exp_date", expiry); }

    /** A plain IOException thrown by library code, as when a stream ends early. */
    static IOException libraryError() {
        // Reading a closed StringReader throws an IOException carrying the library's own message,
        // which is a realistic library failure with no network.
        try { StringReader reader = new StringReader("x"); reader.close(); reader.read(); } catch (IOException e) { return e; }
        throw new AssertionError();
    }

    /** Only "active" in date passes; blocked, disabled and expired read as HomeData.status does and send to support. */
    @Test public void accountErrorFollowsHomeDataStatus() throws Exception {
        // Status is matched ignoring case, and the next line shows an exp_date of 0 is taken as no
        // end.
        assertNull(Rules.accountError(info("Active", NOW + 1), NOW));
        assertNull(Rules.accountError(info("active", 0), NOW));
        // The last case shows an expiry equal to NOW is already refused, so the end must lie
        // strictly after now.
        for (JSONObject refused : new JSONObject[]{info("Banned", 0), info("blocked", NOW + 1), info("Disabled", NOW - 1), info("Expired", NOW + 1), info("Active", NOW)}) {
            String error = Rules.accountError(refused, NOW);
            assertTrue(error, NetworkErrors.needsSupport(error));
            // Reading the refusal text back through supportStatus, with an empty reply, gives the
            // same verdict that status reads from the refused reply.
            assertEquals(HomeData.status(refused, false, NOW), HomeData.supportStatus(new JSONObject(), false, NOW, error));
        }
        // Any other state is refused too, but is no account problem for support.
        for (JSONObject other : new JSONObject[]{info("Pending", 0), new JSONObject().put("auth", 0)}) {
            // A pending status or a reply with no status is refused, but its text must not be one
            // that sends the user to support.
            String error = Rules.accountError(other, NOW);
            assertTrue(other + " " + error, error != null && !NetworkErrors.needsSupport(error));
        }
    }

    @Test public void supportStatusOnlyMakesTheVerdictStricter() throws Exception {
        // With the second argument true the verdict is the list label, even for an expired
        // account.
        assertEquals("LISTA M3U", HomeData.status(info("Expired", NOW - 1), true, NOW));
        assertEquals("CONTA BLOQUEADA", HomeData.status(info("Banned", NOW - 1), false, NOW));
        assertEquals("ASSINATURA VENCIDA", HomeData.status(info("Active", NOW - 1), false, NOW));
        assertEquals("STATUS NÃO INFORMADO", HomeData.status(info("", 0), false, NOW));
        assertEquals("ASSINATURA ATIVA", HomeData.supportStatus(info("Active", 0), false, NOW, ""));
        assertEquals("ACESSO NÃO VALIDADO", HomeData.supportStatus(info("Active", 0), false, NOW, "Servidor retornou HTTP 500."));
        assertEquals("ACESSO NÃO VALIDADO", HomeData.supportStatus(info("", 0), true, NOW, "Falha"));
        assertEquals("ASSINATURA VENCIDA", HomeData.supportStatus(info("Expired", 0), false, NOW, "Falha"));
        // An account error text overrides the reply, so expired becomes disabled.
        assertEquals("CONTA DESATIVADA", HomeData.supportStatus(info("Expired", 0), false, NOW, "Conta desativada pelo servidor."));
    }

    /** The app's own text reaches the user unchanged; library failures get a fixed text by type. */
    @Test public void networkErrorMessagesAndSupport() {
        assertEquals("Servidor retornou HTTP 500.", NetworkErrors.message(new IOException("Servidor retornou HTTP 500.")));
        assertEquals("Falha de comunicação com o servidor. Tente novamente.", NetworkErrors.message(libraryError()));
        // The host name in the exception's message is dropped for a fixed text.
        assertEquals("Servidor não encontrado. Verifique sua conexão com a internet.", NetworkErrors.message(new UnknownHostException("iptv.example")));
        assertEquals("Resposta inválida do servidor.", NetworkErrors.message(new JSONException("x")));
        assertEquals("Operação cancelada.", NetworkErrors.message(new InterruptedException()));
        assertEquals("Não foi possível concluir a operação.", NetworkErrors.message(new NullPointerException("item.json")));
        assertTrue(NetworkErrors.needsSupport("ASSINATURA VENCIDA"));
        assertFalse(NetworkErrors.needsSupport(""));
        // A text that merely mentions support does not count as an account problem.
        assertFalse(NetworkErrors.needsSupport("Não foi possível liberar seu teste. Fale com o suporte."));
    }

    /** Only a dropped or timed-out read is worth a second try. */
    @Test public void retryReadOnlyForReadsThatMayWorkAgain() {
        assertTrue(NetworkErrors.retryRead(libraryError(), false, false));
        assertTrue(NetworkErrors.retryRead(new SocketTimeoutException(), false, false));
        assertFalse(NetworkErrors.retryRead(libraryError(), true, false));
        assertFalse(NetworkErrors.retryRead(libraryError(), false, true));
        // The app's own HTTP error text is final, so it is not retried.
        assertFalse(NetworkErrors.retryRead(new IOException("Servidor retornou HTTP 502."), false, false));
        assertFalse(NetworkErrors.retryRead(new UnknownHostException(), false, false));
    }

    @Test public void trialAccessFillsWhatIsMissingFromGetPhp() throws Exception {
        // The expires string is read as a number, and the server is the list URL with its query
        // and /get.php removed.
        TrialAccess derived = TrialAccess.parse(new JSONObject().put("m3u_url", "https://iptv.example/get.php?username=u1&password=p1&type=m3u_plus").put("expires", "1800000000"));
        assertEquals("u1 p1 https://iptv.example 1800000000", derived.username + " " + derived.password + " " + derived.server + " " + derived.expires);
        JSONObject explicit = new JSONObject().put("username", "u2").put("password", "p2").put("server", "iptv2.example/").put("m3u_url", "https://iptv.example/get.php?username=u1&password=p1");
        TrialAccess given = TrialAccess.parse(explicit);
        assertEquals("u2 p2 http://iptv2.example 0", given.username + " " + given.password + " " + given.server + " " + given.expires);
        // The first URL lacks a password and the second path does not end in /get.php, so a field
        // stays empty and parse throws.
        for (String list : new String[]{"https://iptv.example/get.php?username=u1", "https://iptv.example/lista.m3u?username=u1&password=p1"})
            assertThrows(list, IOException.class, () -> TrialAccess.parse(new JSONObject().put("m3u_url", list)));
        // An end that cannot be read is not taken as "no end".
        assertThrows(JSONException.class, () -> TrialAccess.parse(explicit.put("expires", "amanhã")));
    }

    @Test public void vaultRoundTripSurvivesARestartAndRefusesAlteredText() throws Exception {
        String plain = "{\"m3u\":\"https://iptv.example/lista.m3u\"}", sealed = repo().vault.encrypt(plain);
        // Each call draws a fresh IV, so the same text encrypts differently.
        assertNotEquals(sealed, repo().vault.encrypt(plain));
        // A new Vault reads the same key file, which is what a restart does.
        assertEquals(plain, new Vault(RuntimeEnvironment.getApplication()).decrypt(sealed));
        byte[] raw = Base64.getDecoder().decode(sealed);
        // Flipping a bit of the last byte, which lies in the GCM tag, must make decryption fail.
        raw[raw.length - 1] ^= 1;
        assertThrows(Exception.class, () -> repo().vault.decrypt(Base64.getEncoder().encodeToString(raw)));
    }

    @Test public void fetchFailuresBecomeTextForTheUser() throws Exception {
        StubServer.start();
        String[][] cases = {{"ftp://panel.example/api/config.php", "Endereço inválido."},
                {"https://panel.example/api/nada.php", "Arquivo não encontrado."},
                {"https://nowhere.invalid/", "Servidor não encontrado. Verifique sua conexão com a internet."},
                {"https://panel.example:444/", "Não foi possível conectar ao servidor."}};
        for (String[] c : cases) {
            // fail throws an AssertionError, not an IOException, so a fetch that does not throw
            // escapes the catch and fails the test.
            try { repo().fetch(c[0], null); fail(c[0]); } catch (IOException e) { assertEquals(c[0], c[1], e.getMessage()); }
        }
    }

    @Test public void localeTextTranslatesKnownLabelsOnly() {
        assertEquals("Password", LocaleText.translate("Senha", "en"));
        assertEquals("Contraseña", LocaleText.translate("Senha", "es"));
        // An unknown language falls back to English.
        assertEquals("Password", LocaleText.translate("Senha", "fr"));
        assertEquals("Senha", LocaleText.translate("Senha", "pt"));
        assertEquals("CONTINUE WATCHING", LocaleText.translate("CONTINUAR ASSISTINDO", "en"));
        // A text with no translation is returned unchanged.
        assertEquals("Preencha usuário e senha.", LocaleText.translate("Preencha usuário e senha.", "es"));
    }
}
