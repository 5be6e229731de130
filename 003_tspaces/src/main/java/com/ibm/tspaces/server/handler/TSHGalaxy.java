/*
 * Serves commands sent to the Galaxy space, which records each TupleSpace as a four-field tuple:
 * name, a type string, an Integer and the TS reference. ProcessCommand unpacks a space name, a
 * command string and an argument tuple. It resolves the target TS through a per-instance name
 * cache that falls back to a Read on the galaxy, then forwards the command with the caller's id,
 * communicator and user. TupleSpaceExists reads and TSDestroy takes the galaxy entry through a
 * template from makeGalaxyTuple, while TSCreate builds the space and caches it. The static
 * attribute table tells callers which access attribute each command needs.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;

import java.util.Hashtable;

/**
 * Galaxy handler. Handles ProcessCommand, which forwards a command with its arguments
 * to the named TupleSpace, and the commands that create, destroy and query TupleSpaces.
 * <p><p>
 * NOTE: the Galaxy's TupleSpace configuration tuple will have four fields: String (name if the
 * TupleSpace); String (class name of the TupleSpace); Integer (general purpose identification;
 * where to split if partitioned); and TS (remote or local reference if available).
 */
public class TSHGalaxy extends TSHandler {

  /**
   * Shared by all instances and filled once by the static block; commands without an entry, such
   * as ProcessCommand, yield null from attributes.
   */
  static Hashtable _attributeTable = new Hashtable();

