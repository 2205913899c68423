/*
 * Stand-in for the kernel's JoinManager, written for the stand-in kernel
 * (StubKernel) in this folder. JoinAgent loads it from the kernel's codebase,
 * target/kernel/kernel.core.jar, which holds this class alone: it has no inner
 * classes, and ServiceAttribute comes from the library.
 */
package com.welnomex.kernel.util;

import com.welnomex.kernel.common.ServiceAttribute;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

public class JoinManager
{
    // the kernel's host:port
    private String rfsAddress_;

    public JoinManager(String rfsAddress)
    {
        rfsAddress_ = rfsAddress;
    }

    /**
     * Registers the service, named by its proxy, with the kernel and puts the
     * service ID that the kernel hands out into attr.
     */
    public void join(Object proxy, ServiceAttribute attr, Object leaseExt)
        throws RemoteException
    {
        attr.setServiceID (call ("join", String.valueOf (proxy)));
    }

    public void leave(String serviceID) throws RemoteException
    {
        call ("leave", serviceID);
    }

    // Sends http://<rfsAddress_>/<action>?<value> and gives back the kernel's answer.
    private String call(String action, String value) throws RemoteException
    {
        int code;
        String answer;
        try
        {
            URL url = new URL ("http://" + rfsAddress_ + "/" + action + "?" +
                               URLEncoder.encode (value, StandardCharsets.UTF_8));
            HttpURLConnection conn = (HttpURLConnection)url.openConnection ();
            code = conn.getResponseCode ();
            InputStream in = (code == 200) ? conn.getInputStream () : conn.getErrorStream ();
            answer = (in == null) ? "" : new String (in.readAllBytes (), StandardCharsets.UTF_8);
        }
        catch (IOException exc)
        {
            throw new RemoteException ("kernel at " + rfsAddress_ + " can't be reached", exc);
        }

        if (code != 200)
        {
            throw new RemoteException ("kernel refused " + action + " of " + value + ": " + answer);
        }
        return answer;
    }
}
