/*
 * Joins a service to a kernel whose join-manager class is fetched at runtime over HTTP. The first
 * join call loads that class through HTTPClassLoader from the codebase named by system properties,
 * then builds one instance for the RFS address and keeps both in fields. Later join and leave
 * calls invoke that instance reflectively. Loading is retried in a loop that sleeps longer after
 * each round of failures, and another thread can cut the loop short through the static stop flag.
 * Until a join has loaded the class, leave only writes trace lines.
 */
package com.welnomex.kernel.common;

import com.welnomex.kernel.common.log.KernelCommonLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

public class JoinAgent {
    private static final String copyright = 
	"(c) 2002 Sample Vendor Ltd.\nAll Rights Reserved\n";
    public static final String MAINT = "@(#) PK35322,PK36580";
    private final String JOINMANAGER_JOIN_METHOD_NAME = "join";
    private final String JOINMANAGER_LEAVE_METHOD_NAME = "leave";
    private final String JOINMANAGER_CLASS_NAME = "com.welnomex.kernel.util.JoinManager";
    HTTPClassLoader httpClassLoader;
    /**
     * Null until initialize loads the class; the retry loop, join and leave all test it to tell
     * whether the kernel has been reached.
     */
    Class joinMgrClass;
    Object joinMgr;
    /**
     * Kept from the last initialize attempt so the first-failure log in checkIfKernelIsUp can show
     * the property values actually used.
     */
    String kernelCB = null; 
    String kernelRFS = null; 
    /**
     * Volatile so that a thread sleeping in checkIfKernelIsUp sees a stop set from another thread;
     * the sleep polls it once per minute-long chunk.
     */
    private static volatile boolean zosProbeControllerStopped = false;

    public static void setZosProbeControllerStopped(
	    boolean isStopped){
	    zosProbeControllerStopped = isStopped;
    }
	
    /**
     * Every failure, including the two missing-property checks, ends as a KernelException carrying
     * the cause's text. For a failing constructor, the exception it threw is reported rather than
     * the reflective wrapper.
     */
    private void initialize() throws KernelException {
        try {
            // We instantiate a JoinManager object for the kernel RFS address and keep it.
            // JoinManager class and all the classes it references are loaded from the
            // kernel thru our HTTPClassLoader.
            kernelCB = System.getProperty("kernel.codebase");
            kernelRFS = System.getProperty("kernel.rfs.address");
	    if(kernelCB == null){
		throw new IllegalArgumentException("System property kernel.codebase not set.");
	    }
	    if(kernelRFS == null){
		throw new IllegalArgumentException("System property kernel.rfs.address not set.");
	    }

            httpClassLoader = 
                new HTTPClassLoader(kernelCB, Thread.currentThread().getContextClassLoader());

            // Loaded from the kernel codebase, with the thread's context class loader as parent.
            joinMgrClass = 
                httpClassLoader.getClass(JOINMANAGER_CLASS_NAME);

            // We dont need the http classloader beyond this point.
            httpClassLoader = null;

            Constructor joinMgrCtr = 
                joinMgrClass.getConstructor(new Class[]{String.class});

            // The single String constructor receives the RFS address.
            joinMgr = joinMgrCtr.newInstance(new Object[]{ kernelRFS });
        } catch (InvocationTargetException ite){
            throw new KernelException(ite.getTargetException().toString());
        } catch(ClassNotFoundException cnfe){
            throw new KernelException(cnfe.toString());
        } catch(Exception e){
            throw new KernelException(e.toString());
        }
    }

