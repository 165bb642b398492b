/*
 * Starts the stand-ins of stubs/ once in this JVM, on this machine: the RMS portal on port 80 and
 * the FTP and SFTP servers on ports 21 and 22. rms.example and ftp.example reach them through the
 * hosts file given to the JVM (-Djdk.net.hosts.file).
 */
package stubs;

public final class Hosts {
    public static RmsPortal portal;
    public static FileHosts files;

    /** Starts the hosts, or puts them back in their first state when they run already. */
    public static synchronized void start() throws Exception {
        if (portal == null) {
            // the servers' threads load their classes from this JVM's class path, not a test's
            Thread thread = Thread.currentThread();
            ClassLoader testLoader = thread.getContextClassLoader();
            thread.setContextClassLoader(Hosts.class.getClassLoader());
            try {
                portal = RmsPortal.start(80);
                files = FileHosts.start();
            } finally {
                thread.setContextClassLoader(testLoader);
            }
        } else {
            portal.reset();
            files.clear();
        }
    }
}
