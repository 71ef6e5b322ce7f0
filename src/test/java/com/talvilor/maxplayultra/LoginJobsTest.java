/*
 * Drives the login screen through AppCase's app helper by typing into fields, tapping, settling
 * and waiting for routes, then checks the route, the status texts and what the repository kept.
 * Signing in, a saved server login and a remote activation carrying a server address all end on
 * the account page with the expired check. refusedAsExpired checks that page and then steps back
 * to login. Other tests read the io pool's task count, the stored remote token, the encrypted
 * credentials, the password field's transformation and the close dialog on Home.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;

/** Signing in, the trial, remote activation, saved sessions, the password eye, leaving from Home. */
public class LoginJobsTest extends AppCase {
    /** The stand-in refuses every account as expired: the account page in limited access over the login page. */
    void refusedAsExpired() {
        assertEquals("account", activity.route);
        assertNotNull(view("account-error"));
        assertEquals("ASSINATURA VENCIDA", text("account-check"));
        // Back from this page must return to login rather than close the app or go on to Home.
        app.back();
        assertEquals("login", activity.route);
    }

    /**
     * Fills user, then password, then taps enter without settling, so each caller settles or waits
     * for a route itself.
     */
    void enter(String user, String password) {
        app.type("login-user", user);
        app.type("login-password", password);
        app.tap("login-enter");
    }

    @Test public void enterWithAnEmptyFieldAsksForBothWithoutARequest() throws Exception {
        launch();
        // The io pool's task count taken before and after shows whether any background job was
        // queued, so an unchanged count proves the form stopped before any request.
        long tasks = ((ThreadPoolExecutor) repo().io).getTaskCount();
        enter("demo", "");
        app.settle();
        assertEquals("Preencha usuário e senha.", text("login-status"));
        assertEquals(tasks, ((ThreadPoolExecutor) repo().io).getTaskCount());
    }

    @Test public void enterTriesEveryServerAndIsRefusedAsExpired() throws Exception {
        launch();
        enter("demo", "demo");
        waitRoute("account");
        // The last of the panel's two servers is the one whose refusal is shown.
        assertEquals("Servidor Reserva", text("account-servers"));
        refusedAsExpired();
    }

    @Test public void trialRefusalReachesTheStatusLineAndFreesTheForm() throws Exception {
        launch();
        app.tap("login-free-trial");
        app.settle();
        assertEquals("Não foi possível liberar seu teste. Fale com o suporte.", text("login-status"));
        // Both buttons are enabled again after the refusal, so the form is usable without leaving
        // the screen.
        assertTrue(view("login-enter").isEnabled() && view("login-free-trial").isEnabled());
        // No settle here: the empty-field message must replace the trial message right on the tap.
        enter("", "");
        assertEquals("Preencha usuário e senha.", text("login-status"));
    }

    @Test public void tickerAsksForActivationAndNothingChangesWhileInactive() throws Exception {
        launch();
        View form = view("login-form");
        // Removing the token forces the poll to create one, which the check below can see.
        repo().prefs.edit().remove("remote_token").commit();
        // Ten seconds of clock let the activation ticker run once.
        app.advance(10_000);
        app.settle();
        // The poll makes and keeps a new token before asking the panel.
        assertFalse(repo().prefs.getString("remote_token", "").isEmpty());
        assertEquals("login", activity.route);
        // The same view object shows the form was not rebuilt while the panel reports inactive.
        assertSame(form, view("login-form"));
    }

    @Test public void activationWithAListOpensSyncThenHome() throws Exception {
        launch();
        String list = "https://iptv.example/lista.m3u?username=demo&password=demo";
        // The route is already sync right after the call, before any waiting.
        activity.openRemote(new JSONObject().put("active", true).put("revision", 3).put("m3u_url", list));
        assertEquals("sync", activity.route);
        waitRoute("home");
        assertFalse(repo().catalogs.get("live").isEmpty());
        // The credentials are kept encrypted in the prefs, so they go through the vault and are
        // then parsed as JSON.
        JSONObject saved = new JSONObject(repo().vault.decrypt(repo().prefs.getString("credentials", "")));
        assertEquals(list, saved.getString("m3u"));
        assertTrue(saved.getBoolean("remote_session"));
        assertEquals(3, saved.getInt("remote_revision"));
    }

    @Test public void activationWithAServerLoginIsRefusedAsExpired() throws Exception {
        launch();
        // A get.php address with username and password is taken as a server login rather than a
        // list.
        activity.openRemote(new JSONObject().put("active", true).put("m3u_url", "https://iptv.example/get.php?username=demo&password=demo"));
        waitRoute("account");
        // loginAt asked only the server the address names.
        assertEquals("Servidor Principal", text("account-servers"));
        refusedAsExpired();
    }

    @Test public void savedListStartsStraightIntoHome() throws Exception {
        launchM3u();
        assertEquals("home", activity.route);
        // Each kind is passed as the assertion message, so a failure names the empty catalogue.
        for (String kind : new String[]{"live", "movie", "series"}) assertFalse(kind, repo().catalogs.get(kind).isEmpty());
    }

    @Test public void savedServerLoginIsRefusedAsExpiredAtStart() throws Exception {
        // Saves encrypted credentials with only username and password, no list, before the app
        // starts.
        repo().prefs.edit().putString("credentials", repo().vault.encrypt(new JSONObject().put("username", "demo").put("password", "demo").toString())).commit();
        launch();
        // The check runs straight after launch, so the account page must already be showing when
        // launch returns.
        refusedAsExpired();
    }

    @Test public void eyeShowsAndHidesThePasswordKeepingTheCursor() throws Exception {
        launch();
        app.type("login-password", "segredo");
        EditText password = (EditText) view("login-password");
        // Puts the cursor inside the seven-letter password, at offset 3.
        password.setSelection(3);
        app.tap("login-password-toggle");
        // A null transformation means the password is shown as plain text.
        assertNull(password.getTransformationMethod());
        assertEquals(3, password.getSelectionStart());
        app.tap("login-password-toggle");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(3, password.getSelectionStart());
    }

    @Test public void backOnHomeAsksToCloseAndClosesOnYes() throws Exception {
        launchM3u();
        app.back();
        // The confirmation dialog is found by its title text.
        assertNotNull(view("Fechar MAX PRO?"));
        assertFalse(activity.isFinishing());
        app.tap("Confirmar");
        assertTrue(activity.isFinishing());
    }
}
