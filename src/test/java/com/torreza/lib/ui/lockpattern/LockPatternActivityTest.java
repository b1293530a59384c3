/*
 * Drives LockPatternActivity under Robolectric by tapping its buttons by their visible text, then
 * checks the result code, the result extras and whether the screen is finishing on each path. open
 * starts the screen with a given action and stored pattern. tap clicks labels in turn through
 * AppTest.click, which idles the main looper after each click.
 */
package com.torreza.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;

import com.torreza.smssecurity.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockPatternActivityTest extends AppTest {

    /**
     * Passing a null pattern is harmless for create mode, which never reads the extra.
     */
    private static LockPatternActivity open(String action, String pattern) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), LockPatternActivity.class);
        intent.putExtra(LockPatternActivity._Pattern, pattern);
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    private static void tap(Activity lock, String... labels) {
        for (String label : labels) {
            click(lock.findViewById(android.R.id.content), label);
        }
    }

    @Test
    public void createAsksTwiceAndAnswersThePatternAndItsOrder() {
        LockPatternActivity lock = open(LockPatternActivity._ActionCreatePattern, null);
        // The repeated 5 is ignored, so the first drawing is row 1, columns 0 to 2; the second
        // drawing, 6-5-4, lists the same cells in reverse, so the strings differ and the screen
        // resets.
        tap(lock, "4", "5", "5", "6", "Continue", "6", "5", "4", "Confirm");
        assertFalse(lock.isFinishing());
        assertNotNull(find(lock.findViewById(android.R.id.content), "The two drawings differ. Draw a new pattern, then Continue."));
        tap(lock, "4", "5", "6", "Continue", "4", "5", "6", "Confirm");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        Intent result = shadowOf(lock).getResultIntent();
        // Cell 4 is index 3, so it is row 1, clmn 0; 5 and 6 follow in columns 1 and 2.
        assertEquals("(row=1,clmn=0)(row=1,clmn=1)(row=1,clmn=2)", result.getStringExtra("pattern_order"));
        assertNotNull(result.getStringExtra(LockPatternActivity._Pattern));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void compareAcceptsOnlyTheStoredPattern() {
        LockPatternActivity lock = open(LockPatternActivity._ActionComparePattern, "(row=0,clmn=0)(row=1,clmn=1)");
        // Tapping 5 then 1 gives "(row=1,clmn=1)(row=0,clmn=0)": the same cells as the stored
        // pattern but in the other order, so the drawing is rejected.
        tap(lock, "5", "1", "OK");
        assertFalse(lock.isFinishing());
        assertNotNull(find(lock.findViewById(android.R.id.content), "Wrong pattern, try again."));
        tap(lock, "1", "5", "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void cancelAndForgotEndTheScreenWithTheirCodes() {
        LockPatternActivity lock = open(LockPatternActivity._ActionComparePattern, "(row=0,clmn=0)");
        tap(lock, "Cancel");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        lock = open(LockPatternActivity._ActionComparePattern, "(row=0,clmn=0)");
        tap(lock, "Forgot pattern?");
        // 2 is RESULT_FORGOT_PATTERN.
        assertEquals(2, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
    }
}
