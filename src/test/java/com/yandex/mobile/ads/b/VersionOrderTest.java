/*
 * Checks that Version orders strings by their numeric parts, so 1.9 comes before 1.10, and puts
 * suffixed releases below the plain one and an unparseable string below every valid one.
 */
package com.yandex.mobile.ads.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionOrderTest {

    @Test
    public void ordersByNumbersThenSuffixWithInvalidFirst() {
        String[] ascending = {"junk", "1.0-SNAPSHOT", "1.0-rc", "1.0", "1.9", "1.10"};
        for (int i = 1; i < ascending.length; i++) {
            assertEquals(ascending[i - 1] + " < " + ascending[i], -1, new Version(ascending[i - 1]).compareTo(new Version(ascending[i])));
            assertEquals(1, new Version(ascending[i]).compareTo(new Version(ascending[i - 1])));
        }
        // A missing trailing part counts as zero.
        assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
    }
}
