/*
 * Checks that MyLog, once initialised with the application context, writes debug and warn lines to
 * its log file, and that clearLog() empties that file.
 */
package com.valmeza.livingdetection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest {

    @Test
    public void linesReachTheLogFileAfterInit() {
        MyLog.init(RuntimeEnvironment.getApplication());
        // The log is cleared first so that text left from an earlier run cannot satisfy the
        // checks.
        MyLog.clearLog();
        MyLog.debug("调试信息一");
        MyLog.warn("警告信息二");
        String log = MyLog.getFileString();
        assertTrue(log.contains("调试信息一"));
        assertTrue(log.contains("警告信息二"));
        MyLog.clearLog();
        assertEquals("", MyLog.getFileString());
    }
}
