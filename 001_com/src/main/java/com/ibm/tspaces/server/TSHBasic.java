/*
 * Runs a space's tuple commands: command compares the command name against each supported name in
 * turn, calls the space's TSDB, its TS object or the server's class manager, and returns the reply
 * tuple. attributes reads the access rights of a command from a table filled once when the class
 * loads. A TupleSpaceException from the database becomes a TSHandlerException naming the command
 * and the space. Rhonda pairs two clients by polling the database through the private helpers
 * rhondaTuple and take.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Hashtable;

/**
 * The handler of the tuple commands of a space, run on the space's
 * database (TSDB).  The argument and reply of each command are those
 * TupleSpace sends and reads.
 */
public class TSHBasic extends TSHandler implements TSLogTypes {

  /** the commands this handler serves */
  static final String[] COMMANDS = {
    "Write", "MultiWrite", "Read", "MultiRead", "ReadAll", "Scan", "Take", "MultiTake",
    "TakeAll", "ConsumingScan", "WaitToRead", "WaitToTake", "PurgeWait", "Count",
    "CountAll", "Delete", "DeleteAll", "Update", "MultiUpdate", "DeleteTupleById",
    "ReadTupleById", "TakeTupleById", "EventRegister", "EventDeRegister", "TSDestroy",
    "IndexCreate", "IndexStatus", "IndexDestroy", "CheckPoint", "ADDHANDLER",
    "ADDFACTORY", "Trace", "Ping", "Rhonda", "WriteClass", "ReadClass", "TakeClass",
    "Set_TSClassPath"
  };

  /** access attributes per command */
  static Hashtable _attributeTable = new Hashtable();

  static {
    // These five arrays are shared: every command of a group maps to the same array object.
    AccessAttribute[] read = { AccessAttribute._READ_ATTRIBUTE };
    AccessAttribute[] readWrite = { AccessAttribute._READ_ATTRIBUTE, AccessAttribute._WRITE_ATTRIBUTE };
    AccessAttribute[] write = { AccessAttribute._WRITE_ATTRIBUTE };
    AccessAttribute[] admin = { AccessAttribute._ADMIN_ATTRIBUTE };
    AccessAttribute[] owner = { AccessAttribute._OWNER_ATTRIBUTE };
    String[] r = { "Read", "MultiRead", "ReadAll", "Scan", "WaitToRead", "PurgeWait", "Count",
                   "CountAll", "ReadTupleById", "EventRegister", "EventDeRegister",
                   "IndexStatus", "Ping", "ReadClass", "Set_TSClassPath" };
    String[] rw = { "Take", "MultiTake", "TakeAll", "ConsumingScan", "WaitToTake", "Delete",
                    "DeleteAll", "Update", "MultiUpdate", "TakeTupleById", "IndexCreate",
                    "IndexDestroy", "Rhonda", "TakeClass" };
    String[] w = { "Write", "MultiWrite", "DeleteTupleById", "WriteClass" };
    String[] a = { "ADDHANDLER", "ADDFACTORY", "CheckPoint", "Trace" };
    // Every name in COMMANDS lands in exactly one group, so attributes returns null only for a
    // name outside COMMANDS.
    for (int i = 0; i < r.length; i++) _attributeTable.put(r[i], read);
    for (int i = 0; i < rw.length; i++) _attributeTable.put(rw[i], readWrite);
    for (int i = 0; i < w.length; i++) _attributeTable.put(w[i], write);
    for (int i = 0; i < a.length; i++) _attributeTable.put(a[i], admin);
    _attributeTable.put("TSDestroy", owner);
  }

  /** seconds between the looks of a Rhonda for its partner */
  private static final int RHONDA_POLL = 2;

  private static final String _className = "com.ibm.tspaces.server.TSHBasic";
  private static final TSLogger _log = TSLogger.getLogger();

