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
        assertEquals("1234", restarted.getMPin());

        restarted.logout();
        SessionManager afterLogout = new SessionManager(context);
        assertFalse(afterLogout.isLoggedIn());
        assertNull(afterLogout.getUserId());
        assertNull(afterLogout.getMPin());
    }
}
