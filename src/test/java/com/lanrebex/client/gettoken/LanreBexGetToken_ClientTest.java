/*
 * Robolectric tests drive LanreBexGetToken_Client through its lifecycle. On start it launches the
 * login activity with key, callback and package extras. Launched with token extras, it returns
 * them as its result and finishes. Restarted without a token, it finishes with no result. If the
 * login activity cannot be started, it shows a toast and finishes.
 */
package com.lanrebex.client.gettoken;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LanreBexGetToken_ClientTest {

    private static ActivityController<LanreBexGetToken_Client> start(Intent intent) {
        // setup() runs create, start and resume, so the login request has already been sent when
        // the controller returns.
        return Robolectric.buildActivity(LanreBexGetToken_Client.class, intent).setup();
    }

    @Test
    public void asksTheLoginAppForAToken() {
        Activity client = start(new Intent()).get();
        // This reads the intent the client passed to startActivity, which Robolectric records
        // rather than launching.
        Intent login = shadowOf(client).getNextStartedActivity();
        assertEquals("com.innjoo.innjoologin/com.inncloudthirdpartylanding.ThirdPartyLanding",
                login.getComponent().flattenToString());
        assertEquals("your_consumer_key", login.getStringExtra("consumer_key"));
        assertEquals("your_callback_uri", login.getStringExtra("callback_uri"));
        assertEquals("com.lanrebex.client.gettoken", login.getStringExtra("package"));
        assertFalse(client.isFinishing());
    }

    @Test
    public void handsTheTokenBack() {
        ActivityController<LanreBexGetToken_Client> waiting = start(new Intent());
        // The token-bearing instance must start before the waiting one restarts; the waiting one
        // then returns the same token, so the token outlives the instance that received it.
        assertReturnsToken(start(new Intent().putExtra("token", "t0k").putExtra("expired_in", "3600")).get());
        assertReturnsToken(waiting.pause().stop().restart().get());
    }

    private static void assertReturnsToken(Activity activity) {
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        assertEquals(88888888, shadowOf(activity).getResultCode());
        assertEquals("t0k", result.getStringExtra("token"));
        assertEquals("3600", result.getStringExtra("expired_in"));
    }

    @Test
    @Config(shadows = MissingLoginApp.class)
    public void toastsWhenTheLoginAppIsMissing() {
        assertTrue(start(new Intent()).get().isFinishing());
        assertEquals("Please install Lanrebex", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishesWhenLoginClosesWithoutAToken() {
        // No token-bearing launch happens here, so the restart alone must make the client finish.
        Activity client = start(new Intent()).pause().stop().restart().get();
        assertTrue(client.isFinishing());
        assertNull(shadowOf(client).getResultIntent());
    }

    /** Fails each start as the framework does when the login app is not installed. */
    @Implements(Instrumentation.class)
    public static class MissingLoginApp extends ShadowInstrumentation {
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread,
                IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
            // A START_CLASS_NOT_FOUND result makes this call throw ActivityNotFoundException, so
            // the return below is never reached.
            Instrumentation.checkStartActivityResult(ActivityManager.START_CLASS_NOT_FOUND, intent);
            return null;
        }
    }
}
