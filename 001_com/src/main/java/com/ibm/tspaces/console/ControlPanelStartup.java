/*
 * Launches a local server as a child process from a command and operands typed into the panel,
 * then tells the ControlPanel once that process looks alive. Pressing Start Server clears three
 * status flags and runs startServer on one thread while a second thread polls those flags. The
 * launcher sets _serverStarted or _serverAborted after a five-second check and _serverEnded when
 * the process exits. When the poller sees a running server it compares the typed user and password
 * with the last pair it remembered, asks for confirmation if either is empty, and fires a
 * SERVER_INFO_SET event for localhost.
 */
package com.ibm.tspaces.console;

import com.ibm.tspaces.Debug;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * GUI panel for starting a local server.
 */
public class ControlPanelStartup extends JPanel implements Runnable, ActionListener {

	/**
	 * Default text of the command field; the user can overwrite it before pressing Start Server.
	 */
	private static final String	DEFAULT_COMMAND = "bin\\tspaces.bat";

	private ControlPanel _caller       = null;

	private JLabel       _titleLabel;
	private JLabel       _serverCommandLabel;
	private JTextField   _serverCommandField;
	private JLabel       _serverOperandLabel;
	private JTextField   _serverOperandField;
	private JLabel       _userLabel;
	private JTextField   _userField;
	private JLabel       _passwordLabel;
	private JPasswordField   _passwordField;

    private GridBagLayout _gbLayout;
    private JButton       _serverStartButton;
    private boolean _resetCommunicationInfo;
	/**
	 * With _currentPassword, the credentials last accepted by the poller; comparing them with the
	 * fields shows whether the user changed them between starts.
	 */
	private String	_currentUser;
	private String	_currentPassword;
    /**
     * These three status flags are written by the launcher thread and read by the poll thread;
     * actionPerformed clears all of them before each start.
     */
    private boolean	_serverStarted = false;
    private boolean	_serverAborted = false;
	private boolean	_serverEnded = false;
	/**
	 * The child process from the latest start; the two stream-draining threads reach its streams
	 * through this field.
	 */
	private Process _serverProcess = null;

	/**
	 * Constructor.
	 * @param caller    Instance of ControlPanel which will listen
	 *                  for events created by this class.
	 */
	public ControlPanelStartup(ControlPanel caller) {
	    _caller = caller;

		// Title Label
    	_titleLabel = new JLabel("Startup local Server");
    	_titleLabel.setHorizontalAlignment(JLabel.CENTER);

    	Font titleFont = new Font("Serif",Font.BOLD,18);
    	_titleLabel.setFont(titleFont);

    	// Server start command label
    	_serverCommandLabel = new JLabel("Server Start Command");

    	_serverCommandField = new JTextField(DEFAULT_COMMAND,16);

		// Server start operands label
		_serverOperandLabel = new JLabel("Server Start Operands");
		_serverOperandField = new JTextField("",16);

		// User label
		_userLabel = new JLabel("User");
		// The user field is prefilled while _currentUser starts empty, so on a first start with
		// the prefilled name the poller finds a change of credentials.
		_userField = new JTextField("sysadmin",10);
		_currentUser = "";

		// Password label
		_passwordLabel = new JLabel("Password");
		_passwordField = new JPasswordField("",10);
		_currentPassword = "";

        // Start button
        _serverStartButton = new JButton("Start Server");
		// The panel is its own listener, so a click runs actionPerformed below.
		_serverStartButton.addActionListener(this);

        _gbLayout = new GridBagLayout();
        setLayout(_gbLayout);


        // Rows 0 to 9 in one column: labels and the command and operand fields get a 10-pixel top
        // gap, the user and password fields none, and the button 20.
        _gbLayout.setConstraints(_titleLabel,
		                         createGBConstraintsObject(0, 0, 1, 1, 10, 0, 0, 0));
	    add(_titleLabel);

        _gbLayout.setConstraints(_serverCommandLabel,
                                 createGBConstraintsObject(0, 1, 1, 1, 10, 0, 0, 0));
        add(_serverCommandLabel);

        _gbLayout.setConstraints(_serverCommandField,
                                 createGBConstraintsObject(0, 2, 1, 1, 10, 0, 0, 0));
        add(_serverCommandField);

        _gbLayout.setConstraints(_serverOperandLabel,
                                 createGBConstraintsObject(0, 3, 1, 1, 10, 0, 0, 0));
        add(_serverOperandLabel);
                                 
		_gbLayout.setConstraints(_serverOperandField,
						 createGBConstraintsObject(0, 4, 1, 1, 10, 0, 0, 0));
		add(_serverOperandField);

		_gbLayout.setConstraints(_userLabel,
								 createGBConstraintsObject(0, 5, 1, 1, 10, 0, 0, 0));
		add(_userLabel);
												 
		_gbLayout.setConstraints(_userField,
								 createGBConstraintsObject(0, 6, 1, 1));
		add(_userField);

		_gbLayout.setConstraints(_passwordLabel,
								 createGBConstraintsObject(0, 7, 1, 1, 10, 0, 0, 0));
		add(_passwordLabel);
												 
		_gbLayout.setConstraints(_passwordField,
								 createGBConstraintsObject(0, 8, 1, 1));
		add(_passwordField);
								
                                 
        _gbLayout.setConstraints(_serverStartButton,
                                 createGBConstraintsObject(0, 9, 1, 1, 20, 0, 0, 0));
        add(_serverStartButton);

	}

