/*
 * Checks that a tuple class can be served from the tuple space instead of the local classpath.
 * init clears the space and replaces any stored copy of the class with a fresh writeClass. It then
 * deletes the class file from the first classpath directory that holds it and points the space
 * class path at the space. Finally it writes one tuple of that class and asserts that a "Key1"
 * template counts exactly one match. main parses host and space name into the statics that init
 * uses.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ClassTuple;
import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceClientException;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class tstClassManager
{
	static String _host = "localhost";
	static String _tsName = "tstClassManager";

	String _testClass = "com.ibm.tspaces.test.tstClassManagerTuple";

	boolean _useClassManager = true;


	public void init()
	{
		tstClassManagerTuple mytuple = null;

		try
		{
			Debug.out("Attempting to open Space "+_tsName+"@"+_host);
			
			TupleSpace ts = new TupleSpace(_tsName, _host);      			       		
			ts.deleteAll();

			// create a tstClassManagerTuple object
			mytuple = new tstClassManagerTuple("Key1","Data1");
		
			// The tuple instance is built before its class file is deleted, so the class is
			// already loaded in this JVM.
			if( _useClassManager == true )
			{
				ClassTuple ct = ts.readClass(_testClass);
				if(ct != null)
				{
					Debug.out("Class "+_testClass+" is already at server.");
	
					// Removes the stored class so the writeClass below leaves one current copy at
					// the server.
					ClassTuple t = ts.takeClass(_testClass);
					Debug.out("Taken: "+t);

				}
				// write the class to tuple space
				ts.writeClass(_testClass);
				Debug.out("Wrote class to server");
	
				// remove the local class file so it has to come from the space
				deleteClassFile(_testClass);
		
				ts.setTSClassPath(_tsName); // non null....to get subsequent classes from TS
				Debug.out("Issued setTSClassPath for "+_tsName);
			}
		
			Debug.out("Writing Tuple "+mytuple);
			
			TupleID tid = ts.write(mytuple);

			Debug.out("Wrote "+tid);
			Debug.out("Counting 'Key1' tuple from TS.");

			// count the tuples that match a template keyed on "Key1"
			tstClassManagerTuple template = new tstClassManagerTuple("Key1");
			int count = ts.countN(template);
			Debug.out( "Count = " + count);
			// deleteAll at the start of init emptied the space, so the single write should give a
			// count of 1.
			Debug.asserted(count == 1);

		}
		catch( Exception tse)
        {
             Debug.out(tse);
        }
	}

	/**
	 * Turns the dotted class name into a relative file path and deletes it from the first
	 * classpath directory that contains it. It returns the result of the delete, or false if no
	 * directory entry holds the file.
	 */
	private boolean deleteClassFile(String className_) throws IOException, TupleSpaceClientException
    {
        String className = null;
        String binaryName = null;
        String classPath = null;

        className = className_;

        // look for the class file on disk
        try
        {
            classPath = System.getProperty("java.class.path");
			Debug.out("CLASSPATH="+classPath);
        }
        catch (SecurityException se)
        {
            throw new IOException("SecurityException while getting CLASSPATH for: " + className_);
        }

        if (classPath == null)
        {
            throw new IOException("No classpath! We cannot find loadable handler for: " + className_);
        }

       // each classpath directory gets the relative path of the class file appended

        binaryName = className.replace('.', File.separatorChar);
        // For example, com.ibm.tspaces.test.tstClassManagerTuple becomes
        // com/ibm/tspaces/test/tstClassManagerTuple.class where the separator is '/'.
        binaryName = binaryName + ".class";

		Debug.out("className = "+binaryName);

        //walk through classpath set file and search for path
        StringTokenizer st = new StringTokenizer(classPath,File.pathSeparator,false);

        while( st.hasMoreTokens() )
        {
            String temp = st.nextToken();
            Debug.out("ClassPath entry="+temp);            
			// ignore .jar and .zip files
            if( temp.endsWith(".jar") ||  temp.endsWith(".zip") )
            {
                Debug.out("Ignore the file");                
				continue;
			}

            // For example, an entry classes gives
            // classes/com/ibm/tspaces/test/tstClassManagerTuple.class.
            File file = new File( temp + File.separator + binaryName);

            if( file.exists() )  //found it?
            {
                boolean ok = file.delete();
                Debug.out("File "+file+" deleted "+ok);                
                // Only the first match is deleted, so a copy in a later directory could still be
                // found by the local loader.
                return ok;
            }

        }

		return false;

	}

	public static void usage()
	{
		System.out.println("** Command line parameters:");
		System.out.println("**");			
		System.out.println("**  java com.ibm.tspaces.test.ClassName [options]");
		System.out.println("**    -h hostname      Host name for server (localhost)");
		System.out.println("**");
		System.out.println("**    -n tsname        Space Name");
	}

	public static void main(String[] argv)
	{
		// Turns on Debug assertions so the count check in init can fail the test.
		Debug.setAssert(true);
		try
		{
    		// process parameter arguments
			for (int i = 0; i < argv.length; i++)
			{
				if( argv[i].equals("?") )
				{
					usage();
					return;
				}
				else if( argv[i].equals("-D") ) // debug mode?
				{
					Debug.setDebugOn(true);
				} 
				else if( argv[i].equals("-h") )
				{
					// If -h or -n is the last argument, the index runs past the array and the
					// catch below logs it; the defaults stay in place.
					i++;
					_host = argv[i];
				}
				else if( argv[i].equals("-n") )
				{
					i++;
					_tsName = argv[i];
				}
				else if( argv[i].startsWith("-") )
				{
					usage();
					return;
				}
			}
		}
		catch (Exception e)
		{
			Debug.out(e);
		}

		// create config for a non-persistent tuple space
		ConfigTuple config = new ConfigTuple();
		config.setOption("Persistence", Boolean.FALSE);

		try
		{
			Debug.out("Access Space@Server "+_tsName+"@"+_host);				       			
			tstClassManager t = new tstClassManager();
			t.init();	
			Debug.out("That's all!");
			// Exits with status 0 even when init has logged an exception, because init catches its
			// own errors.
			System.exit(0);
		}
		catch(Exception e)
		{
			Debug.out(e);
		}
	}	

	private static void pause(int time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch(Exception e)
		{
		}
	}
}
