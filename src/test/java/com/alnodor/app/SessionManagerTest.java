/*
 * Checks that SessionManager persists through the application's shared preferences. Values written
 * by one instance are read by a new instance on the same context, which stands in for an app
 * restart. Logout clears the login, the user id and the PIN.
 */
package com.alnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void sessionSurvivesANewInstanceAndLogoutClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager first = new SessionManager(context);
        first.setLoggedIn(true);
        first.setUserId("u-42");
        first.setMPin("1234");

        SessionManager restarted = new SessionManager(context);
        assertTrue(restarted.isLoggedIn());
        assertEquals("u-42", restarted.getUserId());
        assertTrue(restarted.checkMPin("1234"));
        // A different four-digit PIN must be rejected, not only a missing one.
        assertFalse(restarted.checkMPin("4321"));

        restarted.logout();
        SessionManager afterLogout = new SessionManager(context);
        assertFalse(afterLogout.isLoggedIn());
        assertNull(afterLogout.getUserId());
        assertNull(afterLogout.getMPin());
    }

    @Test
    public void aPinStoredAsItIsByAnEarlierVersionStillMatches() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the plain value is in place before the manager is built.
        // The file and key names must match the ones SessionManager reads.
        context.getSharedPreferences("LaxmiMatkaPrefs", Context.MODE_PRIVATE).edit().putString("mpin", "1234").commit();
        SessionManager session = new SessionManager(context);
        assertTrue(session.checkMPin("1234"));
        assertFalse(session.checkMPin("4321"));
    }
}
