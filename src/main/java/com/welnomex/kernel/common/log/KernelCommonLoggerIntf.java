package com.welnomex.kernel.common.log;

/**
 * The logging methods of the kernel common library.
 */
public interface KernelCommonLoggerIntf
{
   public void logstdout(String msg);

   public void logstderr(String msg);

   public void logstdout(Throwable th);

   public void logstderr(Throwable th);
}
