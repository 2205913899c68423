package com.welnomex.kernel.common;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.welnomex.kernel.util.StubKernel;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// JoinAgent and HTTPClassLoader against the stand-in kernel (stubs/), which
// serves target/kernel/kernel.core.jar.
public class JoinAgentTest
{
    private static final File KERNEL_DIR = new File ("target/kernel");

    private static StubKernel kernel_;

    @BeforeClass
    public static void startKernel() throws Exception
    {
        // Port 0 lets the system pick a free port.
        kernel_ = new StubKernel (0, KERNEL_DIR);
    }

    @AfterClass
    public static void stopKernel()
    {
        kernel_.stop ();
    }

    @Before
    public void pointAtKernel()
    {
        pointAt (kernel_.getPort ());
    }

    @After
    public void reset()
    {
        JoinAgent.setZosProbeControllerStopped (false);
        System.clearProperty ("kernel.retry.initial");
    }

    private static void pointAt(int port)
    {
        System.setProperty ("kernel.codebase", codebase (port));
        System.setProperty ("kernel.rfs.address", "127.0.0.1:" + port);
    }

    private static String codebase(int port)
    {
        return "http://127.0.0.1:" + port + "/kernel.core.jar";
    }

    /**
     * Binds port 0, reads the number and closes the socket, so nothing listens there and
     * connections to it are refused.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket (0))
        {
            return socket.getLocalPort ();
        }
    }

    @Test
    public void joinGetsANewKernelIdEachTimeAndLeavesWithIt() throws Exception
    {
        JoinAgent agent = new JoinAgent ();
        ServiceAttribute attr = new ServiceAttribute ();
        String first = agent.join ("service-a", attr);
        String second = agent.join ("service-b", new ServiceAttribute ());

        assertNotNull (first);
        // join is expected to give back the very String it stored into attr.
        assertSame (first, attr.getServiceID ());
        assertNotEquals (first, second);
        // the kernel holds both IDs: leave refuses any other
        agent.leave (first);
        agent.leave (second);
    }

    @Test
    public void leaveOfAnUnknownIdThrows() throws Exception
    {
        JoinAgent agent = new JoinAgent ();
        String id = agent.join ("service-a", new ServiceAttribute ());
        agent.leave (id);
        try
        {
            agent.leave (id);
            fail ("the kernel no longer holds " + id);
        }
        catch (KernelException exc)
        {
            // the kernel's refusal, a RemoteException
        }
    }

    @Test
    public void classLoaderSkipsACodebaseUrlThatIsDown() throws Exception
    {
        HTTPClassLoader loader = new HTTPClassLoader (
            codebase (freePort ()) + " " + codebase (kernel_.getPort ()),
            getClass ().getClassLoader ());

        Class cls = loader.getClass ("com.welnomex.kernel.util.JoinManager");

        // The class must be defined by this loader, not its parent, which shows it came from the
        // jar fetched from the second URL.
        assertSame (loader, cls.getClassLoader ());
    }

    @Test
    public void joinKeepsTryingUntilTheKernelStarts() throws Exception
    {
        int port = freePort ();
        pointAt (port);
        System.setProperty ("kernel.retry.initial", "1");
        StubKernel[] late = new StubKernel[1];
        Thread starter = new Thread (() -> {
            try
            {
                Thread.sleep (1500);
                late[0] = new StubKernel (port, KERNEL_DIR);
            }
            catch (Exception exc)
            {
                throw new RuntimeException (exc);
            }
        });
        starter.start ();

        assertNotNull (new JoinAgent ().join ("late", new ServiceAttribute ()));
        // Waits for the thread so late[0] is set before it is stopped.
        starter.join ();
        late[0].stop ();
    }

    @Test
    public void joinGivesNullOnceStoppedWhileTheKernelIsDown() throws Exception
    {
        pointAt (freePort ());
        // With the flag set and no kernel listening, join is expected to give null instead of
        // retrying.
        JoinAgent.setZosProbeControllerStopped (true);

        assertNull (new JoinAgent ().join ("stopped", new ServiceAttribute ()));
    }
}
