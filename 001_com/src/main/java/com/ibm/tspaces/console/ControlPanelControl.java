/*
 * Shows the active server's host and port and offers two buttons that end the console's link to
 * that server. Both fields are filled from the ControlPanel given to the constructor, and update()
 * copies that caller's current values back in. Disconnect calls TupleSpace.cleanup and Shutdown
 * Server calls TupleSpace.shutdown with the caller's name, port, user and password. On success
 * each fires a SERVER_DISCONNECT event back through the caller; on any exception it logs it and
 * shows an error dialog instead. The panel starts hidden and is shown by the first caller event
 * whose ID is not SERVER_DISCONNECT.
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

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI Server Control Panel.
 * Uses the TupleSpace methods cleanup and shutdown to
 * disconnect from or shut down the active server.
 */
public class ControlPanelControl extends JPanel {

    /**
     * The owning panel, set once in the constructor: it supplies host, port and credentials, and
     * this panel's events are fired through it.
     */
    private ControlPanel _caller       = null;

    private JLabel       _titleLabel;
    private JLabel       _serverSelecterLabel;
    private JTextField   _serverSelecterField;
    private JLabel       _serverPortLabel;
    private JTextField   _serverPortField;

    private GridBagLayout _gbLayout;
    private JButton       _serverDisconnectButton;

    private JButton       _serverShutdownButton;

    private  boolean      _resetCommunicationInfo;


