/*
 * Checks that DateUtil.format rewrites a valid timestamp in RFC 822 style, with the default time
 * zone set to UTC for the test and restored afterwards.
 */
package com.obdelio.misc;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest
{
    @Test
    public void formatsGoodDatesAndGivesBackOthers()
    {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("Mon, 14 Apr 2014 17:16:35 +0000",
                         DateUtil.format("2014-04-14T17:16:35Z"));
            // Blank input becomes empty, and the two inputs that are not reformatted come back
            // trimmed but otherwise as given.
            assertEquals("", DateUtil.format("   "));
            assertEquals("2013-02-11T14:18:36.828+01:00",
                         DateUtil.format(" 2013-02-11T14:18:36.828+01:00 "));
            assertEquals("2014-13-01T00:00:00Z",
                         DateUtil.format("2014-13-01T00:00:00Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
