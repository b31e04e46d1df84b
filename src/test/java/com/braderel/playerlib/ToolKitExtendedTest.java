/*
 * Checks the static helpers of ToolKitExtended under Robolectric. They convert colours between
 * Windows and Android channel order, validate emails, and compare "yyyy-MM-dd HH:mm:ss" strings
 * with the current time or a given time.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolKitExtendedTest {

    /**
     * This is the pattern the date helpers are given. Locale.US keeps digits and separators the
     * same whatever the machine's locale.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static String inMinutes(long minutes) {
        // Minutes become milliseconds added to now, so inMinutes(-1) is a minute ago and
        // inMinutes(179) is one minute inside a three-hour opening.
        return FORMAT.format(new Date(System.currentTimeMillis() + minutes * 60 * 1000));
    }

    @Test
    public void windowsColoursSwapRedAndBlueAndDropAlpha() {
        // 0x00FF8040 holds blue FF, green 80, red 40. Swapped into Android order with full alpha
        // it reads 0xFF4080FF, and the 0x80 alpha two lines down is dropped on the way back.
        assertEquals(0xFF4080FF, ToolKitExtended.WindowToAndroidColor(0x00FF8040));
        assertEquals(0x00FF8040, ToolKitExtended.AndroidToWindowColor(0xFF4080FF));
        assertEquals(0x00FF8040, ToolKitExtended.AndroidToWindowColor(0x804080FF));
    }

    @Test
    public void emailMustHaveUserAndDomain() {
        assertTrue(ToolKitExtended.isValidEmail("fan@club.example"));
        assertFalse(ToolKitExtended.isValidEmail("fan@"));
        assertFalse(ToolKitExtended.isValidEmail("fan club@club.example"));
        assertFalse(ToolKitExtended.isValidEmail(""));
        assertFalse(ToolKitExtended.isValidEmail(null));
    }

    @Test
    public void rightTimeOpensHoursBeforeStartAndClosesAtEnd() {
        // With 3 hours, a start 179 minutes away is open and one 181 away is not. A window already
        // over, or a start that cannot be parsed, is closed.
        assertTrue(ToolKitExtended.isInRightTime(3, inMinutes(179), inMinutes(300)));
        assertFalse(ToolKitExtended.isInRightTime(3, inMinutes(181), inMinutes(300)));
        assertFalse(ToolKitExtended.isInRightTime(3, inMinutes(-120), inMinutes(-1)));
        assertFalse(ToolKitExtended.isInRightTime(3, "soon", inMinutes(300)));
    }

    @Test
    public void differenceIsPositiveOnlyWhileEndIsAhead() throws Exception {
        Date now = FORMAT.parse("2024-06-01 12:00:00");
        // The result is end minus now in milliseconds: one second ahead gives 1000 and one behind
        // gives -1000. An end that cannot be parsed gives 0.
        assertEquals(1000, ToolKitExtended.getDifferenceDate("2024-06-01 12:00:01", now));
        assertEquals(0, ToolKitExtended.getDifferenceDate("2024-06-01 12:00:00", now));
        assertEquals(-1000, ToolKitExtended.getDifferenceDate("2024-06-01 11:59:59", now));
        assertEquals(0, ToolKitExtended.getDifferenceDate("tomorrow", now));
    }
}
