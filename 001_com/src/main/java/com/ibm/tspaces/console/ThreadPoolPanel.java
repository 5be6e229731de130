/*
 * Shows a server's thread pool statistics, fetched by request objects sent to a statistics tuple
 * space. Clicking Update sends one request for queued tasks and one for running tasks on a new
 * thread; their listeners append the replies to two text areas and remove the requests from
 * _requests. Separately, start() runs a loop that every 60 seconds sends a thread pool info
 * request, tracked in _frequentRequests, whose listener fills the eleven monitors and reports
 * status to the main window. Server settings come from the control panel at construction and are
 * refreshed by its events; an event with ID 1 stops the loop.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ThreadPoolPanel extends JPanel implements Runnable {
    private JButton _update;
    private JButton _clear;

    private JLabel _queuedTasksLabel;
    private JScrollPane _queuedTasksScrollPane;
    private JTextArea _queuedTasksTextArea;

    private JLabel _runningTasksLabel;
    private JScrollPane _runningTasksScrollPane;
    private JTextArea _runningTasksTextArea;

    /**
     * Value displays filled in by ThreadPoolRequestResponseListener from each periodic info reply.
     */
    private MonitorText _poolSizeMon;
    private MonitorText _idleThreadCountMon;
    private MonitorText _maximumPoolSizeMon;
    private MonitorText _minimumPoolSizeMon;
    private MonitorText _processedTasksMon;
    private MonitorText _queuedTasksMon;
    private MonitorText _idleThreadLifeMon;
    private MonitorText _watchDogIntervalMon;
    private MonitorText _exceptionsMon;
    private MonitorText _interruptsMon;
    private MonitorText _deathsMon;

    /**
     * The most recently created request of each kind; each click or poll replaces the reference,
     * while listeners keep their own.
     */
    private ReadQueuedTasksObject _readQueuedTasksObject;
    private ReadRunningTasksObject _readRunningTasksObject;
    private ReadThreadPoolInfoObject _readThreadPoolInfoObject;


    private String _serverName;
    private int _serverPort;
    /**
     * Name of the tuple space that send connects to; set only here, because control panel events
     * do not change it.
     */
    private String _statisticsTS;
    private int _connectionRetry;
    private int _connectionWaitTime;
    private String _user;
    private String _password;
    private ControlPanel _controlPanel;
    private TXSpacesConsole _mainPanel;

    /**
     * Outstanding requests: button-driven ones in _requests and polled info requests in
     * _frequentRequests. Each listener removes its own request on either response or error, and
     * run treats a non-empty _frequentRequests as "reply still pending".
     */
    private Vector _requests,_frequentRequests;
    /**
     * The thread allowed to keep polling; run loops only while this equals the current thread, so
     * replacing or clearing it makes an older loop end.
     */
    private Thread _thread;
    private GridBagLayout _gbLayout;

    public ThreadPoolPanel(String server, int port, String statisticsTS,
                           int connectionRetry, int connectionWaitTime,
                           String user, String password,
                           ControlPanel controlPanel, TXSpacesConsole mainPanel) {
      // Any NullPointerException while setting up fields and listeners ends the whole process with
      // status 1.
      try {
        _serverName = server;
        _serverPort = port;
        _statisticsTS = statisticsTS;
        _connectionRetry = connectionRetry;
        _connectionWaitTime = connectionWaitTime;
        _user = user;
        _password = password;
        _controlPanel = controlPanel;
        _mainPanel = mainPanel;

        _update = new JButton("Update Task and Thread Information");
        _clear = new JButton("Clear");

        _queuedTasksLabel = new JLabel("Queued Tasks:");
        _queuedTasksScrollPane = new JScrollPane();
        _queuedTasksTextArea = new JTextArea(10, 50);
        _queuedTasksScrollPane.setViewportView(_queuedTasksTextArea);

        _runningTasksLabel = new JLabel("Running Threads:");
        _runningTasksScrollPane = new JScrollPane();
        _runningTasksTextArea = new JTextArea(10, 50);
        _runningTasksScrollPane.setViewportView(_runningTasksTextArea);


        _poolSizeMon = new MonitorText("Pool Size:", null,Color.black);
        _idleThreadCountMon = new MonitorText("Idle Threads:", null,Color.black);
        _maximumPoolSizeMon = new MonitorText("Maximum Pool:", null,Color.black);
        _minimumPoolSizeMon = new MonitorText("Minimum Pool:", null,Color.black);
        _processedTasksMon = new MonitorText("Processed Tasks:", null,Color.black);
        _queuedTasksMon = new MonitorText("Queued Tasks:", null,Color.black);
        _idleThreadLifeMon = new MonitorText("Idle Life:", null,Color.black);
        _exceptionsMon = new MonitorText("Exceptions:", null,Color.black);
        _interruptsMon = new MonitorText("Interrupts:", null,Color.black);
        _deathsMon = new MonitorText("Deaths:", null,Color.black);
        _watchDogIntervalMon = new MonitorText("Watch Dog Interval:", null,Color.black);


        // Clearing only empties the text areas; monitor values stay until the next info reply.
        _clear.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _queuedTasksTextArea.setText("");
                    _runningTasksTextArea.setText("");
                }
            } );

        // Each click adds fresh queued and running task requests to _requests and replaces the
        // field references. An earlier request still in the list stays there.
        _update.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _readQueuedTasksObject =
                        new ReadQueuedTasksObject();
                    _readQueuedTasksObject.addRequestResponseListener(new
                        QueuedTasksRequestResponseListener(_readQueuedTasksObject));
                    _requests.addElement(_readQueuedTasksObject);
                    _readRunningTasksObject =
                        new ReadRunningTasksObject();
                    _readRunningTasksObject.addRequestResponseListener(new
                        RunningTasksRequestResponseListener(_readRunningTasksObject));
                    _requests.addElement(_readRunningTasksObject);
                    // Sent on a thread of their own, so the window stays live while the server
                    // answers.
                    final RequestResponseObject[] sent =
                        { _readQueuedTasksObject, _readRunningTasksObject };
                    // The array was filled before this thread starts, so a later click that
                    // replaces the two fields does not change what this thread sends.
                    new Thread(new Runnable() {
                            public void run() {
                                send(sent);
                            }
                        }).start();
                }
            } );
      } catch (NullPointerException npe) {
        System.out.println(npe.toString());
        System.out.println(npe.getMessage());
        System.exit(1);
      }


      // Four-column grid with all weights zero: components keep their preferred sizes, and
      // GridBagLayout centres the grid in any extra space. Row 1 is left empty.
      _gbLayout = new GridBagLayout();
      setLayout(_gbLayout);

      // Spans columns 0 to 2, with a 5-pixel gap below.
      _gbLayout.setConstraints(_update,
                               createGBConstraintsObject(0, 0, 3, 1,
                                                   0, 0, 5, 0));
      add(_update);

      // Sits alone in column 3, pushed to the cell's top-right corner, with the same 5-pixel gap
      // below.
      _gbLayout.setConstraints(_clear,
                               createGBConstraintsObject(3, 0, 1, 1,
                                                   0, GridBagConstraints.NORTHEAST, 0, 0, 0, 0, 5, 0));
      add(_clear);


      // Rows 2 to 5 hold the label and scroll pane pairs, each spanning all four columns.
      _gbLayout.setConstraints(_queuedTasksLabel,
                         createGBConstraintsObject(0, 2, 4, 1));
      add(_queuedTasksLabel);

      _gbLayout.setConstraints(_queuedTasksScrollPane,
                         createGBConstraintsObject(0, 3, 4, 1,
                                                   0, 0, 5, 0));
      add(_queuedTasksScrollPane);

      _gbLayout.setConstraints(_runningTasksLabel,
                               createGBConstraintsObject(0, 4, 4, 1));
      add(_runningTasksLabel);

      _gbLayout.setConstraints(_runningTasksScrollPane,
                               createGBConstraintsObject(0, 5, 4, 1,
                                                   0, 0, 5, 0));
      add(_runningTasksScrollPane);

      // Rows 6 to 8 hold the monitors, four per row, in a different order from the field
      // declarations.
      _gbLayout.setConstraints(_poolSizeMon,
                         createGBConstraintsObject(0, 6, 1, 1,
                                                   0, 0, 0, 0));
      add(_poolSizeMon);

      _gbLayout.setConstraints(_idleThreadCountMon,
                         createGBConstraintsObject(1, 6, 1, 1,
                                                   0, 0, 0, 0));
      add(_idleThreadCountMon);

      _gbLayout.setConstraints(_minimumPoolSizeMon,
                         createGBConstraintsObject(2, 6, 1, 1,
                                                   0, 0, 0, 0));
      add(_minimumPoolSizeMon);

      _gbLayout.setConstraints(_maximumPoolSizeMon,
                         createGBConstraintsObject(3, 6, 1, 1,
                                                   0, 0, 0, 0));
      add(_maximumPoolSizeMon);

      _gbLayout.setConstraints(_processedTasksMon,
                         createGBConstraintsObject(0, 7, 1, 1,
                                                   0, 0, 0, 0));
      add(_processedTasksMon);

      _gbLayout.setConstraints(_queuedTasksMon,
                         createGBConstraintsObject(1, 7, 1, 1,
                                                   0, 0, 0, 0));
      add(_queuedTasksMon);

      _gbLayout.setConstraints(_idleThreadLifeMon,
                         createGBConstraintsObject(2, 7, 1, 1,
                                                   0, 0, 0, 0));
      add(_idleThreadLifeMon);

      _gbLayout.setConstraints(_watchDogIntervalMon,
                         createGBConstraintsObject(3, 7, 1, 1,
                                                   0, 0, 0, 0));
      add(_watchDogIntervalMon);

      _gbLayout.setConstraints(_exceptionsMon,
                         createGBConstraintsObject(0, 8, 1, 1,
                                                   0, 0, 0, 0));
      add(_exceptionsMon);

      _gbLayout.setConstraints(_interruptsMon,
                         createGBConstraintsObject(1, 8, 1, 1,
                                                   0, 0, 0, 0));
      add(_interruptsMon);

      // The last row holds only three monitors, so column 3 of row 8 stays empty.
      _gbLayout.setConstraints(_deathsMon,
                         createGBConstraintsObject(2, 8, 1, 1,
                                                   0, 0, 0, 0));
      add(_deathsMon);

      // ID 1 stops polling; any other ID copies the new connection settings, and the next send
      // uses them.
      controlPanel.addControlPanelListener(new ControlPanelListener() {
              public void serverInfoSet(ControlPanelEvent e) {
                  if (e.getID() == 1) {
                      stop();
                  }
                  else {
                      _serverName = e.getServerName();
                      _serverPort = e.getServerPort();
                      _connectionRetry = e.getConnectionRetry();
                      _connectionWaitTime = e.getConnectionWaitTime();
                      _user = e.getUser();
                      _password = e.getPassword();
                  }
              }
          } );
      // Created after the listeners are registered; this works because the listeners only run
      // after construction has finished.
      _requests = new Vector();
      _frequentRequests = new Vector();

    }


    /**
     * Each call creates a new thread and makes it the owner. A thread still sleeping from an
     * earlier start sees it is no longer _thread and ends after its sleep.
     */
    public void start() {
        System.out.println("????? ThreadPoolPanel start");
        _thread = new Thread(this);
        _thread.start();
    }

    /**
     * Clears the owner so the loop ends. A loop already asleep does not wake; the following wait
     * can last up to 60 seconds.
     */
    public synchronized void stop() {
        System.out.println("????? ThreadPoolPanel stop");
        _thread = null;
        notify();
    }

    /**
     * The first request goes out only after the first 60-second sleep, not when the tab opens.
     * _thread is checked only at the top of the loop, so a pass that was asleep during stop()
     * still finishes and may send one more request.
     */
    public void run() {
        Thread me = Thread.currentThread();
        // Counts every pass that found a request still pending since the last reset, not only
        // consecutive ones, because replies do not reset it.
        int pendingQuery = 0;
        while (_thread == me) {
            try {
                Thread.sleep(60000); //each 60 seconds
            } catch (InterruptedException e) {
                _thread = null;
                return;
            }

            // give up on requests that have stayed unanswered too long
            if (pendingQuery > 20) {
                // Once 21 passes have found a request pending, the next pass discards the stale
                // request and sends a fresh one. With one pass per minute, a request that never
                // gets an answer is replaced on about the 22nd minute.
                pendingQuery = 0;
                _frequentRequests.removeAllElements();
            }
            // Only one info request is kept outstanding at a time; a new one is sent only after
            // the listener has removed the previous one.
            if (_frequentRequests.size() == 0) {
                _readThreadPoolInfoObject =
                    new ReadThreadPoolInfoObject();
                _frequentRequests.addElement(_readThreadPoolInfoObject);
                _readThreadPoolInfoObject.addRequestResponseListener(new
                    ThreadPoolRequestResponseListener(_readThreadPoolInfoObject));
                // Sent on the polling thread itself, so this pass waits for the whole send before
                // sleeping again.
                send(new RequestResponseObject[] { _readThreadPoolInfoObject });
            }
            else {
                // A reply is still pending, so nothing is sent on this pass.
                ++pendingQuery;
            }
        }
    }


    /**
     * Sends the requests to the statistics space. If the server cannot be reached, each request
     * gets an error event, so that its listener drops it from its list.
     */
    private void send(RequestResponseObject[] requests) {
        TupleSpace ts = null;
        try {
            // Opens a new connection on each call, using whatever server settings the fields hold
            // at that moment.
            ts = new TupleSpace(_statisticsTS, _serverName, _serverPort,
                                null, null, _user, _password);
        } catch (TupleSpaceException tse) {
            Debug.out(tse);
        }
        // Requests are handled one by one in array order; a connection failure turns every request
        // into an error event rather than skipping the loop.
        for (int i = 0; i < requests.length; i++) {
            if (ts != null) {
                requests[i].send(ts);
            } else {
                requests[i].fireEvent(new RequestResponseEvent(requests[i],
                                                               RequestResponseEvent.ERROR));
            }
        }
    }

    /**
     * Handles replies to a queued tasks request. Each instance is bound to one request object and
     * removes exactly that one from _requests.
     */
    private class QueuedTasksRequestResponseListener implements
        RequestResponseListener {
        private ReadQueuedTasksObject _so;

        public QueuedTasksRequestResponseListener(ReadQueuedTasksObject readQueuedTasksObject) {
            _so = readQueuedTasksObject;
        }

        public void response(RequestResponseEvent e) {
            ReadQueuedTasksObject.Response[] res;

            res = (ReadQueuedTasksObject.Response[])_so.getResponseObjects();

            // Every Response adds a separator line followed by one line per task. For example, two
            // responses holding 3 and 1 tasks append 2 separators and 4 task lines. Text is
            // appended, not replaced, so repeated updates pile up until Clear is pressed.
            if (res != null) {
                for (int x=0; x<res.length; x++) {
                    String[] queuedTasks =
                        new String[res[x].queuedTasks.length];

                    _queuedTasksTextArea.append("***************************************************************\n");
                    for (int y=0 ; y < res[x].queuedTasks.length; y++) {
                        queuedTasks[y] = res[x].queuedTasks[y];
                        _queuedTasksTextArea.append(queuedTasks[y]+"\n");
                    }
                }
            }
            else {
                System.out.println(getClass().getName()+".response(): Response is null");
            }
            // Removed whether the reply held data or was null.
            _requests.removeElement(_so);
        }
        /**
         * Errors, including the ones send fires when the connection fails, only remove the
         * request; nothing is shown to the user.
         */
        public void error(RequestResponseEvent e) {
            _requests.removeElement(_so);
        }
    }

    /**
     * Same handling as the queued tasks listener, but it writes to the running tasks area.
     */
    public class RunningTasksRequestResponseListener implements
        RequestResponseListener {
        private ReadRunningTasksObject _so;

        public RunningTasksRequestResponseListener(ReadRunningTasksObject readRunningTasksObject) {
            _so = readRunningTasksObject;
        }

        public void response(RequestResponseEvent e) {
            ReadRunningTasksObject.Response[] res;

            res = (ReadRunningTasksObject.Response[])_so.getResponseObjects();

            if (res != null) {
                for (int x=0; x<res.length; x++) {
                    String[] runningTasks =
                        new String[res[x].runningTasks.length];

                    // Each Response starts with its own separator line, followed by its entries,
                    // one per line, below earlier output.
                    _runningTasksTextArea.append("***************************************************************\n");
                    for (int y=0 ; y < res[x].runningTasks.length; y++) {
                        runningTasks[y] = res[x].runningTasks[y];
                        _runningTasksTextArea.append(runningTasks[y]+"\n");
                    }
                }
            }
            else {
                System.out.println(getClass().getName()+".response(): Response is null");
            }
            // Removed whether the reply held data or was null.
            _requests.removeElement(_so);
        }
        public void error(RequestResponseEvent e) {
            _requests.removeElement(_so);
        }
    }

    /**
     * Handles replies to the periodic info request. Removing its request from _frequentRequests is
     * what lets the polling loop send the next one.
     */
    public class ThreadPoolRequestResponseListener
                                      implements RequestResponseListener {
        private ReadThreadPoolInfoObject _so;

        public ThreadPoolRequestResponseListener(ReadThreadPoolInfoObject readThreadPoolInfoObject) {
            _so = readThreadPoolInfoObject;
        }

        public void response(RequestResponseEvent e) {
          ReadThreadPoolInfoObject.Response[] res;

          res = (ReadThreadPoolInfoObject.Response[])_so.getResponseObjects();

          if (res != null) {
            for (int x=0; x<res.length; x++) {
                // Each Response overwrites all eleven monitors, so when a reply holds several,
                // only the last one's values stay visible.
                _poolSizeMon.setMontitoredText(String.valueOf(res[x].poolSize));
                _idleThreadCountMon.setMontitoredText(String.valueOf(res[x].idleThreadCount));
                _maximumPoolSizeMon.setMontitoredText(String.valueOf(res[x].maximumPoolSize));
                _minimumPoolSizeMon.setMontitoredText(String.valueOf(res[x].minimumPoolSize));
                _processedTasksMon.setMontitoredText(String.valueOf(res[x].processedTasks));
                _queuedTasksMon.setMontitoredText(String.valueOf(res[x].queuedTasks));
                _interruptsMon.setMontitoredText(String.valueOf(res[x].interrupts));
                _exceptionsMon.setMontitoredText(String.valueOf(res[x].exceptions));
                _deathsMon.setMontitoredText(String.valueOf(res[x].deaths));
                _idleThreadLifeMon.setMontitoredText(String.valueOf(res[x].idleThreadLife));
                _watchDogIntervalMon.setMontitoredText(String.valueOf(res[x].watchDogInterval));
            }
          }
          else {
              System.out.println(getClass().getName()+".response(): Response is null");
          }
          // Removing the request lets the next poll send again. The status reads OK even when the
          // reply was null.
          _frequentRequests.removeElement(_so);
          _mainPanel.setPanelStatus(ThreadPoolPanel.this,
                                    "Thread Pool Panel: OK.");
        }

        /**
         * Clears the pending request, so the next 60-second pass retries instead of counting
         * toward the 20-pass limit.
         */
        public void error(RequestResponseEvent e) {
          _frequentRequests.removeElement(_so);
          _mainPanel.setPanelStatus(ThreadPoolPanel.this,
                                    "Thread Pool Panel: Server communication error.");
        }
    }

    /**
     * Shorthand for no fill, top-left anchor, zero weights and no insets.
     */
    private GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y,
                                                         int grid_width, int grid_height) {
        return createGBConstraintsObject(grid_x, grid_y, grid_width, grid_height,
                                         0,    			                     // fill
                                         GridBagConstraints.NORTHWEST, // anchor
                                         0, 0,				     // weight of x,y (0,0 -> neighbour components)
                                         0, 0, 0, 0);                   // insets
    }

    /**
     * Shorthand that keeps no fill, top-left anchor and zero weights, and takes the insets in top,
     * left, bottom, right order.
     */
    private GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y,
                                                         int grid_width, int grid_height,
                                                         int top, int left, int bottom, int right) {
        return createGBConstraintsObject(grid_x, grid_y, grid_width, grid_height,
                                         0,       			              // fill
                                         GridBagConstraints.NORTHWEST, // anchor
                                         0, 0,				                   // weight of x,y (0,0 -> neighbour components)
                                         top, left, bottom, right);     // insets
    }

    private GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y,
                                                         int grid_width, int grid_height,
                                                         int fill, int anchor,
                                                         double weight_x, double weight_y,
                                                         int top, int left, int bottom, int right) {
          GridBagConstraints c = new GridBagConstraints();
          c.gridx = grid_x;
          c.gridy = grid_y;
          c.gridwidth = grid_width;
          c.gridheight = grid_height;
          c.fill = fill;
          c.anchor = anchor;
          c.weightx = weight_x;
          c.weighty = weight_y;
          // Insets are set only when the four values sum to more than zero; otherwise the default
          // zero insets stay. For example, (0,0,5,0) gives a 5-pixel bottom gap, while a mix such
          // as (5,-5,0,0) sums to 0 and is dropped.
          if((top + bottom + left + right) > 0) {
              c.insets = new Insets(top, left, bottom, right);
          }
          return c;
    }
}
