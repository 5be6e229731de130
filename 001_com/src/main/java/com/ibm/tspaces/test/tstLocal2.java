/*
 * Runs a local TSServer twice in a row to exercise a restart. The first instance is set to
 * recovery mode 1, runs for thirty seconds and is shut down. A second, new instance is then
 * started into the same thread field, run and shut down the same way. Each shutdown is judged by
 * whether the server thread is still alive after a ten-second join.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.TSServer;

public class tstLocal2 {

    static Thread _serverThread = null;

    public static void main(String argv[]) {

        Debug.setDebugOn(false);
        Debug.setAssert(true);
        int recoveryMode = 1;

        // Local Server variables
        TSServer server = null;

        try {
            if ((argv.length > 0) && (argv[0].equals("-D"))) {
               Debug.setDebugOn(true);
            }

            Debug.out(0,"Start local Server");
            server = new TSServer();
            server.setRecoveryMode(recoveryMode);
            _serverThread = new Thread(server, "TSServer");
            _serverThread.start();
            Debug.out(0,"Pause for 30 seconds.");
            pause(30000);
            Debug.out(0,"Start shutdown.");
            server.shutdown(10);
            _serverThread.join(10000);
            if (_serverThread.isAlive()) {
                Debug.out(0,"Server did not shutdown");
            } else {
                Debug.out(0,"Server shutdown was sucessful");
            }
            // The restart goes ahead even if the first server thread did not end.
            Debug.out(0,"ReStart local Server");
            // This instance gets no setRecoveryMode call, so it runs in the server's own default
            // mode.
            server = new TSServer();
            _serverThread = new Thread(server, "TSServer");
            _serverThread.start();
            Debug.out(0,"Pause for 30 seconds.");
            pause(30000);
            Debug.out(0,"Start shutdown.");
            server.shutdown(10);
            _serverThread.join(10000);
            if (_serverThread.isAlive()) {
                Debug.out(0,"Server did not shutdown");
            } else {
                Debug.out(0,"Server shutdown was sucessful");
            }

        } catch (Exception e) {
            Debug.out(e);
        }
    }   // End of main
    /**
     * An interrupted sleep returns early without notice, so a pause may be shorter than asked.
     */
    public static void pause(long time) {
	try {
	     Thread.sleep(time);
	} catch (InterruptedException inte) { }
    }
}
