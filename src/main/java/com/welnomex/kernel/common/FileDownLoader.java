/*
 * Copies a configured list of jar files from the HTTP hosts named in the kernel.codebase property
 * into a local directory, and offers file URLs for those copies so a URLClassLoader can load from
 * them. The static initializer reads use.security.mgr and use.filedownload once to set two flags.
 * Only when both allow it does the lazily created singleton run populateDestinationDir,
 * populateURLs, initialize and downLoadFiles, in that order, because each step reads fields the
 * previous one filled in. Every failure is logged and swallowed instead of thrown, so callers
 * always get a FileDownLoader, but its URL list may be empty or point to files that were never
 * fetched.
 */
package com.welnomex.kernel.common;

import com.welnomex.kernel.common.log.KernelCommonLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * The responsibility of this class is to download the jar
 * files from Kernel, when the securityManger is turned off.
 */


public class FileDownLoader
{
    // class-level instance
    private static FileDownLoader instance_ = null;

    // kernel.codebase
    private String codeBase_ = null;

    // IP addresses against each code base entry
    private String[] codeBaseIPs_ = new String[0];

    // Port numbers against each code base entry
    private int[] codeBasePorts_  = new int[0];

    // instance of the Logger class
    private static KernelCommonLogger logger_ = KernelCommonLogger.getInstance();

    // By default Kernel downloads jar-files to a special folder. 
    // This can be changed by specifying the Java-System-Parameter
    // "jarfile.destination.dir".
    private String destDir_ = null;

    // List of URLs given by the DownLoader
    private URL[] urlList_ = new URL[0];

    private boolean downLoadSuccessful_ = false;

    /**
     * The list of jar-files that should be downloaded
     * from the Kernel. The list will also be used to 
     * populate the url-classloader.
     */
    private static String jarFileList_ =
        "kernel.core.jar:ppe.publish-intf.jar:ppe.publish.jar";

    /**
     * Set to true only when use.security.mgr equals "false", ignoring case; useFileDownLoader
     * reports it.
     */
    private static boolean enabled_ = false;
    /**
     * True only when enabled_ is also true and use.filedownload equals "true", ignoring case; the
     * constructor does nothing without it.
     */
    private static boolean downLoadFiles_ = false;
    static
    {
        // Any Throwable here, such as a SecurityException from getProperty, is swallowed and
        // leaves both flags false.
        try
        {
            String flag = System.getProperty ("use.security.mgr");
            if (flag != null)
            {
                if (flag.equalsIgnoreCase ("false"))
                {
                    enabled_ = true;
                    logger_.logstdout ("## NOT Using RMI securityManager");
                    // use.filedownload is read only once the security manager is switched off; if
                    // it is unset or not "true", enabled_ stays true but nothing is downloaded,
                    // and the log says class loading goes through kernel.codebase.
                    flag = System.getProperty ("use.filedownload");
                    if (flag != null)
                    {
                        if (flag.equalsIgnoreCase ("true"))
                        {
                            downLoadFiles_ = true;
                            logger_.logstdout ("## Using filedownload without security manager");
                        }
                        else
                        {
                            logger_.logstdout ("## Using kernel.codebase for RMI file downloading");
                        }
                    }
                    else
                    {
                        logger_.logstdout ("## Using kernel.codebase for RMI file downloading");
                    }
                }
            }
        }
        catch (Throwable exc)
        {
        }
    }

    /*-----------------------------------------------*/


    public static boolean useFileDownLoader()
    {
        return enabled_;
    }

    public static boolean downloadFiles()
    {
        return downLoadFiles_;
    }

    /**
     * The first call runs the constructor, which does all file and network work synchronously, so
     * that caller blocks until every download attempt has finished.
     */
    public static FileDownLoader getInstance()
    {
        if (instance_ == null)
        {
            synchronized (FileDownLoader.class)
            {
                if (instance_ == null)
                {
                    instance_ = new FileDownLoader();
                }
            }
        }

        return instance_;
    }

    /**
     * Returns the field itself rather than a copy; it stays an empty array when downloading is
     * disabled, when no destination directory was found, or when building the URLs failed.
     */
    public URL[] getUrls()
    {
        return urlList_;
    }

    /*-----------------------------------------------*/


