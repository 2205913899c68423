/*
 * Swaps System.out and System.err for in-memory buffers before each test and puts the old streams
 * back after it. Each test then matches what the shared KernelCommonLogger wrote against a
 * timestamp pattern.
 */
package com.welnomex.kernel.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KernelCommonLoggerTest
{
    // Date.toString form, then ": "
    private static final String STAMP =
        "[A-Z][a-z]{2} [A-Z][a-z]{2} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}: ";

    private PrintStream oldOut_;
    private PrintStream oldErr_;
    private ByteArrayOutputStream out_ = new ByteArrayOutputStream ();
    private ByteArrayOutputStream err_ = new ByteArrayOutputStream ();

    @Before
    public void capture()
    {
        oldOut_ = System.out;
        oldErr_ = System.err;
        // Autoflush makes each println reach the buffer before the assertions read it.
        System.setOut (new PrintStream (out_, true));
        System.setErr (new PrintStream (err_, true));
    }

    @After
    public void restore()
    {
        System.setOut (oldOut_);
        System.setErr (oldErr_);
    }

    @Test
    public void messagesGoToTheirOwnStreamWithATimestamp()
    {
        KernelCommonLogger.getInstance ().logstdout ("to out");
        KernelCommonLogger.getInstance ().logstderr ("to err");

        // matches needs the whole buffer to fit, so each stream must hold exactly one stamped line
        // ending in a line separator.
        assertTrue (out_.toString (), out_.toString ().matches (STAMP + "to out\\R"));
        assertTrue (err_.toString (), err_.toString ().matches (STAMP + "to err\\R"));
    }

    @Test
    public void stackTraceFollowsTheTimestampOnStderr()
    {
        KernelCommonLogger.getInstance ().logstderr (new IllegalStateException ("boom"));

        String err = err_.toString ();
        // (?s) lets .* run across the lines of the stack trace after its first "at" line.
        assertTrue (err, err.matches ("(?s)" + STAMP +
            "java.lang.IllegalStateException: boom\\R\\s+at .*"));
        assertEquals ("", out_.toString ());
    }
}
