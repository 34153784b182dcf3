/*
 * Checks VersionCompare.isLatestVersionHigher, which compares dot-separated segments as numbers.
 * It also checks the overload that compares the latest version's fourth segment with an installed
 * build number.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The update rule of About (J9): segment-wise comparison, and the fourth segment against the installed build. */
public class VersionCompareTest {

    @Test
    public void comparesSegmentByNumberNotText() {
        // Numerically 10 is greater than 9, although "10" sorts before "9" as text.
        assertTrue(VersionCompare.isLatestVersionHigher("1.2.9", "1.2.10"));
        assertTrue(VersionCompare.isLatestVersionHigher("1.2", "1.2.1"));
        // A missing segment counts as 0, so 1.2 equals 1.2.0 and is not higher.
        assertFalse(VersionCompare.isLatestVersionHigher("1.2.0", "1.2"));
        assertFalse(VersionCompare.isLatestVersionHigher("2.0.0", "1.9.9"));
        // A null latest version never counts as higher.
        assertFalse(VersionCompare.isLatestVersionHigher("1.0.0", null));
    }

    @Test
    public void fourthSegmentIsComparedWithInstalledBuild() {
        assertTrue(VersionCompare.isLatestVersionHigher("1.0.0", "1.0.0.5", 4));
        assertFalse(VersionCompare.isLatestVersionHigher("1.0.0", "1.0.0.4", 4));
        // The first three segments already lose (1.0.0 is below 1.1.0), so the fourth segment does
        // not matter.
        assertFalse(VersionCompare.isLatestVersionHigher("1.1.0", "1.0.0.99", 4));
    }

    @Test
    public void unparsableFourthSegmentComparesTheFirstThree() {
        // "beta" cannot be parsed as a number, so only 1.0.0 against 1.0.0 is compared, and that
        // is not higher.
        assertFalse(VersionCompare.isLatestVersionHigher("1.0.0", "1.0.0.beta", 4));
    }
}
