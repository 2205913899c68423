package com.welnomex.kernel.common;

import com.welnomex.kernel.common.log.KernelCommonLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

//The class is used to download the classes from Kernel
public class HTTPClassLoader extends URLClassLoader
{
    private static final String copyright =
        "(c) 2002 Sample Vendor Ltd.\nAll Rights Reserved\n";

    // indicates, whenever legacy classloader
    // should be used or we have to use the
    // FileDownLoader and URLClassLoader
    private static boolean useFileDownLoad_ = false;

    // instance of Kernel Common Logger
    private static KernelCommonLogger logger_ =
        KernelCommonLogger.getInstance ();

    static
    {
        try
        {
            useFileDownLoad_ =
                FileDownLoader.useFileDownLoader ();
        }
        catch (Throwable exc)
        {
            exc.printStackTrace ();
        }
    }

    /**
     * Creates a HTTP class loader with a parent class loader
     *
     * @param httpCodebase String containing one or more HTTP URLs where
     * classes are available.
     * @param parent Parent classLoader, to delegate to.
     */
    public
    HTTPClassLoader(String httpCodebase, ClassLoader parent)
        throws MalformedURLException
    {
        // initialize the super class
        super (new URL[0], parent);

        addWelnomexURLs ();

        if (FileDownLoader.downloadFiles ())
        {
            // will be added in the above method.
            return;
        }

        // Extract the URL in the usual fashion
        URL[] codebase = extractURL (httpCodebase);

        // add to the list for downloading
        for (int i = 0; i < codebase.length; i++)
        {
            addURL (codebase[i]);
        }
    }

    /**
     * Creates an HTTP Class loader for the given Codebase
     *
     * @param httpCodebase String containing one or more HTTP URLs where 
     *                     classes are available.
     */
    public
    HTTPClassLoader(String httpCodebase)
        throws MalformedURLException
    {
        // initialize the super class
        super (new URL[0]);

        addWelnomexURLs ();

        if (FileDownLoader.downloadFiles ())
        {
            // will be added in the above method.
            return;
        }

        // Extract the URL in the usual fashion
        URL[] codebase = extractURL (httpCodebase);

        // add to the list for downloading
        for (int i = 0; i < codebase.length; i++)
        {
            addURL (codebase[i]);
        }
    }

    /**
     * Add Welnomex URLs to the class loader.
     * If jar files don't exist locally they will be
     * downloaded automatically from the kernel.
     */
    private
    void addWelnomexURLs()
    {
        try
        {
            if (useFileDownLoad_)
            {
                URL[] urls = FileDownLoader.getInstance ().getUrls ();

                if (urls != null)
                {
                    for (int i = 0; i < urls.length; i++)
                    {
                        addURL (urls[i]);
                    }

                    // no need to add the kernel.codebase now
                    return;
                }
            }
        }
        catch (Throwable exc)
        {
            logger_.logstderr (exc);
        }
    }

    public
    Class getClass(String className) throws ClassNotFoundException
    {
        Class result = findLoadedClass (className);

        if (result == null)
        {
            result = findClass (className);
        }
        return result;
    }

    public Object newObject(String className) throws
    ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Class cls = getClass (className);
        return cls.newInstance ();
    }

    /**
     * Parse the space separated URL list into a usable URL
     */
    private
    URL[] extractURL(String httpCodebase)
        throws MalformedURLException
    {
        StringTokenizer st = new StringTokenizer (httpCodebase, " ");
        URL[] result = new URL[st.countTokens ()];

        for (int i = 0; i < result.length; i++)
        {
            String str = st.nextToken ();
            result[i] = new URL (str);
        }
        return result;
    }
}