    private
    FileDownLoader()
    {
        // When this flag is false the fields keep their empty defaults, so getUrls returns a
        // zero-length array.
        if (downLoadFiles_)
        {
            try
            {
                // first get the kernel.codebase property, which contains
                // space separated http URLs of the form
                // http://<host>:<port>/kernel.core.jar

                codeBase_ = System.getProperty ("kernel.codebase");

                // Must run first, because populateURLs builds its file URLs from destDir_.
                populateDestinationDir ();

                if (destDir_ == null)
                {
                    logger_.logstderr ("ERROR occured when creating destination dir");
                    return;
                }

                // populate the urlList based on the jar file list
                populateURLs ();

                // URLs are already built at this point, so jars left in destDir_ by an earlier run
                // can still be loaded even though nothing can be downloaded now.
                if (codeBase_ == null || codeBase_.equals (""))
                {
                    // cannot download jar files
                    logger_.logstderr ("kernel.codebase is null, cannot download jar files");
                    return;
                }

                // initialize must run before downLoadFiles, because isUpdateRequired and
                // downLoadJarFile read the host and port arrays it fills.
                initialize ();
                downLoadFiles ();
            }
            catch (Throwable exc)
            {
                logger_.logstderr (exc);
            }
        }
    }

    /**
     * Populates the destination dir. The first preference is set to the
     * java-parameter 'jarfile.destination.dir', the second preference is
     * set as the 'am.home' directory plus /tmp.
     *
     */
    private
    void populateDestinationDir()
    {
        // An explicit destination is used as given: it is neither created nor checked to exist.
        destDir_ = System.getProperty ("jarfile.destination.dir");
        if (destDir_ == null)
        {
            String cynHome = System.getProperty ("am.home");
            if (cynHome == null)
            {
                logger_.logstderr ("ERROR: am.home is not set, please set jarfile.destination.dir or welnomex.home");
                // Returning here leaves destDir_ null, which makes the constructor stop before any
                // URL is built.
                return;
            }

            try
            {
                File file = new File (cynHome + "/tmp");
                if ( !file.exists ())
                {
                    // mkdir creates only the last path level, and destDir_ is set below whether or
                    // not it succeeded; for example am.home=/opt/am gives /opt/am/tmp.
                    boolean dir = file.mkdir ();
                    logger_.logstdout ("Directory creation successfull? " + dir +
                        " dir name: " + file.getCanonicalPath ());
                }

                destDir_ = cynHome + "/tmp";
            }
            catch (Throwable thr)
            {
                logger_.logstderr (thr);
            }
        }
    }

    /**
     * Populates the url-list based on the jar-file list.
     */
    private
    void populateURLs()
    {
        try
        {
            // The property overrides the default list and is written back into the static field,
            // so later steps and later calls use the same list.
            jarFileList_ = System.getProperty ("welnomex.downloadfile.list",
                                               jarFileList_);
            StringTokenizer tok = new StringTokenizer (jarFileList_, ":");
            ArrayList list = new ArrayList ();

            while (tok.hasMoreTokens ())
            {
                String file = tok.nextToken ().trim ();
                // Tokens that contain no ".jar" are dropped without a log entry; the default list
                // yields three URLs.
                if (file.indexOf (".jar") != -1)
                {
                    if (File.separator.equals ("\\"))
                    {
                        // Windows based system, ie. \ is the file seperator
                        list.add (new URL ("file:/" + destDir_ + File.separator + file));
                    }
                    else
                    {
                        // Unix based system, ie. / is the file seperator
                        list.add (new URL ("file://" + destDir_ + File.separator + file));
                    }
                }
            }

            urlList_ = new URL[list.size ()];
            list.toArray (urlList_);
        }
        catch (Throwable exc)
        {
            // Any failure throws away the partly built list, so no URL is offered at all.
            urlList_ = new URL[0];
            logger_.logstderr (exc);
        }
    }

