/*
 * Builds the main console window: a menu bar on top, a status label at the bottom, and five tabbed
 * panels in the centre. The control panel is built first because the other panels are built from
 * it, and the thread pool panel also copies its current server settings. When the user switches
 * tabs, stateChanged stops the panel that was last started and starts the newly selected one.
 * Panels report status through setPanelStatus, which shows the text only while that panel's tab is
 * selected.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TXSpacesConsole extends JFrame
                                implements ActionListener, ChangeListener  {
    public final static String READ_TUPLESPACES          = "ReadTupleSpaces";
    public final static String SCAN_ALL_TUPLEIDS         = "ScanAllTupleIds";
    public final static String READ_REGISTERED_EVENTS    = "ReadRegisteredEvents";
    public final static String READ_WAITS                = "ReadWaits";
    public final static String READ_MEMORY_STATUS        = "ReadMemoryStatus";
    public final static String STATISTICS_STATUS         = "StatisticsStatus";

    /**
     * Initial frame size, which main applies before showing the window; being static and not
     * final, other code can change it before main runs.
     */
    public static int WIDTH  = 750;
    public static int HEIGHT = 650;

    private JMenuBar _menuBar;
    private JMenu _helpMenu;
    private JMenuItem _helpMenuItem;
    public JLabel _status;

    private ControlPanel _controlPanel;
    private StatisticsPanel _statisticsPanel;
    private LogPanel _logPanel;
    private TupleSpacePanel _tupleSpacePanel;
    private ThreadPoolPanel _threadPoolPanel;
    private JTabbedPane _tabbedPane;

    /**
     * Index of the tab whose panel was last started, or -1 when none is running. stateChanged sets
     * it and stopActivePanel clears it, so a panel is never stopped twice.
     */
    private int _activePanelIndex = -1;

    public TXSpacesConsole(String lab) {
        super(lab);
        Container contents = getContentPane();
        contents.setLayout(new BorderLayout());
        _menuBar = new JMenuBar();
        _helpMenu = new JMenu("Help");
        // The "\\" in the literal is a single backslash. actionPerformed matches on this same text
        // because a menu item's action command defaults to its label, so both strings must change
        // together.
        _helpMenuItem = new JMenuItem("About T\\X Spaces Console");
        _helpMenuItem.addActionListener(this);
        _helpMenu.add(_helpMenuItem);
        _menuBar.add(_helpMenu);
        contents.add(_menuBar, BorderLayout.NORTH);

        _status = new JLabel("Status");
        contents.add(_status, BorderLayout.SOUTH);

        _controlPanel = new ControlPanel(this);
        _statisticsPanel = new StatisticsPanel(_controlPanel, this);
        _logPanel = new LogPanel();
        _tupleSpacePanel = new TupleSpacePanel(_controlPanel, this);
        _threadPoolPanel = new ThreadPoolPanel(_controlPanel.getServerName(),
                                               _controlPanel.getServerPort(),
                                               "STATUS",
                                               _controlPanel.getConnectionRetry(),
                                               _controlPanel.getConnectionWaitTime(),
                                               _controlPanel.getUser(),
                                               _controlPanel.getPassword(),
                                               _controlPanel,
                                               this);

        // This tab order fixes the indices that setPanelStatus, stateChanged and stopActivePanel
        // hard-code; adding or moving a tab means updating all three.
        String[] tabs = {"Setup/Connect", "Status Monitor", "Log",
                         "Tuple Spaces", "Thread Pool"};
        _tabbedPane = new JTabbedPane();
        _tabbedPane.addTab(tabs[0], null, _controlPanel);
        _tabbedPane.addTab(tabs[1], null, _statisticsPanel);
        _tabbedPane.addTab(tabs[2], null, _logPanel);
        _tabbedPane.addTab(tabs[3], null, _tupleSpacePanel);
        _tabbedPane.addTab(tabs[4], null, _threadPoolPanel);
        // The selection is set before the change listener is added, so startup fires no event and
        // starts no panel. The first panel is started only when the user first switches tabs.
        _tabbedPane.setSelectedIndex(0);
        _tabbedPane.addChangeListener(this);
        contents.add(_tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Maps the reporting panel's class to its tab index, then shows the text only if that tab is
     * selected. For example, a ThreadPoolPanel maps to 4; if the user is looking at tab 1, its
     * message is dropped. An unrecognised panel keeps -1, which matches only when no tab is
     * selected.
     */
    public void setPanelStatus(JPanel panel, String status) {
        int i=-1;
        if(panel instanceof ControlPanel) {
            i = 0;
        } else if(panel instanceof StatisticsPanel) {
            i = 1;
        } else if(panel instanceof LogPanel) {
            i = 2;
        } else if(panel instanceof TupleSpacePanel) {
            i = 3;
        } else if(panel instanceof ThreadPoolPanel) {
            i = 4;
        }

        if(i == _tabbedPane.getSelectedIndex()) {
            _status.setText(status);
        }
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("About T\\X Spaces Console")) {
            JOptionPane.showMessageDialog(this,
                                          "Version 1.0",
                                          "About T\\X Spaces Console",
                                          JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The panel recorded in _activePanelIndex is stopped before the new one starts, so at most one
     * polling panel runs at a time. Tabs 0 and 2 have no background work and only update the
     * recorded index.
     */
    public void stateChanged(ChangeEvent e) {
        int index = _tabbedPane.getSelectedIndex();
        Debug.out("stateChanged: "+index+" "+e);
        stopActivePanel();
        switch(index) {
        case 0:
            break;
        case 1:
            _statisticsPanel.start();
            break;
        case 2:
            break;
        case 3:
            _tupleSpacePanel.start();
            break;
        case 4:
            _threadPoolPanel.start();
            break;
        default:
        }
        _activePanelIndex = index;

    }

    public void stopActivePanel() {
        _tabbedPane.getSelectedIndex();
        switch(_activePanelIndex) {
        case 0:
            break;
        case 1:
            _statisticsPanel.stop();
            break;
        case 2:
            break;
        case 3:
            _tupleSpacePanel.stop();
            break;
        case 4:
            _threadPoolPanel.stop();
            break;
        default:
        }
        _activePanelIndex = -1;
    }

    public void finalize() {
    }
    /**
     * Turns on debug output, and ends the whole process when the window is closed.
     */
    public static void main(String[] args) {
        com.ibm.tspaces.Debug.setDebugOn(true);
        TXSpacesConsole frame =
            new TXSpacesConsole("TSpaces Console");
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
        frame.setSize(WIDTH, HEIGHT);
        frame.setVisible(true);
    }
}
