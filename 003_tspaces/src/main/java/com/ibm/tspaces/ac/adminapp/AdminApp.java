package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.server.TsAclDBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.Principal;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Admin panel that logs into the "Admin" space, reads the ACL database and users table from it,
 * and edits them through the tree and list views.
 */
public class AdminApp
	extends JPanel
{
	private static final String TITLE_LINE = "T Spaces Administration";
	private static final String BUTTON_APPLY = " Apply ";
	private static final String BUTTON_CANCEL = " Cancel ";
	private static final String BUTTON_SHUTDOWN = " Shutdown ";
	static String _host = "localhost";
	private static int _port = -1;
	static String _user = "sysadmin";
	static String _pass = "";
	private static JFrame _frame = null;
	TsAclDBase _aclDB = null;
	Hashtable _userTable = null;
	AuthChecker _AuthChecker = null;
	TupleSpace _adminTS = null;
	AclTree _aclTree = null;
	AclList _aclList = null;
	static Class tsAclDBaseClass;
	static Class hashtableClass;

	public AdminApp()
	{
		// Login must succeed before anything else runs, since the tree and list are built from the
		// tuples it reads; failure ends the process.
		if(!doLogin())
		{
			JOptionPane.showMessageDialog(
				this,
				"Unable to Login to the T Spaces Server",
				"alert" ,
				JOptionPane.ERROR_MESSAGE
				);
			System.exit(1);
		}

		// todo:  should probably check for sysadmin permissions here.

		Principal sysadmin = _aclDB.getPrincipal(_user);
		Debug.out("sysadmin=" + sysadmin);

		// Setup acl tree list

		_aclTree = new AclTree(_aclDB,_AuthChecker);

		// Setup acl list

		_aclList = new AclList(_adminTS,sysadmin);

		// setup the gui

		setLayout(new BorderLayout());
		JLabel title = new JLabel(TITLE_LINE,0);
		add("North", add(title));

		_aclTree.setSize(300,200);
		add("Center",_aclTree);

		_aclList.setSize(300,200);
		add("East",_aclList);

		setupButtons();
	} // end of constructor

	/**
	 * Turns a missing class into an Error, so a lookup failure escapes the TupleSpaceException
	 * handler in doLogin.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
    		}
	}
	/**
	 * Log into T Spaces
	 *
	 * @return true if succesfull
	 */
	private boolean doLogin()
	{

		// prompt for credentials

		if(_pass.equals(""))
		{
			LoginDialog login = new LoginDialog(_frame);
			// The dialog splits "host:port" again, so a port already known is folded back into the
			// host text.
			if(_port != -1)
			{
				_host = _host+":"+_port;
			}
			login.setLoginDefaults(_host,_user, _pass);
			login.setVisible(true);

			// If the dialog was cancelled these come back as "", -1, "" and "", and the connection
			// attempt then fails.
			_host = login.getHost();
			_port = login.getPort();
			_user = login.getUser();
			_pass = login.getPassword();
		}

		Debug.out("Host="+_host);
		Debug.out("Port="+_port);
		Debug.out("User="+_user);
		Debug.out("Password="+(_pass.length()>0 ? "****" : ""));

		// get a tuplespace

		System.out.println("Allocate Admin@"+_host+":"+_port);
		try
		{
			_adminTS = new TupleSpace(
				"Admin",
				_host,
				_port,
				null,
				null,
				_user,
				_pass
				);
			// One attempt only, so a wrong host fails fast instead of retrying.
			_adminTS.setConnectionTries(1);

			// get the users access control database

			Tuple t = new Tuple(
				"ACLDB",
				new Field(tsAclDBaseClass != null ? tsAclDBaseClass :
				 (tsAclDBaseClass = classForName("com.ibm.tspaces.server.TsAclDBase")))
				);

			System.out.println("Read TSAclDBase");
			// read leaves the tuple in the space, so other servers still find the same database.
			Tuple ret = _adminTS.read(t);
			System.out.println("Tuple="+ret);

			// Field 1 is the value, field 0 the "ACLDB" key.
			_aclDB = (TsAclDBase)ret.getField(1).getValue();
			_AuthChecker = new AuthChecker();

			// get the users table

			t = new Tuple(
				"UsersTable",
				new Field(hashtableClass != null ? hashtableClass :
				  (hashtableClass = classForName("java.util.Hashtable")))
				);
			System.out.println("Read userTable");
			ret = _adminTS.read(t);
			System.out.println("Tuple="+ret);

			_userTable = (Hashtable)ret.getField(1).getValue();
			// The checker needs the users table before the tree can resolve principals.
			_AuthChecker.setUsers(_userTable);

			return true;
		}
		catch(TupleSpaceException tse)
		{
		    Debug.out(tse);
			return false;
		}
	}

	/**
	 * Main entrance into the app
	 *
	 * @param argv contains the command line arguments
	 */
	public static void main(String[] argv)
	{
		// expect -h for host, -D for debug,
		// anything else is taken as userid/password

		if(argv.length==0)
		{
			System.out.println("Syntax:  [ -h ServerHost]  userid/password");
		}

		// "-h" takes the next argument as host; a trailing "-h" with nothing after it throws
		// ArrayIndexOutOfBounds.
		for(int i=0;i<argv.length;i++)
		{
			if(argv[i].equals("-D"))
			{
				Debug.setDebugOn(true);
			}
			else if(argv[i].equals("-h"))
			{
				_host = argv[++i];
			}
			else
			{
				_user=argv[i];
				int n=0;
				// Only a '/' after at least one character splits; "bob" alone leaves the password
				// empty, which triggers the login dialog.
				if((n=_user.indexOf('/'))>0)
				{
					_pass=_user.substring(n+1);
					_user=_user.substring(0,n);
				}
			}
		}

		System.out.println("Host="+_host+" User="+_user+" Password="+(_pass.length()>0 ? "****" : ""));
		String errmsg="";

		try
		{
			_frame = new JFrame(TITLE_LINE);

			WindowListener l = new WindowAdapter()
			{
				public void windowClosing(WindowEvent e) { System.exit(0); }
			};


			_frame.addWindowListener(l);
			AdminApp app = new AdminApp();
			_frame.getContentPane().add("Center", app);
			// pack() right after overrides this size with the preferred size.
			_frame.setSize(800,200);
			_frame.pack();
			_frame.setVisible(true);
		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			System.exit(1);
		}
	}


	/**
	 * Save method performed when the Save button is pressed
	 */
	protected void saveAction()
	{
		Debug.out("Save");

		// need to save state if tree was modified or acl list was modified

		try
		{

			// Users table and ACL database are rewritten together whenever either view changed.
			if(_aclTree.isModified() ||
			   _aclList.isModified())
			{

				Debug.out("need to save state");

				AuthChecker.writeUserFileTuple(_adminTS,
											   _userTable);

				TsAclDBase.writeAclDBaseTuple(_adminTS,
											  _aclDB);

				// Individual ACL tuples are written only for list edits, after the database tuple.
				if(_aclList.isModified())
				{
					_aclList.writeModifiedAcls();
				}

				// Set update flag for running TSs to read new aclDB

					_adminTS.command(
						"SetUpdateFlag",
						new Tuple());

				// Flags are cleared only when every write succeeded; an exception leaves them set
				// so Apply can retry.
				_aclTree.setModified(false);
				_aclList.setModified(false);
			}

			// we may have changed things now, get an updated acl list

			_aclList.refresh();

		}
		catch (TupleSpaceException  tse)
		{
			Debug.out(tse);
			JOptionPane.showMessageDialog(
				this,
				"Unable to save changes to the T Spaces Server: " + tse.getMessage(),
				"alert" ,
				JOptionPane.ERROR_MESSAGE
				);
		}
    	}

	/**
	 * Create the button panel and its actions
	 */
	private void setupButtons()
	{
		// create the actual button object used when laying out the buttons
		JButton apply    = new JButton(BUTTON_APPLY);
		JButton cancel   = new JButton(BUTTON_CANCEL);
		JButton shutdown = new JButton(BUTTON_SHUTDOWN);

		// create a new panel to put the buttons in
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER,15,15));
		setFont(new Font("Dialog",Font.BOLD,15));

		panel.add(apply);
		apply.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					saveAction();
				}
			});

		panel.add(cancel);
		cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Debug.out("Cancel");
					TupleSpace.cleanup();
					System.exit(0);
				}
			});

		panel.add(shutdown);
		shutdown.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Debug.out("Shutdown");
					try
					{
						TupleSpace.shutdown(_host,_port,_user,_pass);
						TupleSpace.cleanup();
					}
					catch(Exception tse)
					{
						Debug.out(tse);
					}
					System.exit(0);
				}
			});

		// Add the panel with buttons south in this panel
		add("South", panel);
	} // end of setupButtons()


}