  /**
   * args plays no part; the rights depend on the command name alone.
   */
  public AccessAttribute[] attributes(String cmd, SuperTuple args) {
    return (AccessAttribute[]) _attributeTable.get(cmd);
  }

  public SuperTuple command(TS ts, String cmd, SuperTuple args, String id,
                            TSResponse comm, String user) throws TSHandlerException {
    // The cast needs the space's database to be a TSDB, not just a TSDBInterface, because several
    // calls below exist only on TSDB.
    TSDB db = (TSDB) ts.getTSDB();
    if (TSLogger.traceOn) {
      _log.text(270344L, _className, "command", cmd + " " + ts.getTSName() + " " + args);
    }
    try {
      if (cmd.equals("Write")) {
        return idTuple(db.writeTuple(id, args));
      }
      // MultiUpdate passes each tuple as both the tuple to replace and its replacement; the ids
      // come back in the order of args' fields, and an exception part-way leaves the loop with no
      // reply.
      if (cmd.equals("MultiWrite") || cmd.equals("MultiUpdate")) {
        Tuple ids = new Tuple();
        for (int i = 0; i < args.numberOfFields(); i++) {
          // Each field of args must hold a SuperTuple; any other value raises ClassCastException,
          // which neither catch below handles.
          SuperTuple t = (SuperTuple) args.getField(i).getValue();
          TupleID tid = cmd.equals("MultiWrite") ? db.writeTuple(id, t) : db.updateTuple(id, t, t);
          ids.add(new Field(TupleID.class, tid));
        }
        return ids;
      }
      if (cmd.equals("Read")) {
        return db.readTuple(id, args);
      }
      if (cmd.equals("Scan") || cmd.equals("MultiRead")) {
        return db.scanTuple(id, args);
      }
      // ReadAll ignores args and scans with an empty SuperTuple; CountAll and TakeAll below do the
      // same.
      if (cmd.equals("ReadAll")) {
        return db.scanTuple(id, new SuperTuple());
      }
      if (cmd.equals("Take")) {
        // The match is locked first and then taken by its id; when nothing matches, tid is null
        // and the reply is null.
        TupleID tid = db.lockTupleByQuery(id, args);
        return (tid == null) ? null : db.takeLockedTuplesById(id, new TupleID[] { tid })[0];
      }
      if (cmd.equals("ConsumingScan") || cmd.equals("MultiTake") || cmd.equals("TakeAll")) {
        SuperTuple template = cmd.equals("TakeAll") ? new SuperTuple() : args;
        // All matches are locked, then taken together; a null slot in taken is skipped, so the
        // reply may hold fewer fields than ids were locked.
        SuperTuple[] taken = db.takeLockedTuplesById(id, db.lockTuplesByQuery(id, template));
        Tuple result = new Tuple();
        for (int i = 0; i < taken.length; i++) {
          if (taken[i] != null) {
            result.add(new Field(taken[i]));
          }
        }
        return result;
      }
      if (cmd.equals("WaitToRead") || cmd.equals("WaitToTake")) {
        // args is the IWTuple the IO handler made for this wait
        return db.asyncBlockingCmd(id, cmd, args, comm, user);
      }
      if (cmd.equals("PurgeWait")) {
        // The waiter to drop is found by the client id alone; args is not read.
        db.removeInternalWaiter(id);
        return new Tuple();
      }
      if (cmd.equals("Count")) {
        return new Tuple(new Integer(db.countTuple(id, args)));
      }
      if (cmd.equals("CountAll")) {
        return new Tuple(new Integer(db.countTuple(id, new SuperTuple())));
      }
      if (cmd.equals("Delete")) {
        TupleID[] tids = db.lockTuplesByQuery(id, args);
        db.deleteTuplesById(id, tids);
        // The count is of ids locked, e.g. three matching tuples give the reply (3).
        return new Tuple(new Integer(tids.length));
      }
      if (cmd.equals("DeleteAll")) {
        return new Tuple(new Integer(db.deleteAll(id)));
      }
      if (cmd.equals("Update")) {
        // Field 0 of args holds the tuple to replace and field 1 its replacement; both must be
        // SuperTuples.
        SuperTuple replaced = (SuperTuple) args.getField(0).getValue();
        SuperTuple replacer = (SuperTuple) args.getField(1).getValue();
        return idTuple(db.updateTuple(id, replaced, replacer));
      }
      if (cmd.equals("DeleteTupleById")) {
        // The id commands read the TupleID from args itself and wrap it in a one-element array, so
        // [0] is that tuple.
        db.deleteTuplesById(id, new TupleID[] { args.getTupleID() });
        return new Tuple();
      }
      if (cmd.equals("ReadTupleById")) {
        return db.readTuplesById(id, new TupleID[] { args.getTupleID() })[0];
      }
      if (cmd.equals("TakeTupleById")) {
        return db.takeLockedTuplesById(id, new TupleID[] { args.getTupleID() })[0];
      }
      if (cmd.equals("EventRegister")) {
        // Registration and deregistration pair args with the client's connection comm.
        db.addExternalWaiter(args, comm);
        return new Tuple();
      }
      if (cmd.equals("EventDeRegister")) {
        db.removeExternalWaiter(args, comm);
        return new Tuple();
      }
      if (cmd.equals("TSDestroy")) {
        ts.destroyTS(id, comm);
        return new Tuple();
      }
      if (cmd.equals("IndexCreate")) {
        return db.indexCreate(id, args);
      }
      if (cmd.equals("IndexStatus")) {
        return db.indexStatus(id, args);
      }
      if (cmd.equals("IndexDestroy")) {
        db.indexDestroy(id, args);
        return new Tuple();
      }
      if (cmd.equals("CheckPoint")) {
        // A space without persistence still gets an empty reply, with nothing written.
        if (ts.getPersistence()) {
          db.checkpoint();
        }
        return new Tuple();
      }
      if (cmd.equals("ADDHANDLER")) {
        return ts.addHandler((String) args.getField(0).getValue(),
                             (String) args.getField(1).getValue());
      }
      if (cmd.equals("ADDFACTORY")) {
        String factory = (String) args.getField(0).getValue();
        ts.setFactory(factory);
        return new Tuple(factory);
      }
      if (cmd.equals("Trace")) {
        // Kind 0 is the debug trace; the level reaches TSLogger's static traceOn, so it changes
        // tracing for the whole server, not only this space.
        _log.setTraceLevel(0, ((Integer) args.getField(0).getValue()).intValue());
        return new Tuple();
      }
      if (cmd.equals("Ping")) {
        Tuple pong = new Tuple();
        // Ping echoes the caller's fields and appends the server time in milliseconds, e.g. ("a",
        // 5) comes back as ("a", 5, time).
        for (int i = 0; i < args.numberOfFields(); i++) {
          pong.add(args.getField(i));
        }
        pong.add(new Field(System.currentTimeMillis()));
        return pong;
      }
      if (cmd.equals("Rhonda")) {
        // The caller's own fields travel as a tuple in field 0 of args.
        return rhonda(db, id, (SuperTuple) args.getField(0).getValue());
      }
      // the class store is the TS_ClassManager space
      if (cmd.equals("WriteClass")) {
        return TSServer.getClassManager().writeClass(args, id);
      }
      if (cmd.equals("ReadClass")) {
        return TSServer.getClassManager().readClass(args, id);
      }
      if (cmd.equals("TakeClass")) {
        return TSServer.getClassManager().takeClass(args, id);
      }
      if (cmd.equals("Set_TSClassPath")) {
        // the client's later tuples may be of classes uploaded for this space
        if (comm instanceof TSIOHandler) {
          ((TSIOHandler) comm).setClassSpace((String) args.getField(0).getValue());
        }
        return new Tuple();
      }
    } catch (TSHandlerException e) {
      // A TSHandlerException is thrown on unchanged, keeping its own key.
      throw e;
    } catch (TupleSpaceException e) {
      if (TSLogger.traceOn) {
        _log.exception(270344L, _className, "command", e);
      }
      // Only the message of e goes into the new exception, with the command and space name.
      throw new TSHandlerException("TSHandlerCommandError", e.getMessage(), cmd, ts.getTSName());
    }
    // Every name in COMMANDS has a branch above, so only an unlisted command reaches here.
    throw new TSHandlerException("TSHandlerCmdNotImplemented", cmd, ts.getTSName());
  }

