package com.welnomex.kernel.common;

/**
 * Thrown when a service can't join or leave the kernel.
 */
public class KernelException extends Exception
{
    public KernelException(String msg)
    {
        super (msg);
    }
}
