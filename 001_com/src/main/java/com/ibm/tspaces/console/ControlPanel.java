/*
 * Lays out three sub-panels in one row (server startup, a connect form and the active connection's
 * panel) and holds the host, port, retry count, wait time, user and password that other console
 * panels read through the getters. Pressing Connect parses the form, sets the TupleSpace
 * connection tries and wait time, and opens the STATUS space. Only if that succeeds does it build
 * a SERVER_INFO_SET event and hand it to fireEvent. fireEvent copies the event's values into the
 * fields, refreshes the form, the active panel and the console status line, then calls each
 * registered listener in turn.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * GUI Setup/Connect panel.
 * Holds the server startup panel, the connect form and the panel of the
 * active connection side by side, keeps the server information the other
 * panels use and passes ControlPanelEvents on to its listeners.
 */
public class ControlPanel extends JPanel implements ActionListener {

    /**
     * The space the console reads; connecting opens it.
     */
    private static final String STATUS_TSNAME = "STATUS";

    /**
     * Receives this panel's status text through setPanelStatus, on connect and on disconnect
     * alike.
     */
    private TXSpacesConsole _mainPanel;
    /**
     * ControlPanelListeners in the order they were added; fireEvent walks a copy of it.
     */
    private Vector _listeners = new Vector();

    /**
     * Defaults shown in the form until a SERVER_INFO_SET event replaces them; the getters return
     * these fields, never the form's current text, so typing without connecting changes nothing
     * the other panels see.
     */
    private String _serverName = "localhost";
    private int _serverPort = 8200;
    private int _connectionRetry = 1;
    private int _connectionWaitTime = 5;
    private String _user = "sysadmin";
    private String _password = "";

    private ControlPanelStartup _startupPanel;
    private ControlPanelControl _activePanel;
    private JPanel _connectPanel;

    private JLabel _titleLabel;
    private JTextField _serverNameField;
    private JTextField _serverPortField;
    private JTextField _connectionRetryField;
    private JTextField _connectionWaitTimeField;
    private JTextField _userField;
    private JPasswordField _passwordField;
    private JButton _connectButton;

	/**
	 * Constructor.
	 * @param mainPanel the console window, which shows this panel's status
	 */
    public ControlPanel(TXSpacesConsole mainPanel) {
        _mainPanel = mainPanel;

        // Both sub-panels receive this panel; _activePanel is refreshed by fireEvent after every
        // SERVER_INFO_SET.
        _startupPanel = new ControlPanelStartup(this);
        _activePanel = new ControlPanelControl(this);

        // Connect form
        _titleLabel = new JLabel("Connect to Server");
        _titleLabel.setFont(new Font("Serif",Font.BOLD,18));
        _serverNameField = new JTextField(_serverName,10);
        _serverPortField = new JTextField(_serverPort+"",5);
        _connectionRetryField = new JTextField(_connectionRetry+"",5);
        _connectionWaitTimeField = new JTextField(_connectionWaitTime+"",5);
        _userField = new JTextField(_user,10);
        _passwordField = new JPasswordField(_password,10);
        _connectButton = new JButton("Connect");
        _connectButton.addActionListener(this);

        _connectPanel = new JPanel(new GridBagLayout());
        _connectPanel.add(_titleLabel, createGBConstraintsObject(0, 0, 10));
        // Label and field pairs: even indices hold label strings and odd ones the components,
        // which is why the loop steps by two.
        Object[] form = { "Server Host Name", _serverNameField,
                          "Server Port", _serverPortField,
                          "Connection Retries", _connectionRetryField,
                          "Connection Wait Time (seconds)", _connectionWaitTimeField,
                          "User", _userField,
                          "Password", _passwordField };
        // Worked rows: at i=0 the host label goes to row 1 and its field to row 2; at i=10 the
        // password label goes to row 11 and its field to row 12. The button then lands at row
        // form.length+1 = 13, just below. Labels get a 10-pixel top margin, fields none, the
        // button 20.
        for (int i = 0; i < form.length; i += 2) {
            _connectPanel.add(new JLabel((String)form[i]), createGBConstraintsObject(0, i+1, 10));
            _connectPanel.add((JTextField)form[i+1], createGBConstraintsObject(0, i+2, 0));
        }
        _connectPanel.add(_connectButton, createGBConstraintsObject(0, form.length+1, 20));

        // Outer grid: startup at column 0, connect form at column 1, active panel at column 2, all
        // in row 0.
        setLayout(new GridBagLayout());
        add(_startupPanel, createGBConstraintsObject(0, 0, 0));
        add(_connectPanel, createGBConstraintsObject(1, 0, 0));
        add(_activePanel, createGBConstraintsObject(2, 0, 0));
    }

