/*
 * Checks user passwords against a table that maps user names to BigInteger keys, each key being
 * the SHA-1 digest of the password's characters taken two bytes at a time. The table is installed
 * with setUsers or built up with storePassword. It can be saved and loaded as a serialized
 * Hashtable in a file, or as the Hashtable field of a "UsersTable" tuple in a tuple space.
 * authenticate and verifyUser look users up in that table, so it must be set first. setUsers,
 * storePassword and the four static load and save methods check the invoke permission through
 * AccessController whenever access control is on.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceCommunicationException;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.ac.TSAccessPermission;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class performs authentications of users using the 
 * SHA1 Message Digest of the password.
 */

public class AuthChecker implements TSLogTypes {

	/**
	 * tuple name for user access table
	 */
    public static final String USERS_TUPLE="UsersTable";

	/**
	 * password key producer
	 */
	MessageDigest _MD = null;
	private String _Seed;
    /**
	 * list of users
	 */
	private Hashtable _Users;

	private static TSLogger _log = TSLogger.getLogger();
	private static String _className="com.ibm.tspaces.server.AuthChecker";

	public AuthChecker() throws TupleSpaceCommunicationException {
		/**
		 * Create validate Object
		 */
		try {
			// Without a SHA-1 digest the constructor throws, so no checker exists that cannot
			// hash.
			_MD = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
                        if (TSLogger.traceOn)
                                _log.exception(512L, _className, "<init>", e);
			throw new TupleSpaceCommunicationException("AUTH0001", e);
		}
	}

	/**
	 * Compares the key derived from the supplied password (or the supplied
	 * BigInteger key) with the key stored in the user table.
	 */
	public Tuple authenticate(String user_, Object password_, String version_) throws TupleSpaceServerException {

		boolean validated = false;
        Tuple valid=null; 

		try {
			BigInteger pwKey, mypwKey;
			Object obj=password_;
			// A String is hashed here; any other object must already be the BigInteger key, and
			// any other type fails the cast and is caught below.
			if (obj instanceof String) {
				String passwordValue = ((String) obj);
				pwKey = getKeyFromPassword(passwordValue);
			} else {
				pwKey = (BigInteger) obj;
			}

			mypwKey = (BigInteger) _Users.get(user_);
			// An unknown user yields a null key and is rejected without comparing.
			if (mypwKey == null) {
				validated = false;
				if (TSLogger.messageOn)
					_log.message(295426, _className, "authenticate", "TS_AUTH0006W", user_);
			} else if (pwKey.equals(mypwKey)) {
				validated = true;
				if (TSLogger.messageOn)
					_log.message(295425, _className, "authenticate", "TS_AUTH0007I", user_);
			} else {
				validated = false;
				if (TSLogger.messageOn)
					_log.message(295426, _className, "authenticate", "TS_AUTH0008W", user_);
			}

			// Both outcomes return a (user, version, Boolean) tuple, and the Boolean holds the
			// verdict.
			if (validated) {
				valid = new Tuple(user_, version_, Boolean.TRUE);
			} else {
				valid = new Tuple(user_, version_, Boolean.FALSE);
			}
        } catch (Exception e) {
            // Null is returned only on an exception, for example a bad password type or no table
            // set yet.
            validated = false;
			valid = null;
			_log.exception(270848L, _className, "authenticate", e);
		}

		return valid;
    }
 
	/**
	 * Returns false for an unknown user, since equals(null) is false; unlike authenticate it
	 * throws if no table has been set.
	 */
	boolean verifyUser(String user, String password) {	
		BigInteger pwKey, mypwKey;
		pwKey = getKeyFromPassword (password);
		mypwKey = (BigInteger) _Users.get(user);
		return pwKey.equals(mypwKey);
	}

    public void setUsers(Hashtable users) {
		if (TSReference.isAccessControl())
			AccessController.checkPermission(TSAccessPermission._pInvoke);

		// Keeps the caller's Hashtable itself, so later storePassword calls change that same
		// table.
		_Users = users;
    }
 
    Hashtable getUsers() {
		return _Users;
    }
 
	public Enumeration getUserElements() {
		return _Users.keys();
	}

	public boolean contains(String user) {
		return _Users.containsKey(user);
	}
	
	
	/**
	 * set user, password in user table with SHA1 key result.
	 */
	public void storePassword(String user, String password) { 
		if (TSReference.isAccessControl())
			AccessController.checkPermission(TSAccessPermission._pInvoke);
		// The table is created lazily on the first store; storing an existing user overwrites
		// their key.
		if (_Users == null)
			_Users = new Hashtable (100, 0.75f);
		BigInteger pwkey = getKeyFromPassword(password);

		_Users.put(user, pwkey);
    }
 