    /**
     * Gets the kernel.codebase property and extracts the IPs 
     * and ports of each kernel. This will be used to connect 
     * to each Kernel and get the jar files and store them
     * locally.
     */
    private
    void initialize()
    {
        try
        {
            // Entries are separated by spaces; a token that does not start with "http" in any case
            // throws, and the catch below then leaves the IP and port arrays at their earlier
            // empty values, because they are only replaced after this loop.
            StringTokenizer st = new StringTokenizer (codeBase_, " ");
            String[] result = new String[st.countTokens ()];

            for (int i = 0; i < result.length; i++)
            {
                String str = st.nextToken ();

                if ( !str.toLowerCase ().startsWith ("http"))
                {
                    throw new MalformedURLException ("Invalid protocol for HTTPClassLoader - " + str);
                }

                result[i] = str;
            }

            codeBaseIPs_ = new String[result.length];
            codeBasePorts_ = new int[result.length];

            for (int i = 0; i < result.length; i++)
            {
                int ind;
                // null and -1 mark an entry whose host or port could not be parsed.
                codeBaseIPs_[i] = null;
                codeBasePorts_[i] = -1;

                String url = result[i];
                try
                {
                    ind = url.indexOf ("http://");
                    if (ind != -1)
                    {
                        int colInd = url.indexOf (":", ind + 7);
                        if (colInd != -1)
                        {
                            codeBaseIPs_[i] = url.substring (ind + 7, colInd);

                            // With no slash after the port, indexOf returns -1 and substring
                            // throws; the catch below logs it, leaving the host set but the port
                            // at -1.
                            int slsInd = url.indexOf ("/", colInd);
                            String str = url.substring (colInd + 1, slsInd);
                            codeBasePorts_[i] = Integer.parseInt (str);
                        }
                    }

                    // Badly parsed entries are only logged; they stay in the arrays at their
                    // index.
                    if (codeBaseIPs_[i] == null ||
                        codeBasePorts_[i] == -1)
                    {
                        logger_.logstderr ("kernel.codebase is not properly populated: " +
                                           codeBase_);
                    }
                }
                catch (Throwable exc)
                {
                    logger_.logstderr (exc);
                }
            }

            // lets do the printing
            logger_.logstdout ("Kernel CodeBase download details: ");
            for (int i = 0; i < codeBaseIPs_.length; i++)
            {
                logger_.logstdout ("Kernel " + i + " - " +
                                   codeBaseIPs_[i] +
                                   " : " + codeBasePorts_[i]);
            }
        }
        catch (Throwable thr)
        {
            logger_.logstderr (thr);
        }
    }

    /**
     * Downloads different jar files using the information
     * in welnomex.downloadfile.list system-parameter.
     */
    private
    void downLoadFiles()
    {
        // check if the download is required?
        boolean doDownload = isUpdateRequired ();

        // Nothing is fetched when isUpdateRequired finds every listed file present with the same
        // size as the first host's copy.
        if ( !doDownload)
        {
            // no need to donload
            logger_.logstdout ("## Jar-files are up to date. No need to download.");
            return;
        }

        try
        {
            jarFileList_ = System.getProperty ("welnomex.downloadfile.list",
                                               jarFileList_);
            StringTokenizer tok = new StringTokenizer (jarFileList_, ":");

            while (tok.hasMoreTokens ())
            {
                String file = tok.nextToken ().trim ();
                // Unlike populateURLs, which skips such tokens silently, a token without ".jar" is
                // logged here and the loop goes on.
                if (file.indexOf (".jar") == -1)
                {
                    logger_.logstderr ("Invalid filename in property welnomex.downloadfile.list, " + file);
                }
                else
                {
                    boolean flag = downLoadJarFile (file);

                    // The first jar that cannot be fetched ends the loop: later jars are not
                    // tried, and jars already replaced stay replaced.
                    if ( !flag)
                    {
                        logger_.logstderr ("Could not download jar files, filename: " + file);
                        return;
                    }
                }
            }
        }
        catch (Throwable thr)
        {
            logger_.logstderr ("## Downloading of jar files failed, you may not be able to talk to Kernel or PS");
            logger_.logstderr (thr);
            return;
        }

        logger_.logstdout ("Downloading all jars successful");
    }


    /**
     * Returns true as soon as a listed file is missing from destDir_ or its size differs from the
     * size reported by the first codebase host, and false for an empty list. For example, a local
     * 2048 bytes against a remote Content-Length of 2050 means an update. A remote length of -1 or
     * an error value of 0 also differs from any non-empty local file, so it forces a download.
     */
    public
    boolean isUpdateRequired()
    {
        boolean result = false;
        try
        {
            jarFileList_ = System.getProperty ("welnomex.downloadfile.list",
                                               jarFileList_);
            StringTokenizer tok = new StringTokenizer (jarFileList_, ":");

            while (tok.hasMoreTokens ())
            {
                String file = tok.nextToken ().trim ();
                String localFile = destDir_ + File.separator + file;
                File f = new File (localFile);
                if ( !f.exists ())
                {
                    result = true;
                    break;
                }

                // Only the first host is compared; with no parsed hosts this indexing throws, and
                // the catch below returns true.
                String remoteFile = "http://" + codeBaseIPs_[0] +
                    ":" + codeBasePorts_[0] + "/" + file;

                long remoteSize = getUrlSize (remoteFile);
                long localSize = getUrlSize (localFile);

                if (remoteSize != localSize)
                {
                    // different, need to download
                    result = true;
                    break;
                }
            }
        }
        catch (Throwable thr)
        {
            logger_.logstderr ("## Error determining file size. Updating files.");
            logger_.logstderr (thr);
            // now set the result to true
            result = true;
        }

        return result;
    }

