/*
 * Shows three graphs in a 2x2 grid and, while its thread runs, reads server status through the
 * connection settings held by the ControlPanel. Rounds do a read only after the ControlPanel has
 * fired a SERVER_INFO_SET event; a disconnect event clears the flag and stops the thread. Each
 * read opens the STATUS space afresh and sends a ReadThreadPoolInfoObject whose listener feeds the
 * pool-size and queued-task graphs. It then reads one statistics tuple for the memory graph and
 * the status line. start must be called to begin polling, and stop only clears the thread
 * reference.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * Status Monitor tab: graphs of the server's memory, thread pool size and
 * queued tasks.  While started, a background thread reads the STATUS space's
 * THREAD POOL STATUS and STATISTICS STATUS tuples every 5 seconds and feeds
 * the graphs, which sample their values on their own threads.
 */
public class StatisticsPanel extends JPanel implements Runnable {

    private static final String STATUS_TSNAME = "STATUS";
    /**
     * Milliseconds slept after each round, so rounds start 5 s plus the time of a read apart.
     */
    private static final int POLL_INTERVAL = 5000;

    private ServerMemoryMonitor _memoryMon;
    private ThreadPoolSizeMonitor _poolSizeMon;
    private QueuedTaskMonitor _queuedTaskMon;

    private ControlPanel _controlPanel;
    private TXSpacesConsole _mainPanel;
    /**
     * Set by a SERVER_INFO_SET event and cleared by a disconnect; nothing is
     * read before a connection.
     */
    private boolean _connected = false;
    private Thread _thread;

    public StatisticsPanel(ControlPanel controlPanel, TXSpacesConsole mainPanel) {
        _controlPanel = controlPanel;
        _mainPanel = mainPanel;
        // Each graph is given 340x170; the 2x2 grid leaves its fourth cell empty.
        Dimension size = new Dimension(340, 170);
        _memoryMon = new ServerMemoryMonitor(size, "Server Memory");
        _poolSizeMon = new ThreadPoolSizeMonitor(size, "Thread Pool Size");
        _queuedTaskMon = new QueuedTaskMonitor(size, "Queued Tasks");
        setLayout(new GridLayout(2, 2));
        add(_memoryMon);
        add(_poolSizeMon);
        add(_queuedTaskMon);

        // Any event other than SERVER_INFO_SET ends polling. A later SERVER_INFO_SET only sets the
        // flag, so polling resumes only if start is called again.
        controlPanel.addControlPanelListener(new ControlPanelListener() {
                public void serverInfoSet(ControlPanelEvent e) {
                    _connected = (e.getID() == ControlPanelEvent.SERVER_INFO_SET);
                    if (!_connected) {
                        stop();
                    }
                }
            } );
    }

    public void start() {
        // A second start makes the earlier thread see a different _thread and exit after its
        // sleep, so only the newest thread keeps polling.
        _thread = new Thread(this, "StatisticsPanel");
        _thread.start();
    }

    /**
     * The polling thread ends after its current sleep.
     */
    public void stop() {
        _thread = null;
    }

    public void run() {
        // The loop runs while this thread is still the one held in _thread; stop or a newer start
        // replaces it.
        Thread me = Thread.currentThread();
        while (_thread == me) {
            if (_connected) {
                poll();
            } else {
                // Without a connection a round only updates the status text and sleeps.
                _mainPanel.setPanelStatus(this, "Status Monitor: not connected.");
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once, whatever _thread holds.
                return;
            }
        }
    }

    /**
     * One read of the status tuples; the thread pool one through a
     * ReadThreadPoolInfoObject.
     */
    private void poll() {
        try {
            // A new TupleSpace is opened every round from the ControlPanel's current settings, so
            // connecting to another server takes effect on the next round.
            TupleSpace ts = new TupleSpace(STATUS_TSNAME,
                                           _controlPanel.getServerName(),
                                           _controlPanel.getServerPort(),
                                           null, null,
                                           _controlPanel.getUser(),
                                           _controlPanel.getPassword());
            final ReadThreadPoolInfoObject info = new ReadThreadPoolInfoObject();
            // Each response sets both pool graphs; the queued-task graph gets the same number as
            // its maximum and its current value.
            info.addRequestResponseListener(new RequestResponseListener() {
                    public void response(RequestResponseEvent e) {
                        ReadThreadPoolInfoObject.Response[] res =
                            (ReadThreadPoolInfoObject.Response[]) info.getResponseObjects();
                        for (int x = 0; x < res.length; x++) {
                            _poolSizeMon.setCurrentMaxValue(res[x].maximumPoolSize);
                            _poolSizeMon.setCurrentValue(res[x].poolSize);
                            _queuedTaskMon.setCurrentMaxValue(res[x].queuedTasks);
                            _queuedTaskMon.setCurrentValue(res[x].queuedTasks);
                        }
                    }
                    public void error(RequestResponseEvent e) {
                        _mainPanel.setPanelStatus(StatisticsPanel.this,
                                                  "Status Monitor: no thread pool status.");
                    }
                } );
            info.send(ts);

            // STATISTICS STATUS: name, interval, allocated bytes, used bytes, transactions/s
            SuperTuple stats = ts.read(new Tuple(new Field("TYPE", "STATISTICS STATUS"),
                                                 new Field(Integer.class),
                                                 new Field(Long.class),
                                                 new Field(Long.class),
                                                 new Field(Float.class)));
            // A null read leaves the memory graph and the status line as they were.
            if (stats != null) {
                // Allocated bytes become the graph's maximum and used bytes its value; the
                // transactions-per-second field is only shown as text.
                _memoryMon.setCurrentMaxValue(((Long) stats.getField(2).getValue()).longValue());
                _memoryMon.setCurrentValue(((Long) stats.getField(3).getValue()).longValue());
                _mainPanel.setPanelStatus(this, "Status Monitor: OK. Transactions per second: "
                                          + stats.getField(4).getValue());
            }
        } catch (TupleSpaceException tse) {
            // A failure to open or read keeps the graphs at their last values; the next round
            // tries again.
            Debug.out(tse);
            _mainPanel.setPanelStatus(this, "Status Monitor: Server communication error.");
        }
    }
}