	/**
	 * Read Hashtable of users and password keys from a file
	 */
	public static Hashtable readUserFile(String filename){

		if (TSReference.isAccessControl())
			AccessController.checkPermission(TSAccessPermission._pInvoke);

		Hashtable users = null;
		try {
	    	ObjectInputStream ois = new
					ObjectInputStream(
					 new FileInputStream( filename ) );

		 	// The file must hold a serialized Hashtable; I/O and class-loading errors are logged
		 	// and give a null result.
		 	users = (Hashtable) ois.readObject();

		} catch (java.io.IOException ioe) {
			if (TSLogger.traceOn)
				_log.exception(270848L, _className, "readUserFile", ioe);
		} catch (ClassNotFoundException cnf) {
			if (TSLogger.traceOn)
				_log.exception(270848L, _className, "readUserFile", cnf);
		}
		return users;
	}
	
	/**
	 * writes the Hashtable of users and password keys to the user file.
	 */
	static public void writeUserFile(String filename, Hashtable hashtable) {

		if (TSReference.isAccessControl())
			AccessController.checkPermission(TSAccessPermission._pInvoke);

		try {
	    	// Any existing file at this name is overwritten.
	    	ObjectOutputStream oos = new
				ObjectOutputStream(
				new FileOutputStream( filename ) );

		 	oos.writeObject(hashtable);
		 	oos.close();

		} catch (java.io.IOException ioe) {
			if (TSLogger.traceOn)
				_log.exception(270848L, _className, "writeUserFile", ioe);
		}
	}


	/**
	 * Read Hashtable of users and password keys from a tuple
	 */
	public static Hashtable readUserFileTuple(TupleSpace ts){

		if (TSReference.isAccessControl())
			AccessController.checkPermission(TSAccessPermission._pInvoke);

		Hashtable userTable = null;

		try {
			// The template matches a tuple whose first field is USERS_TUPLE and whose second is
			// any Hashtable; field 1 of the result is the table.
			Tuple template = new Tuple(USERS_TUPLE, 
				new Field(class$java$util$Hashtable == null ? (class$java$util$Hashtable = class$("java.util.Hashtable")) : class$java$util$Hashtable));

			Tuple result = ts.read(template);
			if (result != null) {
				userTable = (Hashtable) result.getField(1).getValue();
			}
		} catch (TupleSpaceException tse) {
			if (TSLogger.traceOn)
				_log.exception(270848L, _className, "readUserFileTuple", tse);
		}
		return userTable;
	}
	
	/**
	 * writes the Hashtable of users and password keys into the user file in the tuple space.
	 */
	static public void writeUserFileTuple(TupleSpace ts, Hashtable userTable) {

		if (TSReference.isAccessControl())
			AccessController.checkPermission(TSAccessPermission._pInvoke);

		try {
			Tuple template = new Tuple(USERS_TUPLE, 
				new Field(class$java$util$Hashtable == null ? (class$java$util$Hashtable = class$("java.util.Hashtable")) : class$java$util$Hashtable));
			// The delete with the same template runs before the write, so the stored table is
			// replaced rather than joined by a second one.
			ts.delete(template);

			Tuple userTuple = new Tuple(USERS_TUPLE, userTable);
			ts.write(userTuple);

		} catch (TupleSpaceException tse) {
			if (TSLogger.traceOn)
				_log.exception(270848L, _className, "writeUserFileTuple", tse);
		}

	}
	
	/**
	 * produce a SHA1 key from the password.
	 */
	public BigInteger getKeyFromPassword (String password)
	{
		// Null is hashed as the empty string, so the two give the same key.
		if (password == null)
			password = "";
        int len = password.length();
        // Each char becomes two bytes, high byte first, so "Ab" becomes 0x00 0x41 0x00 0x62.
        byte[] pwBytes = new byte[len*2];
        for (int i = 0; i < len; i++)
        {
            char c = password.charAt(i);
            pwBytes[i*2] = (byte)(c >> 8);
            pwBytes[i*2 + 1] = (byte)c;
        }
		// digest also resets the shared MessageDigest, so each call starts from a fresh state.
		byte hash[] = _MD.digest(pwBytes); 
		// The hash is read as a signed two's-complement number, so a key may be negative; equals
		// compares the numeric values.
		BigInteger pwKey = new BigInteger(hash);
		return pwKey;
	}


   /**
    * Caches the Hashtable class; the tuple methods fill it through class$ on first use.
    */
   static Class	class$java$util$Hashtable;

	/**
	 * Loads a class by name and rethrows a lookup failure as NoClassDefFoundError.
	 */
	static Class class$(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}


}