    /**
     * Gives the size of an http: path from its Content-Length header, and of any other path from
     * File.length, which is 0 for a missing file; any exception is logged and yields 0.
     */
    public
    long getUrlSize(String path)
    {
        long size = 0;
        try
        {
            // e.g. http://java.sun.com
            // get the url header info
            if (path.startsWith ("http:"))
            {
                // The cast holds because the prefix check above lets only lowercase "http:" paths
                // reach here.
                HttpURLConnection conn = (HttpURLConnection)
                    new URL (path).openConnection ();

                // getContentLength connects and reads the response headers; the body is never read
                // before disconnecting, and -1 comes back when the header is absent.
                size = conn.getContentLength ();
                conn.disconnect ();
            }
            else
            {
                String localPath = path;
                // A "file:/x" path becomes "/x" by dropping everything up to the first colon; the
                // plain paths passed by isUpdateRequired skip this step.
                if (path.startsWith ("file:"))
                {
                    // get the pathname, start from after first ':'
                    localPath = path.substring (path.indexOf (':') + 1);
                }
                size = (new File (localPath)).length ();
            }
        }
        catch (Exception e)
        {
            logger_.logstderr (e);
        }

        return size;
    }

    /**
     * Downloads the jar file to the specified destination
     * location. By default the files are downloaded to 
     * the 'am.home' directory plus /tmp, but this can be overrided
     * by setting a java system parameter 'jarfile.destination.dir'
     *
     * @return boolean, flag to indicate whether or not the jar file was downloaded or not
     */
    private
    boolean downLoadJarFile(String filename)
    {
        // Tries the hosts in codebase order and returns true on the first complete copy; if a host
        // throws, the error is logged and the next host is tried. A failed rename, however,
        // returns false at once without trying other hosts.
        try
        {
            // keep on trying for all the configured kernels
            for (int i = 0; i < codeBaseIPs_.length; i++)
            {
                InputStream inp = null;

                try
                {
                    // build the url to download a file
                    String urlStr = "http://" + codeBaseIPs_[i] + ":" +
                        codeBasePorts_[i] + "/" +
                        filename;

                    URL url = new URL (urlStr);
                    // The stream is opened before any file is created, so an unreachable host
                    // leaves no temporary file behind.
                    inp = url.openStream ();

                    // file download, process now
                    long currTime = System.currentTimeMillis ();

                    File actFile = new
                        File (destDir_ + "/" + filename);

                    // Writing to a name with the current milliseconds appended, such as
                    // kernel.core.jar.<millis>, means the real jar is only replaced once a whole
                    // copy exists.
                    String tmpFileName = destDir_ + "/" +
                        filename + "." + currTime;

                    File file = new File (tmpFileName);

                    // A file with this exact name exists only if it was left from an attempt
                    // started in the same millisecond.
                    if (file.exists ())
                    {
                        boolean success = file.delete ();
                        logger_.logstdout ("Removing tmp file as its old: " +
                                           tmpFileName + " Status: " + success);
                    }

                    FileOutputStream fos = null;

                    try
                    {
                        fos = new FileOutputStream (file);

                        byte[] buff = new byte[1024];
                        int len = 0;
                        // Copies in 1024-byte blocks until read returns -1 at end of stream.
                        while (true)
                        {
                            len = inp.read (buff);
                            if (len < 0)
                            {
                                break;
                            }
                            fos.write (buff, 0, len);
                        }

                        fos.flush ();
                    }
                    finally
                    {
                        // Errors while closing are ignored so they cannot hide the result of the
                        // copy.
                        if (fos != null)
                        {
                            try
                            {
                                fos.close ();
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                    }


                    // Now if the file exists, lets copy it to actual file
                    if (file.exists ())
                    {
                        // The old jar is deleted before the rename because File.renameTo can fail
                        // when the target already exists on some platforms.
                        if (actFile.exists ())
                        {
                            boolean succ = actFile.delete ();
                            logger_.logstdout ("Replace old file by new one, filename: " +
                                               filename + " file deletion successful: " + succ);
                        }
                        // rename the file
                        if ( !file.renameTo (actFile))
                        {
                            // On failure the temporary file stays in destDir_ under its
                            // timestamped name.
                            return false;
                        }
                    }

                    return true;
                }
                catch (Throwable exc)
                {
                    logger_.logstderr (exc);
                }
                finally
                {
                    // The input stream is closed for every host attempt, including the one that
                    // returns true.
                    if (inp != null)
                    {
                        try
                        {
                            inp.close ();
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            }
        }
        catch (Throwable thr)
        {
            logger_.logstderr ("## Downloading of jar file failed: " +
                               filename);
            logger_.logstderr (thr);
        }

        return false;
    }

    /**
     * Downloads the jar file from the first kernel as a jar
     * and saves it under /tmp.
     */
    private
    void downLoadJarFileAsJar(String filename)
    {
        try
        {
            // only the first kernel is used
            for (int i = 0; i < 1; i++)
            {
                InputStream inp = null;
                try
                {
                    // build the url to download a file
                    String urlStr = "jar:http://" + codeBaseIPs_[i] + ":" +
                        codeBasePorts_[i] + "/" +
                        filename + "!/";

                    URL url = new URL (urlStr);

                    JarURLConnection jarConn =
                        (JarURLConnection)url.openConnection ();

                    String fullFileName = "/tmp/" + filename;
                    File file = new File (fullFileName);

                    if (file.exists ())
                    {
                        // A local file with the same length as the reported content length counts
                        // as current, and the method returns without saving.
                        if (file.length () != jarConn.getContentLength ())
                        {
                            boolean success = file.delete ();
                            logger_.logstdout ("Removing file as its old: " +
                                               fullFileName + " Status: " + success);
                        }
                        else
                        {
                            // file with same size exists, return without saving the jar
                            logger_.logstdout ("File with same size already downloaded: " + fullFileName);
                            return;
                        }
                    }

                    // getJarFile gives access to the remote archive as a JarFile, whose entries
                    // saveJarFile then copies.
                    JarFile jarFile = jarConn.getJarFile ();
                    saveJarFile (fullFileName, jarFile);
                }
                catch (Throwable exc)
                {
                    logger_.logstderr (exc);
                }
                finally
                {
                    if (inp != null)
                    {
                        try
                        {
                            inp.close ();
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            }
        }
        catch (Throwable thr)
        {
            logger_.logstderr ("## Downloading of jar file failed: " +
                               filename);
            logger_.logstderr (thr);
        }
    }

    /**
     * Rebuilds the archive entry by entry into a new jar at filename, copying each entry's data in
     * 1024-byte blocks; streams are closed in the finally block whether or not copying fails.
     */
    private
    void saveJarFile(String filename, JarFile jarfile)
        throws Exception
    {
        File file = new File (filename);
        FileOutputStream fos = null;
        JarOutputStream jos = null;
        InputStream jin = null;

        try
        {
            // write it in a jar file
            fos = new FileOutputStream (file);

            // iterate thru
            Enumeration iter = jarfile.entries ();
            jarfile.getManifest ();

            jos = new JarOutputStream (fos);

            byte[] buff = new byte[1024];
            int len = 0;

            while (iter.hasMoreElements ())
            {
                ZipEntry entry = (ZipEntry)iter.nextElement ();
                // The source ZipEntry is reused as is, so its name and stored attributes carry
                // over to the new entry.
                jos.putNextEntry (entry);

                jin = jarfile.getInputStream (entry);

                jos.flush ();

                while ( (len = jin.read (buff)) >= 0)
                {
                    jos.write (buff, 0, len);
                }

                // Each entry's stream is closed inside the loop; the finally block closes the last
                // one again, and any error from that is ignored.
                jin.close ();
                jos.closeEntry ();
            }

            fos.flush ();
        }
        finally
        {
            if (jin != null)
            {
                try
                {
                    jin.close ();
                }
                catch (Throwable e)
                {
                }
            }
            // Closing the JarOutputStream also closes fos beneath it, so the later fos.close is a
            // harmless repeat.
            if (jos != null)
            {
                try
                {
                    jos.close ();
                }
                catch (Throwable e)
                {
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close ();
                }
                catch (Throwable e)
                {
                }
            }
        }
    }

    // test the class
    public static void main(String[] argv)
    {
        // Sets two codebase hosts; getInstance only downloads if use.security.mgr=false and
        // use.filedownload=true were given at JVM start, because the flags were already fixed when
        // the class loaded.
        System.setProperty ("kernel.codebase",
                            "http://kernel-host.example:10222/kernel.core.jar http://kernel-host.example:10223/kernel.core.jar");
        FileDownLoader.getInstance ();
    }
}