  /**
   * Maps a space name to its TS; TSCreate and getTS add entries and TSDestroy removes them.
   * Hashtable rejects null keys, so a null name throws NullPointerException on lookup.
   */
  Hashtable _tsCache = new Hashtable();
  //---------------------
  static {

    // The same array objects are returned on every attributes call, so they must not be modified
    // by callers.
    AccessAttribute[] read = {
			AccessAttribute._READ_ATTRIBUTE
		};
    AccessAttribute[] admin = {
			AccessAttribute._ADMIN_ATTRIBUTE
		};
    AccessAttribute[] create = {
			AccessAttribute._CREATE_ATTRIBUTE
		};

    _attributeTable.put("TupleSpaceExists", read);
    _attributeTable.put("Status", read);
    _attributeTable.put("TSCreate", create);
    _attributeTable.put("TSAccess", read);
    _attributeTable.put("TSDestroy", admin);
    _attributeTable.put("Shutdown", admin);

  }
  public AccessAttribute[] attributes(
                                      String commandString,
                                      SuperTuple argTuple)
    throws TSHandlerException {
    // Returns null for any command string not put in the static block.
    return (AccessAttribute[]) _attributeTable.get(commandString);
  }
  //---------------------
//cached Class objects for the galaxy template fields.
static Class stringClass, integerClass, tsClass;
/**
 * Converts the checked ClassNotFoundException into an unchecked error so the lookup can sit inside
 * the field expressions of galaxyTemplate.
 */
static Class classForName(String s) {
 try {
  return Class.forName(s);
 } catch (ClassNotFoundException forName) {
  throw new NoClassDefFoundError(forName.getMessage());
 }
}
  //-----------------------------------------------------------------------
  /**
   * Main (only) method for interacting with the Galaxy TS.
   */
  public SuperTuple command(
                            TS galaxy,
                 String cmdString,
                            SuperTuple argTuple,
                 String idString,
                            TSResponse communicator_,
                 String user_)
    throws TSHandlerException, LMAbortedException {
    TS targetTS = null;
    Thread myThread = Thread.currentThread();
    if (Debug.ON) Debug.out(" ---> " + cmdString + " <---- " + argTuple.toString());
    if (cmdString.equals(TSFGalaxy.PROCESSCMD)) {
      try {

        // Argument layout: field 0 is the space name, 1 the command string, 2 the SuperTuple of
        // arguments; a field of another type fails the cast with ClassCastException, which no
        // clause here catches.
        String tsName = (String) argTuple.getField(0).getValue();

        targetTS = getTS(tsName, galaxy, idString, communicator_);
        String targetCmdString = (String) argTuple.getField(1).getValue();
        SuperTuple targetArgTuple =
          (SuperTuple) argTuple.getField(2).getValue();

        // The caller's id, communicator and user pass through unchanged, so the target space sees
        // the original requester.
        return targetTS.command(
                      targetCmdString, targetArgTuple, idString, communicator_,user_);
      } catch (LMAbortedOKException lmae) {
        if (Debug.ON) Debug.out(lmae.getMessage());
        // Propagates as a new exception without the original message, which is printed only when
        // Debug.ON is set.
        throw new LMAbortedOKException();
      } catch (TupleSpaceException tse) {
       Debug.out("TSHGalaxy.PROCESSCMD: ", tse);
       throw new TSHandlerException("TSHGalaxy",tse.getMessage());
      }
    } else if (cmdString.equals("TupleSpaceExists")) {
      try {
        String tsName = (String) argTuple.getField(0).getValue();
        // The template fixes only the name, so any entry with that name matches; the Read runs as
        // SuperUser whatever user_ is.
        Tuple targetTSTuple=
          (Tuple) galaxy.command(
            "Read",
            makeGalaxyTuple(tsName),
            idString,
            communicator_,
            "SuperUser");

        // A null Read result means no galaxy entry, giving a one-field tuple holding false.
        boolean isThere = (targetTSTuple != null);
        return new Tuple(Boolean.valueOf(isThere));
      } catch (TupleSpaceException tse) {
        Debug.out(tse);
        throw new TSHandlerException("TSHGalaxy",tse.getMessage());
      }
    } else if (cmdString.equals("Status")) {
      try {
             // Replies with two fields, the state word and the server version string.
             return new Tuple("Running",TSServer.getVersion());
      } catch (TupleSpaceException e) {
        throw new TSHandlerException("TSHGalaxy",e.getMessage());
      }
    }
    ///////////////////////////////////////////////
    else if (cmdString.equals("Shutdown")) {
      try {
        // The OK reply is built only after the shutdown call returns without throwing.
        TSServer.getRef().shutdown(20);
             return new Tuple("OK");
      } catch (TupleSpaceException e) {
        Debug.out(e);
        throw new TSHandlerException("TSHGalaxy",e.getMessage());
      }
    }
    ///////////////////////////////////////////////
    else if (cmdString.equals("TSCreate")) {
      try {
            // TSCreate arguments: field 0 the name, 1 the configuration tuple, 2 the access
            // permissions.
            String tsName = (String) argTuple.getField(0).getValue();
            SuperTuple configTuple = (SuperTuple)argTuple.getField(1).getValue();
            SuperTuple accessPermissions = (SuperTuple)argTuple.getField(2).getValue();


// note the configTuple may not be a ConfigTuple
	if (configTuple != null && !(configTuple instanceof ConfigTuple)) {
		// Copying every field into a ConfigTuple lets the cast in the makeTS call succeed; a null
		// configuration passes through as null.
		ConfigTuple ct = new ConfigTuple();
		for (int i=0; i<configTuple.numberOfFields(); i++) {
			ct.add(configTuple.getField(i));
		}
		configTuple = ct;
	}
        TS theSpace = TS.makeTS(galaxy.tsServer(), tsName, (ConfigTuple) configTuple, accessPermissions, communicator_,idString);
        // Replaces any cached TS under this name, so later ProcessCommand calls on it skip the
        // galaxy Read.
        _tsCache.put(tsName,theSpace);
             return new Tuple(tsName);
      } catch (LMAbortedException lmae) {
        Debug.out(lmae);
        // Rethrown without its message; the original is only logged.
        throw new LMAbortedException();
      } catch (TupleSpaceException tse) {
       Debug.out(tse);
       throw new TSHandlerException(tse.getMessage());
      }
    }
    ///////////////////////////////////////////////
    else if (cmdString.equals("TSDestroy")) {
      try {
        String tsName = (String) argTuple.getField(0).getValue();
        // These two names are refused before anything is taken from the galaxy.
        if ((tsName.equals("Galaxy")) || (tsName.equals("Admin"))) {
          throw new TSHandlerException("TSNoDelete",tsName);
        }
        // Take removes the matching galaxy entry, so a later TupleSpaceExists for the name answers
        // false.
        Tuple targetTSTuple=
          (Tuple) galaxy.command(
            "Take",
            makeGalaxyTuple(tsName),
            idString,
            communicator_,
            "SuperUser");

        // No entry was taken, so the cache is left untouched.
        if (targetTSTuple == null) {
          throw new TSHandlerException("TSNonExists",tsName);
        }

            // removes it from the table and a TS will just be
            //marked for garbage collection.
            _tsCache.remove(tsName);

             return new Tuple(tsName);
      } catch (TupleSpaceException e) {
        Debug.out(e);
        throw new TSHandlerException(e.getMessage());
      }
    }
    // Reached by every command string that matched none of the branches above.
    throw new TSHandlerException("TSHGCmdNotFound",cmdString);
  }
 
