/*
 * Writes log entries to the console, to standard output or standard error depending on the method,
 * and starts every entry with the current Date's default string form followed by a colon and a
 * space.
 */
package com.welnomex.kernel.common.log;

import java.util.Date;

public class DefaultKernelLoggerImpl implements KernelCommonLoggerIntf
{
   public final static String COPYRIGHT =
"Licensed Materials - Property of Contoso\n" +
"5724-L62\n\n" +
"(C) Copyright Contoso Ltd. 2004 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with Contoso Ltd.\n\n" +
"@(#)64  1.1.1.1  kernel.common/src/java/com/welnomex/kernel/common/log/DefaultKernelLoggerImpl.java, am_kernel.common, itcam6, 20070630_FP6 5/12/05 18:44:18\n";
   /*
    * (non-Java-doc)
    * @see com.welnomex.kernel.common.log.KernelCommonLoggerIntf#logstdout(java.lang.String)
    */
   public void logstdout(String msg)
   {
      // A null msg prints as "null" through string concatenation instead of failing.
      System.out.println(new Date() + ": " + msg);
   }
   /*
    * (non-Java-doc)
    * @see com.welnomex.kernel.common.log.KernelCommonLoggerIntf#logstderr(java.lang.String)
    */
   public void logstderr(String msg)
   {
      System.err.println(new Date() + ": " + msg);
   }
   /*
    * (non-Java-doc)
    * @see com.welnomex.kernel.common.log.KernelCommonLoggerIntf#logstdout(java.lang.Throwable)
    */
   public void logstdout(Throwable th)
   {
      // Uses print rather than println, so the timestamp shares a line with the first line of the
      // stack trace that follows.
      System.out.print(new Date() + ": ");
      th.printStackTrace(System.out);
   }
   /*
    * (non-Java-doc)
    * @see com.welnomex.kernel.common.log.KernelCommonLoggerIntf#logstderr(java.lang.Throwable)
    */
   public void logstderr(Throwable th)
   {
      // Same pattern as the stdout variant; with a null th the timestamp is already written before
      // printStackTrace throws.
      System.err.print(new Date() + ": ");
      th.printStackTrace(System.err);
   }

}
