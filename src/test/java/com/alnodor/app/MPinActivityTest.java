/*
 * Exercises MPinActivity against the real SessionManager on Robolectric's application context.
 * First-time set-up asks for a PIN twice; an existing PIN is checked instead. Success starts
 * MainActivity with a PIN_SUCCESS extra and finishes the PIN screen. Digits are pressed through
 * the keypad buttons and the main looper is advanced so the screen's delayed check runs. Dots are
 * read back through the drawable each was created from. Tests that need a stored PIN write it
 * through the session before building the activity, so the screen opens in check mode.
 */
package com.alnodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** PIN set-up, PIN check, keypad and back on the PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class MPinActivityTest {
    /**
     * Indexed by digit value, so DIGITS['7' - '0'] is R.id.btn_7.
     */
    private static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
    /**
     * One dot per PIN digit. The keypad test shows a fifth digit is ignored.
     */
    private static final int[] DOTS = {R.id.pin_dot1, R.id.pin_dot2, R.id.pin_dot3, R.id.pin_dot4};

    private SessionManager session;

    @Before
    public void setUp() {
        // Built on the same application context as the activity, so both use the same stored
        // session.
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** Taps each digit on the keypad, then waits out the screen's check delay. */
    static void enter(MPinActivity activity, String pin) {
        // c - '0' turns a digit character into its index. A non-digit would index out of range, so
        // callers pass only digits.
        for (char c : pin.toCharArray()) activity.findViewById(DIGITS[c - '0']).performClick();
        // 200 ms of main-looper time lets the check the screen runs after the fourth digit finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static int filledDots(MPinActivity activity) {
        int filled = 0;
        for (int id : DOTS) {
            // A dot counts as filled when its background was inflated from pin_dot_selected. The
            // shadow records which resource each drawable came from.
            if (shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.pin_dot_selected) filled++;
        }
        return filled;
    }

    private static void assertOpensMain(MPinActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Opening main with PIN_SUCCESS and finishing the PIN screen is the one success outcome
        // every flow here must reach.
        assertTrue(next.getBooleanExtra("PIN_SUCCESS", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupStoresAPinEnteredTwiceTheSame() {
        MPinActivity activity = Robolectric.setupActivity(MPinActivity.class);
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("Set your Security PIN", title.getText().toString());

        enter(activity, "2580");
        assertEquals("Confirm your PIN", title.getText().toString());
        enter(activity, "2580");
        // The stored value does not contain the PIN's digits, yet checkMPin accepts them, so the
        // PIN is not kept as plain text.
        assertFalse(session.getMPin().contains("2580"));
        assertTrue(session.checkMPin("2580"));
        assertEquals("PIN Set Successfully", ShadowToast.getTextOfLatestToast());
        assertOpensMain(activity);
    }

    @Test
    public void setupMismatchClearsTheEntryAndComparesWithTheFirstAgain() {
        MPinActivity activity = Robolectric.setupActivity(MPinActivity.class);
        enter(activity, "2580");
        enter(activity, "1111");
        assertEquals("PIN Mismatch! Try again", ShadowToast.getTextOfLatestToast());
        // After a mismatch nothing is stored and the dots are cleared, but the first entry is
        // kept. The next 2580 is therefore taken as the confirmation and completes set-up.
        assertNull(session.getMPin());
        assertEquals(0, filledDots(activity));

        enter(activity, "2580");
        assertTrue(session.checkMPin("2580"));
        assertOpensMain(activity);
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneOpensMain() {
        session.setMPin("1234");
        MPinActivity activity = Robolectric.setupActivity(MPinActivity.class);
        enter(activity, "4321");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        // A wrong PIN clears the entry and starts nothing, so a retry begins from zero dots.
        assertEquals(0, filledDots(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        enter(activity, "1234");
        assertOpensMain(activity);
    }

    @Test
    public void keypadFillsDotsDeletesTheLastAndIgnoresAFifthDigit() {
        session.setMPin("1234");
        MPinActivity activity = Robolectric.setupActivity(MPinActivity.class);
        enter(activity, "123");
        assertEquals(3, filledDots(activity));
        // Delete removes only the last digit, so 123 becomes 12. The later 349 then yields 1234,
        // and the 9 is ignored.
        activity.findViewById(R.id.btn_delete).performClick();
        assertEquals(2, filledDots(activity));

        enter(activity, "349");
        assertOpensMain(activity);
    }

    @Test
    public void backLeavesTheApp() {
        session.setMPin("1234");
        MPinActivity activity = Robolectric.setupActivity(MPinActivity.class);
        // Back on the PIN screen finishes it rather than leading to a locked main screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
