/*
 * Shows the server's spaces and, for the chosen one, its tuples, waits and registered events,
 * using the connection settings of the ControlPanel. Each round, the polling thread calls
 * readSpaces and then readSpace for the chosen space, but only after a SERVER_INFO_SET event; a
 * disconnect stops it. Choosing another list entry starts a short-lived thread that calls
 * readSpace for it at once. readSpaces rebuilds the list and keeps _spaceNames in step with its
 * entries. readSpace gathers three texts in buffers and hands them to the Swing event thread in
 * one update.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Tuple Spaces tab: the server's spaces with their tuple counts and, for the
 * chosen space, its tuples, its waits and its registered events.  While
 * started, a background thread reads them every 10 seconds; choosing a space
 * reads its details at once.
 */
public class TupleSpacePanel extends JPanel implements Runnable {

    private static final String STATUS_TSNAME = "STATUS";
    /**
     * Milliseconds slept after each round.
     */
    private static final int POLL_INTERVAL = 10000;

    /**
     * Holds display strings of the form "name (count)"; the bare names live in _spaceNames at the
     * same indices.
     */
    private DefaultListModel _spacesModel = new DefaultListModel();
    private JList _spacesList;
    /**
     * The space names, in the order of the list entries.
     */
    private String[] _spaceNames = new String[0];
    /**
     * The name last chosen in the list; it survives list rebuilds, so the selection and the
     * details follow the same space even when its position moves.
     */
    private String _selectedSpace = null;

    private JTextArea _tuplesTextArea;
    private JTextArea _waitsTextArea;
    private JTextArea _eventsTextArea;

    private ControlPanel _controlPanel;
    private TXSpacesConsole _mainPanel;
    /**
     * Set by a SERVER_INFO_SET event and cleared by a disconnect; nothing is
     * read before a connection.
     */
    private boolean _connected = false;
    private Thread _thread;

