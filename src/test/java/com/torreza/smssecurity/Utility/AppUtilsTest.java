/*
 * Checks that getFinalContactNumber removes the plus sign, brackets and dashes but keeps spaces,
 * and that it leaves a plain digit string unchanged.
 */
package com.torreza.smssecurity.Utility;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AppUtilsTest {

    @Test
    public void getFinalContactNumberDropsBracketsDashesAndPlusButKeepsSpaces() {
        assertEquals("1 555 0100100", AppUtils.getFinalContactNumber("+1 (555) 010-0100"));
        assertEquals("5550100", AppUtils.getFinalContactNumber("5550100"));
    }
}
