package com.welnomex.kernel.common;

import java.io.Serializable;

/**
 * What a service joins the kernel with. The kernel's JoinManager sets the
 * service ID that the kernel hands out on join.
 */
public class ServiceAttribute implements Serializable
{
    private String serviceID_ = null;

    public String getServiceID()
    {
        return serviceID_;
    }

    public void setServiceID(String id)
    {
        serviceID_ = id;
    }
}
