package com.ibm.tspaces.console;

import java.util.EventListener;

/**
 * Listener for GUI Control events
 */
public interface ControlPanelListener extends EventListener {

    /**
     * Called when server information is set or the server is disconnected
     */
    public void serverInfoSet(ControlPanelEvent e);


}

// End of file.