  private static Tuple idTuple(TupleID tid) throws TupleSpaceException {
    // The field is typed TupleID, so its type is still set when tid is null.
    return new Tuple(new Field(TupleID.class, tid));
  }

  /**
   * The rendezvous of two clients.  The first to come posts ("Rhonda", id)
   * and its fields as ("Rhonda", id, 0, fields...), then waits for
   * ("Rhonda", id, 1, fields of the same types...).  The second takes the
   * ("Rhonda", id) tuple, takes the first one's fields and posts its own.
   * Each gets the other's fields.  The protocol tuples are not part of the
   * callers' transactions, so each side sees the other's at once.
   */
  private SuperTuple rhonda(TSDB db, String id, SuperTuple actual) throws TupleSpaceException {
    String noClient = "ignore client id";
    // A non-blocking take: null means no one is waiting, so this caller is first and its own
    // client id names the meeting.
    SuperTuple partner = take(db, new Tuple("Rhonda", new Field(String.class)));
    String meeting = (partner == null) ? id : (String) partner.getField(1).getValue();
    if (partner == null) {
      db.writeTuple(noClient, new Tuple("Rhonda", id));
      db.writeTuple(noClient, rhondaTuple(meeting, 0, actual, false));
    }
    // Formal fields of the caller's own types mean the partner's tuple must have the same count
    // and types of fields. Example: A ("x", 3) as c1 writes ("Rhonda", c1, 0, "x", 3); B ("y", 4)
    // takes it and writes ("Rhonda", c1, 1, "y", 4); A gets ("y", 4), B ("x", 3).
    SuperTuple template = rhondaTuple(meeting, (partner == null) ? 1 : 0, actual, true);
    SuperTuple other = null;
    // There is no time limit: the loop ends only when a matching tuple is taken.
    while ((other = take(db, template)) == null) {
      TSServer.pause(RHONDA_POLL);
    }
    if (partner != null) {
      // The second side posts its step-1 tuple only after taking step 0, so the first side cannot
      // see it earlier.
      db.writeTuple(noClient, rhondaTuple(meeting, 1, actual, false));
    }
    Tuple result = new Tuple();
    // Fields 0 to 2 are "Rhonda", the meeting id and the step, so only the partner's own fields
    // are copied.
    for (int i = 3; i < other.numberOfFields(); i++) {
      result.add(other.getField(i));
    }
    return result;
  }

  /** ("Rhonda", meeting, step, the fields of actual, or formal fields of their types) */
  private static Tuple rhondaTuple(String meeting, int step, SuperTuple actual, boolean formal)
      throws TupleSpaceException {
    Tuple t = new Tuple("Rhonda", meeting, new Integer(step));
    for (int i = 0; i < actual.numberOfFields(); i++) {
      Field f = actual.getField(i);
      // A formal field carries a type and no value, so it matches any value of that type.
      t.add(formal ? new Field(f.getType()) : f);
    }
    return t;
  }

  private static SuperTuple take(TSDB db, SuperTuple template) throws TupleSpaceException {
    String noClient = "ignore client id";
    // Lock then take by id, as Take does, under a fixed client id; null when nothing matches.
    TupleID tid = db.lockTupleByQuery(noClient, template);
    return (tid == null) ? null : db.takeLockedTuplesById(noClient, new TupleID[] { tid })[0];
  }
}
