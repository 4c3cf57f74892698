/*
 * Unit tests for Utils' static helpers: permission results, percentages, case-insensitive
 * whole-string regex matching and stack-trace text.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void permissionsNeedEveryOneGrantedAndAtLeastOne() {
        // An empty array fails, and so does any non-zero entry; 0 is PERMISSION_GRANTED.
        assertFalse(Utils.verifyPermissions(new int[0]));
        assertFalse(Utils.verifyPermissions(new int[] {0, -1}));
        assertTrue(Utils.verifyPermissions(new int[] {0, 0}));
    }

    @Test
    public void percentKeepsTheFraction() {
        // The product 3750 over 100 must stay 37.5, with no integer truncation.
        assertEquals(37.5f, Utils.getPercent(125, 30), 0f);
    }

    @Test
    public void testMatchesTheWholeStringIgnoringCase() {
        assertTrue(Utils.test("HTTPS://site/a.png", "^https?\\:\\/\\/.+"));
        // The pattern has to match the whole string, so a url inside a query does not count.
        assertFalse(Utils.test("/a.png?u=http://x", "https?\\:\\/\\/.+"));
    }

    @Test
    public void exceptionTextHasOneLinePerFrame() {
        Exception e = new Exception("message");
        String text = Utils.exceptionToString(e);
        // Each frame gives one line that starts with the file and method; the exception message is
        // left out.
        assertEquals(e.getStackTrace().length, text.split("\n").length);
        assertTrue(text.startsWith("UtilsTest.java, com.callenor.live.UtilsTest.exceptionTextHasOneLinePerFrame:"));
        assertFalse(text.contains("message"));
    }
}
