/*
 * Keeps a table that maps user ids to SHA-1 keys made from passwords, and checks credentials
 * against it. The credentials come either from an object stream or as direct arguments.
 * getKeyFromPassword turns a password into a key, and clientLogin writes the user id and key in
 * the same order that the stream form of authenticate reads them. The table must be supplied
 * through setUsers or storePassword before authenticate or verifyUser is called, since both
 * dereference it. The table can be saved to or loaded from a serialized file, or from one tuple
 * named USERS_TUPLE in a TupleSpace.
 */
package com.ibm.tspaces.ac;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceCommunicationException;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Check the user against the storeed passwords.  If the user is validate
 * then we return true else false.
 */
public class AuthChecker
{
  /**
   * First field of the tuple that holds the user table; the read and write templates match on this
   * name plus a Hashtable-typed field.
   */
  public static final String USERS_TUPLE="UsersTable";

  private String _Seed;
  private Hashtable _Users;
  private String            _User; // user id of the caller
  MessageDigest _MD=null;

  /****************************************************************************/
  /**
   * Constructor for AuthChecker
   */
  public AuthChecker()
         throws TupleSpaceCommunicationException
    {
	try
	    {
		// Failure to obtain the digest is rethrown as a TupleSpaceCommunicationException, so no
		// instance exists without _MD.
		_MD = MessageDigest.getInstance("SHA-1");
	    }
	catch (Exception e)
	    {
		Debug.out(e);
		throw new TupleSpaceCommunicationException(e.getMessage());
	    }
    }


  /**
   * Client is challenged for userid and password.  If the password
   * techniques match then authentication will suceed.
   */
  public boolean authenticate(ObjectInputStream objectIn_)
                 throws TupleSpaceServerException
  {

     boolean result = false;

     BigInteger pwKey=null;
     try
       {
          // The user id is read before the password object, matching the write order in
          // clientLogin.
          _User = (String) objectIn_.readObject();
          // get knowledge if stored in clear or as big integer
          Object obj = objectIn_.readObject();
          // A String is hashed here, and any other object is cast to BigInteger and compared as
          // is. Any other type throws ClassCastException out of this method.
          if (obj instanceof String) 
            {
               String p = (String) obj;
               pwKey = getKeyFromPassword(p);
	    }
          else pwKey = (BigInteger) obj;
          BigInteger mypwKey = (BigInteger) _Users.get(_User);
          // An unknown user gives false, just as a wrong password does; only the log message
          // differs.
          if (mypwKey == null) 
            {
 	       result = false;      
               Debug.out("Invalid userid "+_User );
            }
          else if (pwKey.equals(mypwKey)) 
                 {
                    result = true;
                    Debug.out("Validated user " +_User);
                 }
          else 
            {
                    result = false;
                    Debug.out("Invalid password from userid "+_User );
            }
        }
      catch (IOException ioe)
         {
           Debug.out("Client Authentication: "
                       + ioe.getMessage());
           // An IOException becomes a server exception, while a ClassNotFoundException is only
           // logged and the method returns false.
           throw new TupleSpaceServerException("Connection reset during client authentication");
         }
      catch (ClassNotFoundException e)
        {
            Debug.out(e);
        }
      return result; 
  }

  /**
   * Test if the user_/password_ combination is valid
   */
  public boolean authenticate(String user_, Object password_)
                 throws TupleSpaceServerException
  {

     boolean result = false;

     BigInteger pwKey=null;
     try
       {
          // _User is set even when the check fails, so getUser returns the last id tried, not the
          // last one validated.
          _User = user_;
          // get knowledge if stored in clear or as big integer
          Object obj = password_;
          if (obj instanceof String) 
            {
               String p = (String) obj;
               pwKey = getKeyFromPassword(p);
	    }
          else pwKey = (BigInteger) obj;
          BigInteger mypwKey = (BigInteger) _Users.get(_User);
          if (mypwKey == null) 
            {
 	       result = false;      
               Debug.out("Invalid userid "+_User );
            }
          else if (pwKey.equals(mypwKey)) 
                 {
                    result = true;
                    Debug.out("Validated user " +_User);
                 }
          else 
            {
                    result = false;
                    Debug.out("Invalid password from userid "+_User );
            }
        }
      catch (Exception e)
         {
           // Every exception, including a null table or a wrong password type, is logged here and
           // ends in false.
           Debug.out(0,e);
         }
      return result; 
  }

  /**
   * Turns the checked ClassNotFoundException into an Error so it can be used inside field
   * initializer expressions.
   */
  static Class loadClass(String className)
     {
        try 
          {  return Class.forName( className );
          } 
        catch( ClassNotFoundException  forName  ) 
          {  throw new NoClassDefFoundError( forName.getMessage() );
          }
      }


  /****************************************************************************/
  /**
   * Send the userid and password to server.
   */
  public void clientLogin(ObjectOutputStream oos_, String user_, String password_)
              throws IOException
  {
     // The key, not the plain password, is written, so the server compares it directly in the
     // BigInteger branch.
     BigInteger pwKey =getKeyFromPassword(password_);
     oos_.writeObject(user_);
     oos_.writeObject(pwKey);
  }

