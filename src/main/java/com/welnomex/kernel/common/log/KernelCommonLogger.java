package com.welnomex.kernel.common.log;

/**
 * The shared logger of the kernel common library. Every line is handed on
 * to a DefaultKernelLoggerImpl, which prefixes it with a timestamp.
 */
public class KernelCommonLogger
{
    // class-level instance
    private static KernelCommonLogger instance_ = null;

    // the logger that writes the lines
    private KernelCommonLoggerIntf logger_ = new DefaultKernelLoggerImpl ();

    public static synchronized KernelCommonLogger getInstance()
    {
        if (instance_ == null)
        {
            instance_ = new KernelCommonLogger ();
        }
        return instance_;
    }

    public void logstdout(String msg)
    {
        logger_.logstdout (msg);
    }

    public void logstderr(String msg)
    {
        logger_.logstderr (msg);
    }

    public void logstderr(Throwable th)
    {
        logger_.logstderr (th);
    }
}
