/*
 * Starts a local TSServer on its own thread and lets it run for five seconds. It then asks the
 * server to shut down and waits up to ten seconds for the thread to end, logging whether it did.
 * Only a first argument of -D turns on debug output.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.TSServer;

public class tstLocal1 {

    static Thread _serverThread = null;

    public static void main(String argv[]) {

        Debug.setDebugOn(false);
        Debug.setAssert(true);
        int numThreads = 4;

        // Local Server variables
        TSServer server = null;

        try {
            if ((argv.length > 0) && (argv[0].equals("-D"))) {
               Debug.setDebugOn(true);
            }

            Debug.out(0,"Start local Server");
            server = new TSServer();
            _serverThread = new Thread(server, "TSServer");
            _serverThread.start();
            pause(5000);
            server.shutdown(5);
            _serverThread.join(10000);
            // The join returns quietly when it times out, so a still-live thread is the only sign
            // that shutdown failed.
            if (_serverThread.isAlive()) {
                Debug.out("Server did not shutdown");
            } else {
                Debug.out(0,"Server shutdown was sucessful");
            }

        } catch (Exception e) {
            Debug.out(e);
        }
    }   // End of main
    public static void pause(long time) {
	try {
	     Thread.sleep(time);
	} catch (InterruptedException inte) { }
    }
}