  //-----------------------------------------------------------------------
  /**
   * Generate template tuple used for searching external representation
   * of the TupleSpace.
   */
  public static Tuple galaxyTemplate() {
    // Each field is a typed formal holding only a class, so the template matches any String,
    // String, Integer, TS tuple; the Class objects are looked up on first use and kept in the
    // static fields.
    try {
      return new Tuple(
                       new Field(stringClass != null? stringClass : (stringClass = classForName("java.lang.String"))),
                       new Field(stringClass != null? stringClass : (stringClass = classForName("java.lang.String"))),
                       new Field(integerClass != null? integerClass : (integerClass = classForName("java.lang.Integer"))),
                       new Field(tsClass != null? tsClass: (tsClass=classForName("com.ibm.tspaces.server.TS"))));
    } catch (TupleSpaceException tse) {
      Debug.out(tse) ;
      return null;
    }
  }
  //-----------------------------------------------------------------------
  /**
   * Look up the TS named tsName, first in the cache and then in the Galaxy.
   */
 private TS getTS(
                  String tsName,
                  TS galaxy,
                  String idString,
                  TSResponse communicator_)
    throws TupleSpaceException {
	TS targetTS = null;

        // A cache hit returns immediately without consulting the galaxy.
        targetTS = (TS) _tsCache.get(tsName);
        if (targetTS == null) {
          Tuple targetTSTuple=
             (Tuple) galaxy.command(
              "Read",
              makeGalaxyTuple(tsName),
              idString,
              communicator_,
              "SuperUser");
          if (targetTSTuple == null) {
            throw new TSHandlerException("TSHGalaxy: Unable to locate TupleSpace: " + tsName);
          }

	  // Field 3 of a galaxy entry holds the TS reference; it is cached so later lookups skip the
	  // Read.
	  targetTS = (TS) targetTSTuple.getField(3).getValue();
          _tsCache.put(tsName, targetTS);
        }
	return targetTS;
  }

  //-----------------------------------------------------------------------
  /**
   * Validate the template tuple used for searching external representation
   * of the TupleSpace.
   */
  public static boolean isGalaxyTuple(SuperTuple t) {
    // Accepts only a Tuple of exactly four fields whose values are String, String, Integer and TS,
    // in that order.
    try {
      if ((t == null) ||
          (!(t instanceof Tuple)) ||
          (t.numberOfFields() != 4) ||
          (!(t.getField(0).getValue() instanceof String)) ||
          (!(t.getField(1).getValue() instanceof String)) ||
          (!(t.getField(2).getValue() instanceof Integer)) ||
          (!(t.getField(3).getValue() instanceof TS))) {
            return false;
            }
        return true;
    } catch (TupleSpaceException tse) {
      Debug.out(tse) ;
      // A field access failure is turned into an Error, so callers see no checked exception.
      throw(new Error(tse.getMessage()));
    }
  }

  //-----------------------------------------------------------------------
  /**
   * Generate a specific Tuple denoting the TupleSpace's location (tsName)
   * in relation to the Galaxy.
   */
  public static Tuple makeGalaxyTuple(String tsName) throws TSHandlerException {
    try {
      Tuple returns = galaxyTemplate();
      // Fixing field 0 narrows the match to one name: "Orders" gives a template of "Orders"
      // followed by String, Integer and TS formals.
      returns.getField(0).setValue(tsName);
      return returns;
    } catch (TupleSpaceException tse) {
      Debug.out(tse) ;
      Object[] args = { tse.getMessage() };
      throw new TSHandlerException("TSHGalaxy", args);
    }
  }

  /**
   * Generate a specific Tuple denoting the TupleSpace's location (tsName)
   * in relation to the Galaxy.
   */
  public static Tuple makeGalaxyTuple(
         String tsName,
         String dbType,
         int indexField,
         TS targetTS)
    throws TupleSpaceException {
    // Builds an actual galaxy entry; for example name "Orders", a type string and index 0 box into
    // Integer 0, so the entry matches the template from the one-argument makeGalaxyTuple.
    return new Tuple(tsName, dbType, Integer.valueOf(indexField), targetTS);
  }

}