    /**
     * Connect: opening the STATUS space with the user and password checks
     * the server before the new information is passed on.
     */
    public void actionPerformed(ActionEvent e) {
        // The host is trimmed, but the user and password are passed exactly as typed.
        String host = _serverNameField.getText().trim();
        String user = _userField.getText();
        String password = new String(_passwordField.getPassword());
        try {
            // A non-number in port, retries or wait time throws NumberFormatException, which is
            // caught below, so no event fires and the stored fields keep their old values.
            int port = Integer.parseInt(_serverPortField.getText().trim());
            int retry = Integer.parseInt(_connectionRetryField.getText().trim());
            int wait = Integer.parseInt(_connectionWaitTimeField.getText().trim());
            // Set first and set on the class rather than on one connection; they stay set even
            // when the open below fails.
            TupleSpace.setConnectionTries(retry);
            TupleSpace.setConnectionWaitTime(wait);
            // The returned space is discarded; the call is made so that a failure throws here,
            // before any event is fired.
            new TupleSpace(STATUS_TSNAME, host, port, null, null, user, password);
            fireEvent(new ControlPanelEvent(this, ControlPanelEvent.SERVER_INFO_SET,
                                            host, port, retry, wait, user, password));
        } catch (Exception ex) {
            // Any failure is logged and shown in a modal error dialog; the stored server
            // information is left as it was.
            Debug.out(ex);
            JOptionPane.showMessageDialog(this,
                                          "Exception: "+ex.getMessage(),
                                          "Connect Exception",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    public void addControlPanelListener(ControlPanelListener l) {
        _listeners.addElement(l);
    }

    /**
     * SERVER_INFO_SET makes the event's server information the current one;
     * every event then goes to the listeners.
     */
    public void fireEvent(ControlPanelEvent e) {
        // Only SERVER_INFO_SET carries server information; any other ID is taken as a disconnect
        // and changes only the status text, leaving the stored values in place.
        if (e.getID() == ControlPanelEvent.SERVER_INFO_SET) {
            _serverName = e.getServerName();
            _serverPort = e.getServerPort();
            _connectionRetry = e.getConnectionRetry();
            _connectionWaitTime = e.getConnectionWaitTime();
            _user = e.getUser();
            _password = e.getPassword();
            // Only host and port are written back to the form; the retry, wait, user and password
            // fields keep whatever they already show.
            _serverNameField.setText(_serverName);
            _serverPortField.setText(_serverPort+"");
            _activePanel.update();
            _mainPanel.setPanelStatus(this, "Server: "+_serverName+":"+_serverPort);
        } else {
            _mainPanel.setPanelStatus(this, "Disconnected");
        }
        // Iterating a copy lets a listener add listeners during the call without changing this
        // round.
        Vector list = (Vector) _listeners.clone();
        for (int i = 0; i < list.size(); i++) {
            ((ControlPanelListener) list.elementAt(i)).serverInfoSet(e);
        }
    }

    public String getServerName() {
        return _serverName;
    }

    public int getServerPort() {
        return _serverPort;
    }

    public int getConnectionRetry() {
        return _connectionRetry;
    }

    public int getConnectionWaitTime() {
        return _connectionWaitTime;
    }

    public String getUser() {
        return _user;
    }

    public String getPassword() {
        return _password;
    }

    /**
     * One cell of a single column anchored NORTHWEST, with a top margin in pixels.
     */
    private GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y, int top) {
        // Weights stay at their default of zero, so cells keep their preferred size; left and
        // right margins are always 10 pixels.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = grid_x;
        c.gridy = grid_y;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(top, 10, 0, 10);
        return(c);
    }
}

// End of file.
