/*
 * Shows a modal dialog that collects a T Spaces host, user and password, and hands them out only
 * if the user confirmed. Callers set defaults with setLoginDefaults or the setters, then call
 * setVisible(true), which builds the prompt from those defaults and blocks until OK or Cancel
 * disposes the dialog. Afterwards the getters return the entered values. verifyInput splits an
 * optional ":port" suffix off the host text to fill the port.
 */
package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog
{
private static final boolean MODAL=true;
private static final String HEADERLINE="Enter Login Information for T Spaces Administration";
private static final String BUTTON_OK="  OK  ";
private static final String BUTTON_CANCEL="Cancel";
/**
 * Set only when OK is pressed and verifyInput accepts the fields; while it is false every getter
 * returns an empty string or -1.
 */
protected boolean _OK=false;
private JTextField _HostField;
private JTextField _UserField;
private JPasswordField _PassField;

// these can be set with setUser, setHost, and setPassword
// and can be returned with getUser,getHost and getPassword

private String _Host="localhost";
private String _User="";
private String _Pass="";
/**
 * Stays -1 until verifyInput succeeds, then holds either the parsed port suffix or 8200.
 */
private int    _Port=-1;

protected JPanel outerPanel = new JPanel();

	/**
	 * Create the modal login dialog.
	 */
	public LoginDialog(Frame parent)
	{
		super(parent,"Login",MODAL);
		getContentPane().add(outerPanel);
	}
	/**
	 * Get the host
	 *
	 * @return String containing the host
	 */
	public String getHost()
	{
		// A cancelled or closed dialog yields "" here even if a default host was set, so callers
		// see blank credentials rather than the defaults.
		return (_OK==true ? _Host : "");
	}
	/**
	 * Get the password
	 *
	 * @return String containing the password
	 */
	public String getPassword()
	{
		return (_OK==true ? _Pass : "");
	}
	/**
	 * get the port
	 *
	 * @return integer containing the Port
	 */
	public int getPort()
	{
		return (_OK==true ? _Port : -1);
	}
	/**
	 * Get the user
	 *
	 * @return String containing the user
	 */
	public String getUser()
	{
		return (_OK==true ? _User : "");
	}
	/**
	 * @return true if the "OK" button was pressed
	 */
	public boolean isOK()
	{
		return _OK;
	}

	public static void main(String args[])
	{
		JFrame frame = new JFrame();
		frame.setVisible(true);
		LoginDialog login = new LoginDialog(frame);
		login.setVisible(true);

		Debug.out("Host="+login.getHost());
		Debug.out("Port="+login.getPort());
		Debug.out("User="+login.getUser());
		Debug.out("Password="+(login.getPassword().length()>0 ? "****" : ""));
		Debug.out("Done");

	}


	/**
	 * Set the host
	 *
	 * @param value contains the host
	 */
	public void setHost(String value)
	{
		_Host = (value == null ? "" : value);
	}
	/**
	 * Set the defaults into the login prompt
	 */
	public void setLoginDefaults(String host,String user,String password)
	{
		_Host = ( host == null ? "" :  host);
		_User = ( user == null ? "" :  user);
		_Pass = ( password == null ? "" :  password);
	}
	/**
	 * Set the password
	 *
	 * @param value contains the password
	 */
	public void setPassword(String value)
	{
		_Pass = (value == null ? "" : value);
	}
	/**
	 * Set the user
	 *
	 * @param value contains the user
	 */
	public void setUser(String value)
	{
		_User = (value == null ? "" : value);
	}


	/**
	 * The components are built at show time rather than in the constructor, so defaults set after
	 * construction appear in the fields.
	 */
	public void setVisible(boolean visibleFlag)
	{

		if (visibleFlag == true)
		{
			getContentPane().setLayout(new BorderLayout(5,5));

			JPanel panel = new JPanel();
			setupPrompt(panel);
			getContentPane().add("Center", panel);

			JButton ok = new JButton(BUTTON_OK);
			JButton cancel = new JButton(BUTTON_CANCEL);

			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
			setFont(new Font("Dialog", Font.BOLD, 15));

			panel.add(ok);
			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Debug.out("OK");

					// When verifyInput rejects the input the dialog stays open, with focus already
					// moved to the field to correct.
					if(verifyInput())
					{
						_OK=true;
						dispose();
					}
				}
			});

			panel.add(cancel);
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Debug.out("Cancel");
					// Disposes without setting _OK, so the getters report empty values and port
					// -1.
					dispose();
				}
			});

			getContentPane().add("South", panel);

			pack();
			validate();
		}

		// With MODAL true, this call blocks until dispose, which is why callers can read the
		// getters on the very next line.
		super.setVisible(visibleFlag);
	}
	private void setupPrompt(JPanel panel)
	{
		panel.setLayout(new BorderLayout(5,5));

		// Header panel
		JPanel p = new JPanel();
		p.setFont(new Font("TimesRoman",Font.BOLD, 16));
		JLabel l = new JLabel(HEADERLINE);
		p.add(l);
		panel.add("North",p);

		// Contents
		JPanel contents = new JPanel();
		contents.setLayout(new GridLayout(3,1,10,10));

		contents.setFont(new Font("Courier",Font.BOLD,14));

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.RIGHT));
		l = new JLabel("TSpaces Host:");
		_HostField = new JTextField(33);
		_HostField.setFont(new Font("Courier",Font.BOLD,14));
		_HostField.setText(_Host);
		p.add(l);
		p.add(_HostField);
		contents.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.RIGHT));
		l = new JLabel("User:");
		_UserField = new JTextField(33);
		_UserField.setFont(new Font("Courier",Font.BOLD,14));
		_UserField.setText(_User);
		p.add(l);
		p.add(_UserField);
		contents.add(p);

		p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.RIGHT));
		l = new JLabel("Password:");
		_PassField = new JPasswordField(33);
		_PassField.setFont(new Font("Courier",Font.BOLD,14));
		_PassField.setText(_Pass);
		_PassField.setEchoChar('*');
		p.add(l);
		p.add(_PassField);

		contents.add(p);

		// Set focus
		if(_Host.length()==0) _HostField.requestFocus();
		else {
			// Focus goes to the first empty field, checking host then user, and lands on the
			// password field when both are filled.
			if(_User.length()==0) _UserField.requestFocus();
			else _PassField.requestFocus();
		}

		panel.add("Center", contents);
	}
	private boolean verifyInput()
	{
		_Host = _HostField.getText();
		_User = _UserField.getText();
		_Pass = new String(_PassField.getPassword());
		Debug.out(_Host+";"+_User+";"+(_Pass.length()>0 ? "****" : ""));

		// Empty fields are rejected in order host, user, password; only the first empty one gets
		// focus and the method returns false.
		if(_Host.length()==0)
		{
			_HostField.requestFocus();
		}
		else if(_User.length()==0)
		{
			_UserField.requestFocus();
		}
		else if(_Pass.length()==0)
		{
			_PassField.requestFocus();
		}
		else
		{
			// For "server:9000", i is 6, _Port becomes 9000 and _Host becomes "server"; "server"
			// alone gets port 8200. Because i must be above 0, ":9000" is treated as having no
			// port and is kept whole as the host.
			int i = _Host.indexOf(":");
			if(i>0)
			{
				try
				{
					_Port = Integer.parseInt(_Host.substring(i + 1));
				}
				catch(Exception e)
				{
					// A suffix that is not a number, as in "server:abc", keeps the dialog open
					// with focus on the host field and leaves _Host unsplit.
					System.out.println(e);
					_HostField.requestFocus();
					return false;
				}
				_Host = _Host.substring(0,i);
			}
			else
			{
				_Port=8200;
			}
			// A single space passes the non-empty check above but is turned into an empty password
			// here.
			if(_Pass.equals(" ")) _Pass="";
			return true;
		}
		return false;
	}
}