	/**
	 * Constructor.
	 * @param caller    Instance of ControlPanel which will listen
	 *                  for events created by this class.
	 */
    public ControlPanelControl(ControlPanel caller) {
	    _caller = caller;

	    // Title Label
        _titleLabel = new JLabel("Active Server Connection");
        _titleLabel.setHorizontalAlignment(JLabel.CENTER);

        Font titleFont = new Font("Serif",Font.BOLD,18);
        _titleLabel.setFont(titleFont);

        // Server name selector label
        _serverSelecterLabel = new JLabel("Server Host Name");

        // Host and port are read once here, so later changes on the caller appear in the fields
        // only after update() is called.
        String host = _caller.getServerName();
        _serverSelecterField = new JTextField(host,10);

        // Server Port field label
        _serverPortLabel = new JLabel("Server Port");
        int    port = _caller.getServerPort();
        // Concatenating with an empty string turns the int into its decimal text, e.g. 8200
        // becomes "8200".
        _serverPortField = new JTextField(port+"",5);

        // Disconnect button
        _serverDisconnectButton = new JButton("Disconnect");
        _serverDisconnectButton.addActionListener(
            new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
		            try {
                        TupleSpace.cleanup();

                        // The event is built only after cleanup returns; if cleanup throws, no
                        // event is fired and the catch below reports the failure.
                        ControlPanelEvent event =
                            new ControlPanelEvent(ControlPanelControl.
                                                  this,
                                                  ControlPanelEvent.
                                                  SERVER_DISCONNECT,
                                                  "", 0, 0, 0, "", "");

                        _caller.fireEvent(event);
                    } catch (Exception ex) {
                        Debug.out(ex);
                        JOptionPane.showMessageDialog(ControlPanelControl.this,
                                                      "Exception: "+
                                                      ex.getMessage(),
                                                      "Disconnect Exception",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            );

        // Server Shutdown button
        _serverShutdownButton = new JButton("Shutdown Server");
        _serverShutdownButton.addActionListener(
            new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
		            try {
                        // Shutdown uses the caller's stored name, port, user and password, not the
                        // text currently in this panel's fields, so edits typed here do not change
                        // which server is targeted.
                        TupleSpace.shutdown(_caller.getServerName(),
                                            _caller.getServerPort(),
                                            _caller.getUser(),
                                            _caller.getPassword());

                        // The same SERVER_DISCONNECT ID as the Disconnect button, so listeners
                        // cannot tell the two actions apart by ID alone.
                        ControlPanelEvent event =
                            new ControlPanelEvent(ControlPanelControl.
                                                  this,
                                                  ControlPanelEvent.
                                                  SERVER_DISCONNECT,
                                                  "", 0, 0, 0, "", "");

                        _caller.fireEvent(event);
                    } catch (Exception ex) {
                        Debug.out(ex);
                        JOptionPane.showMessageDialog(ControlPanelControl.this,
                                                      "Exception: "+
                                                      ex.getMessage(),
                                                      "Shutdown Exception",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            );

        // All components sit in a single column, one per grid row from 0 to 6, in the order they
        // are added below.
        _gbLayout = new GridBagLayout();
        setLayout(_gbLayout);

        // The eight-argument helper adds a top inset: 10 pixels above each label here, and 20
        // above each button to set them apart from the fields.
        _gbLayout.setConstraints(_titleLabel,
		                         createGBConstraintsObject(0, 0, 1, 1, 10, 0, 0, 0));
	    add(_titleLabel);

        _gbLayout.setConstraints(_serverSelecterLabel,
                                 createGBConstraintsObject(0, 1, 1, 1, 10, 0, 0, 0));
        add(_serverSelecterLabel);

        // The four-argument form gives no inset, so each field sits directly under its label.
        _gbLayout.setConstraints(_serverSelecterField,
                                 createGBConstraintsObject(0, 2, 1, 1));
        add(_serverSelecterField);

        _gbLayout.setConstraints(_serverPortLabel,
                                 createGBConstraintsObject(0, 3, 1, 1, 10, 0, 0, 0));
        add(_serverPortLabel);

        _gbLayout.setConstraints(_serverPortField,
                                 createGBConstraintsObject(0, 4, 1, 1));
        add(_serverPortField);

        _gbLayout.setConstraints(_serverDisconnectButton,
                                 createGBConstraintsObject(0, 5, 1, 1, 20, 0, 0, 0));
        add(_serverDisconnectButton);

        _gbLayout.setConstraints(_serverShutdownButton,
                                 createGBConstraintsObject(0, 6, 1, 1, 20, 0, 0, 0));
        add(_serverShutdownButton);


        // Hidden until the caller reports server info through the listener registered below.
        setVisible(false);

        // Add Listener for
        // ControlPanel events
        caller.addControlPanelListener(
            new ControlPanelListener() {
                public void serverInfoSet(ControlPanelEvent e) {
                    Debug.out(0,"ControlPanelControl: serverInfoSet: "+e);
                    // A disconnect event is only logged and does not hide the panel again; any
                    // other ID makes it visible.
                    if (e.getID() == ControlPanelEvent.SERVER_DISCONNECT) {
                        Debug.out(0,"ControlPanelControl: Server Disconnect");
                    }
                    else {
                        Debug.out(0,"ControlPanelControl: Update server info");
                        setVisible(true);
	                }
                }
            }
            );

    }

    /**
     * Updates information in this panel to reflect information
     * set in the main ControlPanel USER INTERFACE
     */
    void update() {
        // Overwrites anything typed into the two fields since they were last filled.
        String host = _caller.getServerName();
        _serverSelecterField.setText(host);
        int    port = _caller.getServerPort();
        _serverPortField.setText(port+"");
    }

    /**
     * Shorthand with no insets: no fill, west anchor and zero weights.
     */
    protected GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y, int grid_width, int grid_height) {
        return(createGBConstraintsObject(grid_x, grid_y, grid_width, grid_height, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0));
    }

    /**
     * Same defaults as the four-argument form, plus the given top, left, bottom and right insets
     * in pixels.
     */
    protected GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y, int grid_width, int grid_height, int top, int left, int bottom, int right) {
        return(createGBConstraintsObject(grid_x, grid_y, grid_width, grid_height, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, top, left, bottom, right));
    }

    /**
     * Builds a fresh GridBagConstraints on each call, so no two components share one instance.
     */
    protected GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y, int grid_width, int grid_height, int fill, int anchor, double weight_x, double weight_y, int top, int left, int bottom, int right) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = grid_x;
        c.gridy = grid_y;
        c.gridwidth = grid_width;
        c.gridheight = grid_height;
        c.fill = fill;
        c.anchor = anchor;
        c.weightx = weight_x;
        c.weighty = weight_y;
        // Insets are set only when the four values sum above zero; with all zero the object keeps
        // its default insets. For (10, 0, 0, 0) the sum is 10, giving a 10-pixel top gap.
        if ((top+bottom+left+right)>0)
            c.insets = new Insets(top, left, bottom, right);

        return(c);
    }

    /**
     * Returns the server name
     * @return  The server name
     */
    public String getServerName() {
        // Returns the field's current text, which may differ from the caller's value if the user
        // has edited it.
        return(_serverSelecterField.getText());
    }

    /**
     * Returns the server port as an integer
     * @return  The server port as an integer
     */
    public int getServerPort() {
        int port;

        try {
            // Integer.parseInt rejects empty text, surrounding spaces, non-digits and values
            // beyond int range; any of these falls back to 8200, so "8201" gives 8201 while "
            // 8201" or "" gives 8200.
            port = Integer.parseInt(_serverPortField.getText());
        }
        catch (NumberFormatException nfe) {
            port = 8200;
        }

        return(port);
    }

}

// End of file.
