/*
 * Keeps a server-side tuple space of ClassTuple entries and answers class lookups from it. setup
 * must run first: it reads the configuration, finds or creates the TS_ClassManager space in the
 * given galaxy, and, when it creates the space, writes an ACL for it through the admin space.
 * writeClass, takeClass and readClass pass tuples straight to that space as the SuperUser.
 * getClassBytes reads a ClassTuple by class name and space name and returns its bytes, but only
 * when configuration allows client classes. Every access method returns null instead of throwing
 * when the space is missing or the command fails.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ClassTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.server.util.Configuration;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;

public class ClassManager implements AclFactory.DefaultPermissions, TSLogTypes {
   static final String TS_CLASSLOADER = "com.ibm.tspaces.tsrunner.TSClassLoader";
   static final String CLASSMANAGER_TSNAME = "TS_ClassManager";
   /**
    * Null until setup finds or creates the class space; every access method checks it and returns
    * null while it is null.
    */
   TS _classManagerTS = null;
   private TS _galaxy = null;
   private TSServer _tsserver = null;
   private boolean _setupOK = false;
   /**
    * Set from the Runner/AllowClientClasses setting in setup, default false; while false,
    * getClassBytes returns null without touching the space.
    */
   private boolean _allowClientClasses = false;
   private static final String _className = "com.ibm.tspaces.server.ClassManager";
   private static final TSLogger _log = TSLogger.getLogger();

   /**
    * Class objects filled lazily through classForName on first use, so each reflective lookup runs
    * once.
    */
   static Class configurationClass;
   static Class aclClass;

   /**
    * constructor
    */
   public ClassManager() {
      _tsserver = TSServer.getRef();
   }

   /*
    inits the class manager space and its ACL
    */
   protected void setup(TS galaxy_) {
      String ignoreClientID = "ignore client id";
      try {
         // Setup runs once; the flag is set before any work and cleared again if setup fails, so
         // a later call retries it.
         if (_setupOK) return;
         _setupOK = true;
         if (TSLogger.traceOn)
            _log.text(286720L, _className, "setup",
                      "ClassManager.setup():galaxy(" + galaxy_ + ")\n");

         // The Configuration instance comes from the server's reference registry, looked up by its
         // Class object.
         Configuration config = (Configuration)TSReference
         .getRef(configurationClass == null
                    ? configurationClass =
                         classForName("com.ibm.tspaces.server.util.Configuration")
                    : configurationClass);

         _allowClientClasses =
            config.getBooleanValue("Runner", "AllowClientClasses", false);

         _galaxy = galaxy_;

         //get admin user from configuration file
         String adminusr = null;
         // Principal that receives full rights on the class space's ACL; defaults to sysadmin when
         // the AccessControl section has no AdminUser.
         adminusr = config.getStringValue("AccessControl", "AdminUser", "sysadmin");

         //setup class manager tuple space
         _classManagerTS = TS.getTS(_galaxy, "TS_ClassManager", ignoreClientID);
         if (_classManagerTS == null) {
            if (TSLogger.traceOn)
               _log.text(286720L, _className, "setup", "Create the " +
                         "ClassManager space");
            _classManagerTS = TS.makeTS(_tsserver, CLASSMANAGER_TSNAME, //name
                                        null, //fields
                                        null, //mtm
                                        false, //trace
                                        null, //props
                                        ignoreClientID);

            //Check for existence of ACL
            Tuple template = new Tuple("ACL",
                                       CLASSMANAGER_TSNAME,
                                       new Field(aclClass == null
                                          ? aclClass =
                                                classForName("java.security.acl.Acl")
                                          : aclClass)
                );
            // The read goes through the admin space as SuperUser; a null result means no ACL tuple
            // exists yet.
            SuperTuple result =
            _tsserver.admin().command("Read",
                                      template,
                                      ignoreClientID,
                                      null,
                                      "SuperUser");
            if (result == null) {

               //ACL does not exist for TS_ClassManager space, so create one
               try {
                  // The admin principal gets read, write, owner and admin permissions in a single
                  // entry.
                  Permission[] pArray = {P_READ,
                                         P_WRITE,
                                         P_OWNER,
                                         P_ADMIN};

                  Principal adminP = AclFactory.createPrincipal(adminusr);
                  AclEntry e1 = AclFactory.createAclEntry(adminP, pArray);
                  // The admin principal is also made the ACL owner, which addEntry requires of its
                  // caller; a NotOwnerException is only logged and leaves setup marked as done.
                  Acl aclClassManager = AclFactory.createAcl(CLASSMANAGER_TSNAME,
                     adminP);

                  aclClassManager.addEntry(adminP, e1);

                  //write ACL through the admin space
                  Tuple aclClassManagerTuple = new Tuple("ACL", CLASSMANAGER_TSNAME,
                     (Serializable)aclClassManager);
                  _tsserver.admin().command("Write",
                                            aclClassManagerTuple,
                                            ignoreClientID,
                                            null,
                                            "SuperUser");
               }
               catch (NotOwnerException e) {
                  _log.exception(29184L, _className, "setup", e);
               }

            } //if (result == null)
         } //if (_classManagerTS==null)
         if (TSLogger.traceOn)
            _log.text(286720L, _className, "setup",
                      "ClassManagerTS=" + _classManagerTS);
      }
      catch (Exception e) {
         // Any other failure is logged, and _setupOK is cleared so a later call runs setup again.
         _setupOK = false;
         _log.text(28672L, _className, "setup", "ClassManager setup failed: " + e);
         if (TSLogger.traceOn)
            _log.exception(287232L, _className, "setup", e);
      }
   }

   /**
    * Write a new ClassTuple to the ClassTupleSpace
    *
    * @param argTuple
    * @param clientID_
    * @return the reply of the write, null if it failed
    */
   public SuperTuple writeClass(SuperTuple argTuple, String clientID_) {
      String className = null;
      String spaceName = null;
      SuperTuple tuple = null;
      // The cast sits outside the try, so an argument that is not a ClassTuple throws
      // ClassCastException to the caller rather than being logged.
      ClassTuple ct = (ClassTuple)argTuple;
      if (TSLogger.traceOn)
         _log.text(286720L, _className, "writeClass",
                   "writing: " + ct + ";" + clientID_);
      try {
         className = ct.getClassName();
         spaceName = ct.getClassSpace();
         if (_classManagerTS != null) {
            // Runs as SuperUser but passes the caller's client ID along; the reply tuple is
            // returned unchanged.
            tuple =
            (Tuple)_classManagerTS.command("Write",
                                           argTuple,
                                           clientID_,
                                           null,
                                           "SuperUser");
         }
      }
      catch (Throwable e) // must catch errors also when tracing
      {
         // Class and space names are read before the command so the log can name them when the
         // write fails; they stay null if the getters themselves threw.
         _log.text(28672L, _className, "writeClass",
                   "failed to write class: " + className + " Space: " +
                   spaceName);
         if (TSLogger.traceOn)
            _log.exception(286720L, _className, "writeClass", e);
      }
      return tuple;
   }

   /**
    * Take a ClassTuple from the ClassTupleSpace.
    *
    * @param argTuple
    * @param clientID_
    * @return the ClassTuple taken, null if none
    */
   public SuperTuple takeClass(SuperTuple argTuple, String clientID_) {
      String className = null;
      String spaceName = null;
      SuperTuple tuple = null;
      // Same cast rule as writeClass: a tuple of the wrong type fails before the try.
      ClassTuple ct = (ClassTuple)argTuple;
      if (TSLogger.traceOn)
         _log.text(286720L, _className, "takeClass",
                   "taking: " + ct + ";" + clientID_);
      try {
         className = ct.getClassName();
         spaceName = ct.getClassSpace();
         // Take removes the matching ClassTuple from the space and returns it; the result stays
         // null when nothing matches or the space is missing.
         if (_classManagerTS != null)
            tuple = _classManagerTS.command("Take", argTuple, clientID_, null, "SuperUser");
      }
      catch (Throwable e) // trap errors when tracing too
      {
         _log.text(28672L, _className, "takeClass",
                   "failed to take class: " + className + " Space: " +
                   spaceName);
         if (TSLogger.traceOn)
            _log.exception(286720L, _className, "takeClass", e);
      }
      return tuple;
   }

   /**
    * Read a ClassTuple from the ClassTupleSpace.
    *
    * @param argTuple the ClassTuple template
    * @param clientID_
    * @return the ClassTuple read, null if none
    */
   public SuperTuple readClass(SuperTuple argTuple, String clientID_) {
      // No cast here, so any SuperTuple can serve as the template; failures fall through to the
      // null return.
      try {
         if (_classManagerTS != null)
            return _classManagerTS.command("Read", argTuple, clientID_, null, "SuperUser");
      }
      catch (Throwable e) // trap errors when tracing too
      {
         _log.text(28672L, _className, "readClass", "failed to read class: " + argTuple);
         if (TSLogger.traceOn)
            _log.exception(286720L, _className, "readClass", e);
      }
      return null;
   }

   /**
    * Synchronized, so concurrent class loads read the space one at a time.
    */
   public synchronized byte[] getClassBytes(String className, String space) {
      byte[] bytes = null;
      if (!_allowClientClasses)
         return null;
      if (TSLogger.traceOn)
         _log.text(286720L, _className, "getClassBytes",
                   "getting class bytes: " + className + ";" + space);

      try {
         String noClientID = "ignore client id";
         if (_classManagerTS != null) {
            // Template built from only the class and space names; the read ignores the client ID
            // and runs as SuperUser.
            ClassTuple template = new ClassTuple(className, space);
            ClassTuple tuple =
               (ClassTuple)_classManagerTS.command("Read",
                                                   template,
                                                   noClientID,
                                                   null,
                                                   "SuperUser");
            if (tuple != null) {
               // A missing tuple leaves bytes null, so callers cannot tell a missing class from a
               // failed read.
               bytes = tuple.getBytes();
               if (TSLogger.traceOn) {
                  _log.text(286720L, _className, "getClassBytes",
                            "Found Class " + className + " Space: " + space +
                            " bytes: " + bytes);
               }
            }
         }
      }
      catch (Throwable e) // trap errors when tracing too
      {
         _log.text(28672L, _className, "getClassBytes",
                   "ClassManager failed to access class: " + className +
                   " Space: " + space);
         if (TSLogger.traceOn)
            _log.exception(286720L, _className, "getClassBytes", e);
      }
      return bytes;
   }

   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lazy Class fields
    * can be filled inside an expression.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