    public boolean contains(String user)
    {
	return _Users.containsKey(user);
    }


  public BigInteger getKeyFromPassword(String password) {

        // A null password is treated as empty, so null and "" produce the same key.
        if (password == null) password="";
        byte[] pwBytes= new byte[password.length()*2];
        for (int i=0;i<password.length();i++)
        {
           char c=password.charAt(i);
           // Each char becomes two bytes, high then low; for example "A" (0x0041) gives {0x00,
           // 0x41}.
           pwBytes[i*2]= (byte) (c>>8);
           pwBytes[i*2+1]= (byte) c;
        }

        byte[] hash=_MD.digest(pwBytes);
        // The 20-byte SHA-1 hash is read as a signed two's-complement number, so the key can be
        // negative.
        BigInteger key = new BigInteger(hash);
        return key;

  }

  /****************************************************************************/
  /**
   * Get the user associated with the given client.  We can only get a user
   * if the Userid/password was validate against the stored passwords.
   */
  public String getUser()
  {
    return (_User);
  }


  /****************************************************************************/
  /**
   * Get usertable as an Enumeration
   */
  public Enumeration getUserElements()
  {
    return _Users.keys();
  }

  /**
   * Get usertable 
   */
  public Hashtable getUsers()
  {
    // Returns the live table, so changes made through it affect later checks.
    return _Users;
  }

  /**
   * Get UserTable from File
   */
  static public Hashtable readUserFile(String filename)
  {
     Hashtable users=null;
     try
     {
        ObjectInputStream ois = new ObjectInputStream(
                                            new FileInputStream(filename));
        // A missing or unreadable file is logged and yields null; contents of another class throw
        // ClassCastException.
        users=(Hashtable) ois.readObject();
     }
     catch (IOException ioe)
     {
       if (Debug.ON) Debug.out(ioe);
     }
     catch (ClassNotFoundException cnf)
     {
       Debug.out(cnf);
       cnf.printStackTrace();
     }
     // Need to set this to a blank hashtable
     // if it is null...
     return(users);
  }

  /**
   * Get UserTable from TupleSpace
   */
  static public Hashtable readUserFileTuple(TupleSpace ts)
  {
     Hashtable userTable=null;
     try
     {
        // The typed field matches any Hashtable value, and the Class object is looked up once and
        // cached in _class.
        Tuple template = new Tuple(USERS_TUPLE,
                 new Field(_class !=null ? _class : ( _class =
	               loadClass( "java.util.Hashtable"))));
        // A read leaves the tuple in place; if no tuple matches, result is null and so is the
        // returned table.
        Tuple result = ts.read(template);
        if (result != null)
          userTable =(Hashtable) result.getField(1).getValue();
      }
     catch (TupleSpaceException ioe)
       {
         Debug.out(ioe);
       }
     return(userTable);
  }


  public void setSeed(String seed)
  {
    _Seed = seed;
  }



  /**
   * Set the user table
   */
  public void setUsers(Hashtable users_)
  {
    _Users=users_;
  }

    public void storePassword(String user, String password)
    {
	// The table is created on first store with capacity 100 and load factor 0.75; storing an
	// existing user replaces its key.
	if (_Users==null) _Users = new Hashtable(100,(float)0.75);
	BigInteger pwkey = getKeyFromPassword(password);
	_Users.put(user,pwkey);
    }

  /**
   * Test if the user_/password_ combination is valid
   */
  public boolean verifyUser(String user_, String password_)
  {
     BigInteger pwKey = getKeyFromPassword(password_);
     // For an unknown user mypwKey is null, and equals(null) gives false.
     BigInteger mypwKey = (BigInteger)_Users.get(user_);
     return(pwKey.equals(mypwKey)) ;
  }


  /**
   * Write the UserTabble to file
   */
  static public void writeUserFile(String filename, Hashtable hashtable)
  {
     try
     {
        ObjectOutputStream oos = new ObjectOutputStream(
                                        new FileOutputStream(filename));


        try
        {
           oos.writeObject(hashtable);
        }
        finally
        {
           // Closing in finally releases the file even when the write fails; errors are only
           // logged.
           oos.close();
        }
     }
     catch (IOException ioe)
       {
         Debug.out(ioe);
       }

  }

  /**
   * Write the UserTabble to to Tuplespace
   */
  static public void writeUserFileTuple(TupleSpace ts, Hashtable userTable)
  {
     try
     {
       Tuple template = new Tuple(USERS_TUPLE,
                 new Field(_class != null ? _class : ( _class =loadClass( "java.util.Hashtable"))));

       // Existing user-table tuples are deleted first, so a later read finds the table written
       // here.
       ts.delete(template);
       Tuple userTuple = new Tuple(USERS_TUPLE,userTable);
       ts.write(userTuple);
    }
     catch (TupleSpaceException ioe)
       {
         Debug.out(ioe);
       }
  }

  /**
   * Cached Class for java.util.Hashtable, filled the first time a template is built.
   */
  static Class _class;

}