    public TupleSpacePanel(ControlPanel controlPanel, TXSpacesConsole mainPanel) {
        _controlPanel = controlPanel;
        _mainPanel = mainPanel;

        _spacesList = new JList(_spacesModel);
        _spacesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _spacesList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    int i = _spacesList.getSelectedIndex();
                    // Ignores changes still in progress, an empty selection, an index with no
                    // name, and re-selection of the current space. The last case is what
                    // readSpaces' setSelectedIndex produces when it restores the selection, so a
                    // rebuild does not start an extra read.
                    if (e.getValueIsAdjusting() || i < 0 || i >= _spaceNames.length
                        || _spaceNames[i].equals(_selectedSpace)) {
                        return;
                    }
                    _selectedSpace = _spaceNames[i];
                    // The read runs off the Swing event thread because it talks to the server;
                    // readSpace itself posts its results back to the event thread.
                    new Thread(new Runnable() {
                            public void run() {
                                readSpace(_selectedSpace);
                            }
                        }).start();
                }
            } );
        // Row and column counts only set preferred sizes; the three-row grid below still gives the
        // three panels equal height.
        _tuplesTextArea = new JTextArea(8, 50);
        _waitsTextArea = new JTextArea(4, 50);
        _eventsTextArea = new JTextArea(4, 50);

        JPanel spaces = new JPanel(new BorderLayout());
        spaces.add(new JLabel("Tuple Spaces (tuples):"), BorderLayout.NORTH);
        spaces.add(new JScrollPane(_spacesList), BorderLayout.CENTER);

        JPanel details = new JPanel(new GridLayout(3, 1));
        details.add(titled("Tuples:", _tuplesTextArea));
        details.add(titled("Waits:", _waitsTextArea));
        details.add(titled("Registered Events:", _eventsTextArea));

        setLayout(new BorderLayout());
        add(spaces, BorderLayout.WEST);
        add(details, BorderLayout.CENTER);

        // A disconnect ends polling. A later SERVER_INFO_SET sets the flag, but polling resumes
        // only through another start.
        controlPanel.addControlPanelListener(new ControlPanelListener() {
                public void serverInfoSet(ControlPanelEvent e) {
                    _connected = (e.getID() == ControlPanelEvent.SERVER_INFO_SET);
                    if (!_connected) {
                        stop();
                    }
                }
            } );
    }

    /**
     * Makes the area read-only and wraps it in a scroll pane under its label.
     */
    private static JPanel titled(String title, JTextArea area) {
        area.setEditable(false);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(title), BorderLayout.NORTH);
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        return panel;
    }

    public void start() {
        // A second start leaves the earlier thread to exit after its sleep, since it no longer
        // matches _thread.
        _thread = new Thread(this, "TupleSpacePanel");
        _thread.start();
    }

    /**
     * The polling thread ends after its current sleep.
     */
    public void stop() {
        _thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        // The list is refreshed before the chosen space is read, within the same round.
        while (_thread == me) {
            if (_connected) {
                readSpaces();
                if (_selectedSpace != null) {
                    readSpace(_selectedSpace);
                }
            } else {
                _mainPanel.setPanelStatus(this, "Tuple Spaces: not connected.");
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
     * Each call opens a fresh TupleSpace from the ControlPanel's current settings; a failure
     * throws TupleSpaceException to the caller.
     */
    private TupleSpace open(String space) throws TupleSpaceException {
        return new TupleSpace(space,
                              _controlPanel.getServerName(),
                              _controlPanel.getServerPort(),
                              null, null,
                              _controlPanel.getUser(),
                              _controlPanel.getPassword());
    }

    /**
     * Lists the spaces with their tuple counts (ReadTupleSpaces), keeping the
     * chosen space selected.
     */
    private void readSpaces() {
        final ReadTupleSpacesObject request = new ReadTupleSpacesObject();
        request.addRequestResponseListener(new RequestResponseListener() {
                public void response(RequestResponseEvent e) {
                    ReadTupleSpacesObject.Response[] res =
                        (ReadTupleSpacesObject.Response[]) request.getResponseObjects();
                    // Only the first response is used, and names[i] and counts[i] describe the
                    // same space. For example, names {"A","B"} with counts {3,0} give the entries
                    // "A (3)" and "B (0)".
                    final String[] names = res[0].tupleSpaces;
                    final String[] entries = new String[names.length];
                    for (int i = 0; i < names.length; i++) {
                        entries[i] = names[i] + " (" + res[0].counts[i] + ")";
                    }
                    // The names array and the model change together on the event thread, so a
                    // selection event fired there sees names that match the entries.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _spaceNames = names;
                                _spacesModel.clear();
                                for (int i = 0; i < entries.length; i++) {
                                    _spacesModel.addElement(entries[i]);
                                    // Reselecting by name rather than by index keeps the chosen
                                    // space selected when spaces are added or removed ahead of it.
                                    if (names[i].equals(_selectedSpace)) {
                                        _spacesList.setSelectedIndex(i);
                                    }
                                }
                            }
                        });
                    // Reported as soon as the update is queued, before the list itself changes.
                    _mainPanel.setPanelStatus(TupleSpacePanel.this, "Tuple Spaces: OK.");
                }
                // Leaves the list and _spaceNames as they were, so the previous entries stay on
                // screen.
                public void error(RequestResponseEvent e) {
                    _mainPanel.setPanelStatus(TupleSpacePanel.this,
                                              "Tuple Spaces: Server communication error.");
                }
            } );
        try {
            // A failed open is sent through the same listener by firing an ERROR event by hand, so
            // it shows the same status text as a failed request.
            request.send(open(STATUS_TSNAME));
        } catch (TupleSpaceException tse) {
            Debug.out(tse);
            request.fireEvent(new RequestResponseEvent(request, RequestResponseEvent.ERROR));
        }
    }

    /**
     * Shows the space's tuple ids (ScanAllTupleIds) and tuples (Scan), its
     * waits (ReadWaits) and its registered events (ReadRegisteredEvents).
     */
    private void readSpace(String space) {
        // The buffers are filled by this method and by the response listeners below, then shown
        // together at the end.
        final StringBuffer tuples = new StringBuffer();
        final StringBuffer waits = new StringBuffer();
        final StringBuffer events = new StringBuffer();
        try {
            TupleSpace status = open(STATUS_TSNAME);
            // The ids come from a command sent to the STATUS space with the space name as its only
            // field; a result with no fields adds no ID line.
            SuperTuple ids = status.command(TXSpacesConsole.SCAN_ALL_TUPLEIDS, new Tuple(space));
            if (ids.numberOfFields() > 0) {
                String[] tids = (String[]) ids.getField(0).getValue();
                tuples.append("Tuple IDs:");
                for (int i = 0; i < tids.length; i++) {
                    tuples.append(" " + tids[i]);
                }
                tuples.append("\n");
            }

            // Tuples are read through the space itself, while the waits and events below are
            // requested through the STATUS space.
            final ReadTuplesObject readTuples = new ReadTuplesObject(space);
            readTuples.addRequestResponseListener(new RequestResponseListener() {
                    public void response(RequestResponseEvent e) {
                        ReadTuplesObject.Response[] res =
                            (ReadTuplesObject.Response[]) readTuples.getResponseObjects();
                        // Each line pairs a tuple id with the tuple at the same index of the first
                        // response.
                        for (int y = 0; y < res[0].tuple.length; y++) {
                            tuples.append(res[0].tupleID[y] + ": " + res[0].tuple[y] + "\n");
                        }
                    }
                    public void error(RequestResponseEvent e) {
                        // Failures are written into the buffer the text area shows, so they appear
                        // in place of the list.
                        tuples.append("Scan failed\n");
                    }
                } );
            readTuples.send(open(space));

            final ReadWaitsObject readWaits = new ReadWaitsObject(space);
            readWaits.addRequestResponseListener(new RequestResponseListener() {
                    public void response(RequestResponseEvent e) {
                        ReadWaitsObject.Response[] res =
                            (ReadWaitsObject.Response[]) readWaits.getResponseObjects();
                        // One line per waiting client: its id, the template it waits on and its
                        // query tuple, all taken from the same index.
                        for (int y = 0; y < res[0].clientID.length; y++) {
                            waits.append(res[0].clientID[y] + " " + res[0].template[y] + " "
                                         + res[0].queryTuple[y] + "\n");
                        }
                    }
                    public void error(RequestResponseEvent e) {
                        waits.append("ReadWaits failed\n");
                    }
                } );
            readWaits.send(status);

            final ReadRegisteredEventsObject readEvents = new ReadRegisteredEventsObject(space);
            readEvents.addRequestResponseListener(new RequestResponseListener() {
                    public void response(RequestResponseEvent e) {
                        ReadRegisteredEventsObject.Response[] res =
                            (ReadRegisteredEventsObject.Response[]) readEvents.getResponseObjects();
                        // One line per registration: sequence number, command, template and
                        // communication status, all taken from the same index.
                        for (int y = 0; y < res[0].command.length; y++) {
                            events.append(res[0].seqNumber[y] + " " + res[0].command[y] + " "
                                          + res[0].template[y] + " " + res[0].commStatus[y]
                                          + "\n");
                        }
                    }
                    public void error(RequestResponseEvent e) {
                        events.append("ReadRegisteredEvents failed\n");
                    }
                } );
            readEvents.send(status);
        } catch (TupleSpaceException tse) {
            // A failure at any step skips the later reads; what was gathered so far is still
            // shown, with the error appended to the tuples text.
            Debug.out(tse);
            tuples.append("Server communication error: " + tse.getMessage() + "\n");
        }
        // All three areas are replaced together on the event thread; this runs whether the reads
        // succeeded or failed.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _tuplesTextArea.setText(tuples.toString());
                    _waitsTextArea.setText(waits.toString());
                    _eventsTextArea.setText(events.toString());
                }
            });
    }
}