    /**
     * Blocks until initialize succeeds, the stop flag is set or the thread is interrupted. It
     * never throws, so callers test joinMgrClass afterwards.
     */
    private void checkIfKernelIsUp() { 
        String ts = System.getProperty("kernel.codebase", null); 
        // A missing codebase, or one starting with this literal prefix, is never tried: the thread
        // sleeps ten minutes (600000 ms) and returns with nothing loaded.
        if (ts == null || ts.startsWith("http://@{KERNEL_HOST01}")) {
            // No usable kernel codebase configured: wait before giving up.
            try {
                Thread.sleep(600000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.lang.Throwable t1) {
            }
            return;
        }
   
        // Each retry setting below keeps its default when the property is absent or does not
        // parse. The initial and maximum sleeps are given in seconds and converted to
        // milliseconds.
        int retrySleepTime = 15000; 
        String s = System.getProperty("kernel.retry.initial", null); 
        try {
            if (s != null) { 
                retrySleepTime = Integer.parseInt(s.trim()) * 1000; 
            }
        } catch (java.lang.Throwable t1) { 
	} 

        int retryiter = 3; 
        s = System.getProperty("kernel.retry.iter", null); 
        try {
            if (s != null) { 
                retryiter = Integer.parseInt(s.trim()); 
            }
        } catch (java.lang.Throwable t1) { 
	} 

        long maxsleep = 600000; 
        s = System.getProperty("kernel.retry.maxsleep", null); 
        try {
            if (s != null) { 
                maxsleep = Long.parseLong(s.trim()) * 1000; 
            }
        } catch (java.lang.Throwable t1) { 
	} 

        double retrymultipy = 2.0; 
        s = System.getProperty("kernel.retry.multiplyFactor", null); 
        try {
            if (s != null) { 
                retrymultipy = Double.parseDouble(s.trim()); 
            } 
            // A factor below 1 would shrink the wait, so it is raised to 1, which keeps the delay
            // constant.
            if (retrymultipy < 1.0) { 
                retrymultipy = 1.0;    
            }
        } catch (java.lang.Throwable t1) { 
	} 

        int iter = 0; 
        long sleep = retrySleepTime; 

        while (joinMgrClass == null) { 
            try { 
                initialize(); 
                if (joinMgrClass != null) return; 
	    } catch(java.lang.Throwable th) { 
                // iter is zero on the first attempt and again after each growth of the delay, so
                // the diagnostics print once per round rather than on every failure.
                if (iter == 0) { 
                    KernelCommonLogger.getInstance().logstderr("Check if IP address of Kernel in property file is correct OR if kernal is up & running "); 
                    KernelCommonLogger.getInstance().logstderr("Unable to load classes from Kernel " + th); 
                    KernelCommonLogger.getInstance().logstderr("kernel props used : kernel.codebase=" + kernelCB +", kernel.rfs.address=" + kernelRFS); 
                    KernelCommonLogger.getInstance().logstderr("Please re-check the above properties and make sure that kernel is running and the kernel's machine can be reached by the above properties"); 
                }
            } 

            // After retryiter failures the delay is multiplied and capped. With the defaults (15
            // s, 3, 600 s, 2.0) the waits run 15, 15, 30, 30, 30, 60, 60, 60, 120 seconds and so
            // on, up to 600.
            if ((++iter) >= retryiter) { 
                iter = 0; 
                sleep *= retrymultipy; 
                if (sleep > maxsleep) { 
                    sleep = maxsleep; 
                }
            } 
	    try { 
		long check_interval = 60000;  // 1 minute
		int count = 1;
		boolean break_sleeping = false;

		// The wait is split into one-minute chunks so the stop flag is checked between them.
		// Integer division drops any remainder: 150000 ms becomes two 60000 ms sleeps, and a wait
		// of a minute or less is one sleep of its full length.
		if (sleep > check_interval) {
		    count = (int)(sleep / check_interval);
		}
		else {
		    check_interval = sleep;
		}
		for ( int i = 0; i < count; ++i) {
		    if (zosProbeControllerStopped == true) {
			break_sleeping = true;
			break;
		    }
                    Thread.sleep(check_interval); 
		}
		if (break_sleeping == true) {
		    return;  // return if zosProbeControllerStopped is true
		}
            } catch(InterruptedException e) { 
               KernelCommonLogger.getInstance().logstderr("Kernel join thread interrupted");
               Thread.currentThread().interrupt();
               return;
            } catch(java.lang.Throwable th) { 
            } 
        }
    }

    /**
     * Same as the three-argument join with no lease extension.
     */
    public String join (Object proxy,
                        ServiceAttribute attr) throws KernelException {
        return join(proxy, attr, null);
    }

    /**
     * May block for a long time in checkIfKernelIsUp. Returns null when the kernel was never
     * reached; otherwise returns the service ID read from attr after the remote join, whose own
     * return value is ignored.
     */
    public String join (Object proxy, 
                        ServiceAttribute attr,
                        Object leaseExt) throws KernelException {
            String joinResult = null;
            try {
                checkIfKernelIsUp(); 
                if (joinMgrClass != null) {
                    // Looked up by name on every call, with the signature (Object,
                    // ServiceAttribute, Object).
                    Method joinMethod = 
                        joinMgrClass.getMethod(JOINMANAGER_JOIN_METHOD_NAME, 
                                               new Class[] { 
                                                   Object.class, 
                                                   ServiceAttribute.class,
                                                   Object.class
                                               });

                    joinMethod.invoke(joinMgr, new Object[]{proxy, attr, leaseExt});
                    joinResult = attr.getServiceID();
                } else {
                    joinResult = null;
                }
            } catch (InvocationTargetException ite){
                throw new KernelException(ite.getTargetException().toString());
            } catch(Exception e){
                throw new KernelException(e.toString());
            }
        return joinResult;
    }
    
    /**
     * Does nothing beyond tracing when join has not loaded the join manager or serviceID is null.
     * Failures are traced to stderr and rethrown as KernelException.
     */
    public void leave(String serviceID) throws KernelException {
	Method leaveMethod = null;
	String className = getClass().getName();
	String methodName = JOINMANAGER_LEAVE_METHOD_NAME;

	KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " entered");

	try {
            if ((joinMgrClass != null) && (serviceID != null)) {
                leaveMethod = 
                    joinMgrClass.getMethod(JOINMANAGER_LEAVE_METHOD_NAME, 
                                           new Class[] { String.class });

		KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " invoking " + leaveMethod.getName());
                leaveMethod.invoke(joinMgr, new Object[]{serviceID});
		KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " successfully invoked " + leaveMethod.getName());
            }
	} 
	catch (InvocationTargetException ite){
	    // The exception raised inside the remote leave is the cause. Its text becomes the
	    // KernelException message, and a RemoteException cause also gets a full dump.
	    Throwable cause = ite.getCause();

	    KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " caught " + ite.getClass().getName());
	    KernelCommonLogger.getInstance().logstderr("[Trace] " + ite.getClass().getName() + " cause " + cause.getClass().getName());
	    KernelCommonLogger.getInstance().logstderr("[Trace] " + ite.getClass().getName() + " message " + ite.getMessage());
	    KernelCommonLogger.getInstance().logstderr("[Trace] " + cause.getClass().getName() + " message " + cause.getMessage());

	    if (cause instanceof RemoteException) {
		displayRemoteException((RemoteException)cause, joinMgrClass.getName(), leaveMethod.getName());
	    }
	
	    KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " Abnormal termination");
	    throw new KernelException(cause.toString());
        }
	catch(Exception e) {

	    KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " caught " + e.getClass().getName());
	    KernelCommonLogger.getInstance().logstderr("[Trace] " + e.getClass().getName() + " message " + e.getMessage());

	    if (e instanceof RemoteException) {
		displayRemoteException((RemoteException)e, joinMgrClass.getName(), leaveMethod.getName());
	    }
	
	    KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " Abnormal termination");
	    throw new KernelException(e.toString());
        }
    }

    /**
     * Writes the RemoteException's message and stack trace to standard error.
     */
    private void displayRemoteException(RemoteException cex, String className, String methodName) {
	   KernelCommonLogger.getInstance().logstderr("[Trace] " + "Error occured while attempting to leave kernel");
	   KernelCommonLogger.getInstance().logstderr("[Trace] " + className + "." + methodName + " Exception: " + cex.getMessage());
	   KernelCommonLogger.getInstance().logstderr("[Trace] " + "Printing stack trace:");
	   cex.printStackTrace();
        }
}
