package com.talvilor.maxplayultra;

import android.view.View;
import android.widget.TextView;

import com.talvilor.maxplayultra.stub.Start;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Base of the job tests: the app as UltraApp starts it, driven like stubs/start drives it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class AppCase {
    static final String M3U = "https://iptv.example/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
    final Start app = new Start();
    MainActivity activity;

    Repository repo() { return ((UltraApp) RuntimeEnvironment.getApplication()).repository; }

    MainActivity launch() throws Exception { return activity = app.launch(false); }

    /** A saved M3U session, as remote activation leaves it; it starts straight into the catalog. */
    MainActivity launchM3u() throws Exception {
        Start.saveM3u(M3U);
        return launch();
    }

    /** Moves the clock on in 100 ms steps, letting background work finish, until the route is reached (at most 60 s). */
    void waitRoute(String route) throws Exception {
        for (int i = 0; i < 600 && !activity.route.equals(route); i++) app.advance(100);
        org.junit.Assert.assertEquals(route, activity.route);
    }

    View view(String name) { return app.find(name); }
    String text(String name) { return ((TextView) app.find(name)).getText().toString(); }
}