	/**
	 * Starts startServer on a new thread, then polls the flags that thread sets on another, so
	 * the window stays live. SERVER_INFO_SET is fired only once the server is running and has not
	 * ended.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Cleared before the launcher starts so the new poller does not act on the results of
			// a previous start.
			_serverStarted = false;
			_serverAborted = false;
			_serverEnded = false;
			Thread t = new Thread(this);
			t.start();
		} catch(Exception ex)
		{
			Debug.out(ex);
		}
		// Trace: the launcher probes the process 5 s after exec, while the poller tests at once
		// and then every 10 s, so a healthy server is usually noticed about 10 s after the click.
		new Thread(new Runnable() { public void run() {
		try
		{
			// Poll until the server has started, aborted or ended
			while(true)
			{
				// Started is accepted only while not ended; a server that passes the 5-second
				// probe but exits before the next poll is reported by the ended test below.
				if(_serverStarted && !_serverEnded) break;
				// Aborted is tested before ended because a process that exits within 5 s ends up
				// with both set, and it should be reported as failing to start.
				if(_serverAborted)
				{
					Debug.out(0,"Unable to start server");
					return;
				}
				if(_serverEnded)
				{
					Debug.out(0,"Server ended unexpectedly");
					return;
				}
				Thread.currentThread().sleep(10000);
			}
			// Host and port are fixed here; neither the command nor the operands feed them.
			int port = 8200;
			String host = "localhost";
			String password = new String(_passwordField.getPassword());
			String user = _userField.getText();
			// A change in either value replaces the remembered pair and sets
			// _resetCommunicationInfo.
			if(!user.equals(_currentUser) || !_currentPassword.equals(password))
			{
				_resetCommunicationInfo = true;
				_currentUser = user;
				_currentPassword = password;
			}
			if(_currentUser.length()==0 || _currentPassword.length()==0)
			{
				String msg[] = {"User/Password not specified.","Continue?"};
            	int result = JOptionPane.showConfirmDialog(ControlPanelStartup.this,msg,"Password",JOptionPane.YES_NO_OPTION);
            	// Only NO stops here; YES, or closing the dialog, which returns CLOSED_OPTION,
            	// goes on to fire the event with the empty value.
            	if (result == JOptionPane.NO_OPTION) return;
			}
			// The event carries the raw field values, even an empty user or password the user
			// chose to continue with.
			_caller.fireEvent(new ControlPanelEvent(ControlPanelStartup.this,
        	        ControlPanelEvent.SERVER_INFO_SET,
            	    host, port,
                	1, 5, user, password));
		}
		catch (Exception ex)
		{
			Debug.out(ex);
		}
		}}, "ServerStartPoll").start();
	}

	/**
	 * Launcher thread body: any exception escaping startServer is logged and the thread ends.
	 */
	public void run()
	{
		try
		{
			startServer();
		} catch (Exception e)
		{
			Debug.out(e);
		}
	}
	/**
	 * Builds the argument array: cmd[0] is the command text, unsplit, so a path with spaces stays
	 * one element. The operands are split on whitespace, so "-p 8201" gives {command, "-p",
	 * "8201"}, and quoting does not keep a spaced operand together. Always returns true; failures
	 * are logged and set _serverAborted.
	 */
	private boolean startServer()
	{
		Runtime rt = Runtime.getRuntime();
		String commandField = _serverCommandField.getText();
		String OperandField = _serverOperandField.getText();
		int rc = 0;
		// With empty operands n is 1 and cmd holds only the command.
		StringTokenizer st = new StringTokenizer(OperandField);
		int n = st.countTokens()+1;
		String cmd[] = new String[n];
		for(int i=1;i<n;i++)
			cmd[i] = st.nextToken();
		// Index 0 is filled after the loop, which writes only from index 1 upward.
		cmd[0] = commandField;
		Debug.out(0,cmd);
		try
		{
			_serverProcess = rt.exec(cmd);
			// After 5 seconds exitValue is probed: it returns only for a finished process, so a
			// value means the child died during startup, while IllegalThreadStateException means
			// it is still running.
			Thread.currentThread().sleep(5000);
			try
			{
				rc = _serverProcess.exitValue();
				_serverAborted = true;
				Debug.out(0,"Server could not start rc="+rc);
			} catch (IllegalThreadStateException itse)
			{
				_serverStarted = true;
				Debug.out(0,"Server started");
			}
			Debug.out(0," Process="+_serverProcess);
			// Start thread to print stderr to debug
			Thread inner1 = new Thread(new Runnable()
			{
				public void run()
				{
					printstream(_serverProcess.getErrorStream());
				}
			},"StdErr");
			inner1.start();

			// Start thread to capture output
			Thread inner2 = new Thread(new Runnable()
			{
				public void run()
				{
					printstream(_serverProcess.getInputStream());
				}
			},"StdOut");
			inner2.start();
			// Blocks the launcher until the child exits; it returns at once for a child that
			// already exited, so an aborted start also ends with _serverEnded set.
			_serverProcess.waitFor();
			rc = _serverProcess.exitValue();
			_serverEnded = true;
			Debug.out(0,"Server ended. rc="+rc);
		}
		catch (Exception e)
		{
			// Any exception from exec, the sleep or waitFor lands here and marks the start
			// aborted.
			Debug.out(e);
			_serverAborted = true;
		}
		return true;
	}
	/**
	 * Copies each line to the debug log until end of stream, which comes when the child closes
	 * that pipe, then closes the reader; errors are logged rather than thrown.
	 */
	public static void printstream(InputStream in)
	{
		try
		{
			Debug.out(0,"Output from server");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while((line = br.readLine())!= null)
				Debug.out(0,line);
			br.close();
		}catch(Exception e)
		{
			Debug.out(e);
		}
	}

    /**
     * Same constraint helpers as in the control panel: no fill, west anchor, zero weights, with
     * only the insets varying.
     */
    protected GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y, int grid_width, int grid_height) {
        return(createGBConstraintsObject(grid_x, grid_y, grid_width, grid_height, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0));
    }

    protected GridBagConstraints createGBConstraintsObject(int grid_x, int grid_y, int grid_width, int grid_height, int top, int left, int bottom, int right) {
        return(createGBConstraintsObject(grid_x, grid_y, grid_width, grid_height, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, top, left, bottom, right));
    }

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
        // With all insets zero the defaults are kept; (20, 0, 0, 0) gives the start button its
        // 20-pixel top gap.
        if ((top+bottom+left+right)>0)
            c.insets = new Insets(top, left, bottom, right);

        return(c);
    }

}

// End of file.
