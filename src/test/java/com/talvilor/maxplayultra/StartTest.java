package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppCase {
    /** With nothing saved, the splash gives way to the login page with the 7-character device id and the panel's texts. */
    @Test public void startsOnTheLoginPage() throws Exception {
        launch();
        assertEquals("login", activity.route);
        for (String tag : new String[]{"login-user", "login-password", "login-enter"}) assertNotNull(view(tag));
        assertTrue(text("login-device-id"), text("login-device-id").matches("(?s).*\\b[A-Z0-9]{7}\\b.*"));
        assertEquals(repo().config.getString("login_subtitle"), text("login-subtitle"));
    }

    /** With the panel out of reach the start still ends on the login page, the panel's error in its status line. */
    @Test public void startsOnTheLoginPageWithoutThePanel() throws Exception {
        System.setProperty("stub.down", "panel.example");
        launch();
        assertEquals("login", activity.route);
        assertNotNull(view("login-enter"));
        assertFalse(text("login-status").isEmpty());
    }
}
