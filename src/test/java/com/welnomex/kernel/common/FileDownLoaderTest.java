package com.welnomex.kernel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welnomex.kernel.util.StubKernel;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// FileDownLoader without the RMI security manager, against the stand-in kernel
// (stubs/) serving a folder of two jars. Its flags are read when it loads, so
// this class runs in a JVM of its own (surefire's reuseForks=false).
public class FileDownLoaderTest
{
    /**
     * The order matters: index i pairs each name with bytes_[i] and urls[i], and the list property
     * joins the names as "kernel.core.jar:ppe.publish.jar".
     */
    private static final String[] JARS = { "kernel.core.jar", "ppe.publish.jar" };

    private static File kernelDir_ = new File ("target/filedownload/kernel");
    /**
     * Made absolute so that the destination property and the paths compared with each URL's path
     * are absolute too.
     */
    private static File destDir_ = new File ("target/filedownload/dest").getAbsoluteFile ();
    private static byte[][] bytes_ = new byte[JARS.length][];
    private static StubKernel kernel_;

    @BeforeClass
    public static void startKernel() throws Exception
    {
        kernelDir_.mkdirs ();
        destDir_.mkdirs ();
        // The first jar is the real kernel.core.jar, which holds JoinManager, so the join test can
        // load a class from its downloaded copy; the second jar needs only known bytes.
        bytes_[0] = Files.readAllBytes (new File ("target/kernel/kernel.core.jar").toPath ());
        bytes_[1] = "the second jar of the kernel".getBytes ();
        for (int i = 0; i < JARS.length; i++)
        {
            Files.write (new File (kernelDir_, JARS[i]).toPath (), bytes_[i]);
            // Removes copies left by an earlier run, so the byte checks can only pass on files
            // written by this run.
            new File (destDir_, JARS[i]).delete ();
        }
        // Port 0 makes the system pick a free port; getPort gives the bound one for the URLs
        // below.
        kernel_ = new StubKernel (0, kernelDir_);

        // Set after the kernel starts because the codebase URL and the address need its port.
        System.setProperty ("use.security.mgr", "false");
        System.setProperty ("use.filedownload", "true");
        System.setProperty ("jarfile.destination.dir", destDir_.getPath ());
        System.setProperty ("welnomex.downloadfile.list", String.join (":", JARS));
        System.setProperty ("kernel.codebase",
                            "http://127.0.0.1:" + kernel_.getPort () + "/kernel.core.jar");
        System.setProperty ("kernel.rfs.address", "127.0.0.1:" + kernel_.getPort ());
    }

    @AfterClass
    public static void stopKernel()
    {
        kernel_.stop ();
    }

    @Test
    public void downloadsTheKernelsJarsAndGivesTheirUrls() throws Exception
    {
        // One URL is expected for each jar, in JARS order, each naming the absolute path of the
        // copy in destDir_.
        URL[] urls = FileDownLoader.getInstance ().getUrls ();

        assertEquals (JARS.length, urls.length);
        for (int i = 0; i < JARS.length; i++)
        {
            File file = new File (destDir_, JARS[i]);
            assertArrayEquals (bytes_[i], Files.readAllBytes (file.toPath ()));
            assertEquals (file.getPath (), urls[i].getPath ());
        }
    }

    @Test
    public void updateIsRequiredOnlyWhenAKernelJarChangesSize() throws Exception
    {
        FileDownLoader loader = FileDownLoader.getInstance ();
        assertFalse (loader.isUpdateRequired ());

        File kernelCopy = new File (kernelDir_, JARS[1]);
        try
        {
            // Appending "grown" makes the kernel's copy five bytes longer.
            Files.write (kernelCopy.toPath (), "grown".getBytes (), StandardOpenOption.APPEND);
            assertTrue (loader.isUpdateRequired ());
        }
        finally
        {
            // Writes the original bytes back, even when the assertion fails, so the other tests
            // see the jar as it was set up.
            Files.write (kernelCopy.toPath (), bytes_[1]);
        }
    }

    @Test
    public void joinAgentLoadsJoinManagerFromTheDownloadedJar() throws Exception
    {
        JoinAgent agent = new JoinAgent ();

        assertNotNull (agent.join ("downloaded", new ServiceAttribute ()));
        // The class's code source must be the downloaded jar in destDir_, not the kernel's HTTP
        // codebase.
        assertEquals (new File (destDir_, JARS[0]).getPath (),
                      agent.joinMgrClass.getProtectionDomain ().getCodeSource ().getLocation ().getPath ());
    }
}
