package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;

import java.io.Serializable;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;

/** Access control test.
 * <p>
 * Opens the space and a second space whose name ends in "X".  If the
 * first space does not exist yet, both are created, the first one
 * persistent and protected by an ACL built from the given user.
 * Writes two tuples, reads the first and takes the second, and
 * optionally destroys both spaces.  The user id and password are taken
 * from the last command line argument in the form userid/password.
 */

public class tstAcl implements AclFactory.DefaultPermissions
{
/**
 * Parses options in order and then opens or creates the space; any TupleSpaceException not caught
 * by an inner block ends the run with exit code 1.
 */
public static void main(String[] argv)
{

	String  host		= "localhost";
	int 		Port		= 8200;
	String	MyTsName    = "tstAcl";
	String	MyUserid    = "anonymous";		// default my name
	String	MyPassword  = "";				// default my password

	int n;
	Tuple t1;
	boolean DestroyOK = false;

    // process parameter arguments 

	// IF no parameters print help 
	if( argv.length == 0)
	{
		PO("Syntax:  [ -h ServerHost] [-n tsName] [-destroy] userid/password");
	}

	// "-h" and "-n" consume the next argument, so either one given last throws
	// ArrayIndexOutOfBoundsException.
	for (int i = 0; i < argv.length; i++)
	{
		if( argv[i].equals("-D") ) // debug mode?
		{
			Debug.setDebugOn(true);
		}
		else if( argv[i].equals("-h") )	// Host name?
		{
			i++;
			host = argv[i];
		}
		else if( argv[i].equals("-destroy") ) 
		{
			DestroyOK = true;
		}
		else if( argv[i].equals("-n") ) 
		{
			i++;
			MyTsName = argv[i];
		}
		else				// last token
		{
			MyUserid = argv[i];
			// Only a slash after the first character splits the token; "bob" keeps the empty
			// default password and "/pw" stays whole as the user id.
			if( (n = MyUserid.indexOf('/')) > 0)
			{
				MyPassword =  MyUserid.substring(n + 1 );
				MyUserid   =  MyUserid.substring(0, n);
			}
		}

	} // END PARSE ARGS

	// Only whether a password is set gets printed, never the password itself.
	Debug.out(0,"Host="+host+" TSName="+MyTsName+" User="+MyUserid+" Password="+(MyPassword.length() == 0 ? "" : "****"));

	// Construct a TupleSpace object.  TupleSpace is the main entry point
	// to the T Spaces API.  A new TupleSpace object is needed for
	// communication with this TupleSpace server.

	TupleSpace ts = null;
	TupleSpace tsx = null;

	// set the user id and password used for access control
	TupleSpace.setUserName(MyUserid);
	// Both the user name and the password are static, so they apply to every TupleSpace opened
	// later in this process.
	TupleSpace.setPassword(MyPassword);

	try
	{

		// create proper tuple space
    
		Debug.out("T Spaces Version = "+TupleSpace.getVersion());

		// If the tuple space is already created just
		// create a proxy to it.  If the space is not created
		// create it with the desired properties.  In this
		// example we are creating a persistent space.

		boolean Created = TupleSpace.exists(MyTsName,host);

		// Existing spaces are opened as they are, so the ACL and persistence options below apply
		// only when the space is first created.
		if( Created )
		{
			Debug.out(0,"TupleSpace "+ MyTsName + " already created.");
			ts = new TupleSpace(MyTsName, host);
			tsx = new TupleSpace(MyTsName+"X", host);
		}
		else
		{
			Debug.out(0,"TupleSpace " + MyTsName + " being created with " + MyUserid  + " as creater.");
			ConfigTuple config = new ConfigTuple();
			config.setOption("Persistence", Boolean.TRUE);

		    // define ACL to be used with the TS

			String creater;
			if( MyUserid != null)
				creater = MyUserid;
			else
				creater = "anonymous";

			AclEntry ae1 = AclFactory.createAclEntry("Users", P_RW); // members of Users may read and write
			// The entry is created with read permission and then made negative, so the read
			// permission becomes a denial for guest.
			AclEntry ae2 = AclFactory.createAclEntry("guest", P_READ); // guest is denied read
			ae2.setNegativePermissions(); // Setup the negative Permissions
			// The creator gets owner permission in addition to read and write.
			AclEntry ae3 = AclFactory.createAclEntry(creater,new Permission[] {P_READ, P_WRITE, P_OWNER});

			// List
			Acl MyAclList = AclFactory.createAcl(MyTsName,creater,new AclEntry[] {ae1, ae2, ae3});

			// WRAP IN TUPLE

			Tuple entry = new Tuple((Serializable)MyAclList);
			Debug.out("ACL List: "+MyAclList);
			Debug.out("entry1: "+ae1);
			Debug.out("entry2: "+ae2);
			Debug.out("entry3: "+ae3);

			PO("Attempting to open TupleSpace " + MyTsName + "@" + host);

			// The port is given literally here, so the Port variable has no effect on where the
			// spaces are created.
			ts = new TupleSpace(MyTsName, host, 8200, config, entry, MyUserid, MyPassword );
			// The "X" space is opened with no config and no ACL entry, only the same user id and
			// password.
			tsx = new TupleSpace(MyTsName+"X", host, 8200, null, null, MyUserid, MyPassword );
		}



	try { // write 2 tuples 

		PO("Try Write");

		t1 = new Tuple("Key1", "Data1");
 		ts.write(t1); // write first tuple
		// The same tuple goes into both spaces; only the first space holds the second tuple.
		tsx.write(t1);  // write same tuple for eXclusive
		PO("Wrote "+t1);
 
		Tuple t2 = new Tuple("Key2", "Data2");
 		ts.write(t2); // write second unique tuple
		PO("Wrote "+t2);
 
	} catch (Exception tse)
	{
		Debug.out(tse);
		System.exit(1);
	}	

	try { // read the first tuple

		PO("Try Read");

		// The template matches on "Key1" plus any String in the second field.
		Tuple tmp1 = new Tuple("Key1", new Field(String.class));
		Tuple t3 = ts.read(tmp1);
		PO("Read " + t3);

	} catch (TupleSpaceException tse)
	{
			Debug.out(tse);
			System.exit(1);
	}	

	try { // take the second tuple
		PO("Try take");

		Tuple tmp = new Tuple("Key2", new Field(String.class));
 		// take removes the tuple, so a second run finds only "Key1" tuples left to read in the
 		// first space.
 		Tuple rc  = ts.take(tmp);
		PO("Take " + rc);

	} catch (TupleSpaceException tse)
	{
			Debug.out(tse);
			System.exit(1);
	}	

	// Without -destroy both spaces survive, and the persistent first space still exists on the
	// next run.
	if( DestroyOK == true )
	{
	try { 
		PO("Try destroy()");

		ts.destroy();
		if( TupleSpace.exists(MyTsName,host) )
		{
			Debug.out(0, "Space remains after destroy()");
		}
		else
			PO("space destroy OK");

		tsx.destroy();
		if( TupleSpace.exists(MyTsName+"X",host) )
		{
			Debug.out(0, "Space X remains after destroy()");
		}

	} catch (TupleSpaceException tse)
	{
			Debug.out(tse);
			System.exit(1);
	}	
	}
	
	TupleSpace.cleanup();
	Debug.out(0,"tstAcl OK");
	// The run exits with status 1 even after the success message is printed.
	System.exit(1);

	}
	 catch (TupleSpaceException tse)
	{
		Debug.out(tse);
		System.exit(1);
	}
}


public static void PO(String printString )
{
	Debug.out(printString);
}

public static void printStartBanner()
{
	PO("||||||||||||||||||||||||||||||||||||||||||||||||");
	PO("||   Test #6  Example 4 ||||||||||||||||||||||||");
	PO("||||||||||||||||||||||||||||||||||||||||||||||||");

	PO("TSpaces Version = "+TupleSpace.getVersion());
}

public static void printFinishBanner()
{
	PO("+==============================================+");
	PO("|----------- All done with Test #6 ------------|");
	PO("+==============================================+");
}

}
