/*
 * Checks that TrapConfig's toString wraps the two IDs and the number in angle brackets, separated
 * by colons, and leaves out the properties.
 */
package com.welnomex.kernel.common;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class TrapConfigTest
{
    @Test
    public void toStringShowsTheThreeIdsAndLeavesTrapInfoOut()
    {
        Properties info = new Properties ();
        info.setProperty ("severity", "high");

        assertEquals ("<trap1:probe2:7>",
                      new TrapConfig ("trap1", "probe2", 7, info).toString ());
    }
}
