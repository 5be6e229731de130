/*
 * Runs each tuple-space command against the space's database and publishes the access rights each
 * command needs. A static table maps command names to read, write, read-write or admin attribute
 * arrays, and attributes() returns those arrays. command() picks a branch by exact string match,
 * calls the TSDB under the caller's transaction id, and wraps any new tuple ids in result tuples.
 * It turns TupleSpaceException into TSHandlerException and rethrows LMAbortedOKException as is.
 * The Rhonda command pairs two callers through tuples tagged 0 and 1, so each caller gets the
 * other's fields; it needs a TSMMDB database.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSException;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Accepts every command. The only shared state is the static attribute table and the two lazily
 * cached Class fields.
 */
public class TSHSmallTS extends TSHandler {
    
    private static boolean _DEBUG = false;
    
    /** publish handler attributes
     * per command name.
     */
    
    static Hashtable _attributeTable = new Hashtable();
    static {
        // Each group of names points at one shared array, so changing an array's contents would
        // change the rights of every command in that group.
        AccessAttribute[] ra =
        { AccessAttribute._READ_ATTRIBUTE };
        _attributeTable.put("Read", ra);
        _attributeTable.put("ReadTupleById", ra);
        _attributeTable.put("Scan", ra);
        _attributeTable.put("WaitToRead", ra);
        _attributeTable.put("ScanAll", ra);
        _attributeTable.put("Count", ra);
        _attributeTable.put("EventRegister", ra);
        _attributeTable.put("EventDeRegister", ra);
        _attributeTable.put("IndexStatus", ra);
        _attributeTable.put("PurgeWait", ra);
        
        AccessAttribute[] rw =
        { AccessAttribute._READ_ATTRIBUTE, AccessAttribute._WRITE_ATTRIBUTE};
        _attributeTable.put("Update", rw);
        _attributeTable.put("MultiUpdate", rw);
        _attributeTable.put("Take", rw);
        _attributeTable.put("TakeTupleById", rw);
        _attributeTable.put("WaitToTake", rw);
        _attributeTable.put("Delete", rw);
        _attributeTable.put("DeleteAll", rw);
        _attributeTable.put("Rhonda", rw);
        _attributeTable.put("IndexCreate", rw);
        _attributeTable.put("IndexDestroy", rw);
        
        AccessAttribute[] w =
        { AccessAttribute._WRITE_ATTRIBUTE};
        _attributeTable.put("Write", w);
        _attributeTable.put("MultiWrite", w);
        _attributeTable.put("DeleteTupleById", w);
        
        AccessAttribute[] na = new AccessAttribute[0];
        
        AccessAttribute[] admin =
        { AccessAttribute._ADMIN_ATTRIBUTE };
        _attributeTable.put("ADDHANDLER", admin);
        _attributeTable.put("ADDFACTORY", admin);
        
        _attributeTable.put("CheckPoint", admin);
        
        
    }
    public AccessAttribute[] attributes(
            String commandString,
            SuperTuple argTuple)
    throws TSHandlerException {
        // The lookup is case-sensitive and ignores argTuple, so any name not put in the table, or
        // a different spelling such as "read", gets null rather than an empty array.
        return (AccessAttribute[]) _attributeTable.get(commandString);
    }
    
    /**
     * Filled on first use by the ternary expressions in command and rhonda. Two threads racing on
     * the first use would both load the class and assign the same value.
     */
    static Class tupleIdClass, stringClass;
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
     * loads can sit inside expressions without a throws clause.
     */
    static Class loadClass(String cn) {
        try {
            return Class.forName(cn);
        } catch( ClassNotFoundException e ){
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
    
    /**
     * The result is null for DeleteTupleById, EventRegister and EventDeRegister, and for lookups
     * whose TSDB call returns null. Most other branches return a newly built Tuple.
     */
    public SuperTuple command(
            TS ts,
            String cmd, //  command string could be derived from args
            SuperTuple args, // req args deliever by client
            String id_, // transaction id
            TSResponse comm_, // communicator for partial responces
            String user_) //user name
            throws TSHandlerException, LMAbortedException {
        SuperTuple ret = null;
        TSDB tsdb = ts.getTSDB();
        
        if (Debug.ON)
            Debug.out(" ---->" + cmd + " <------" + args.toString());
        try {
            if( cmd.equals("Take")) {
                // Finds one tuple matching the template and removes it in a single TSDB call under
                // transaction id_.
                ret = tsdb.findAndDeleteTuple(id_, args);
            } else if (cmd.equals("Read")) {
                ret = tsdb.findTuple(id_, args);
            } else if (cmd.equals("ReadTupleById")) {
                TupleID tid = args.getTupleID();
                ret = tsdb.fetchTupleById(id_, tid);
            } else if (cmd.equals("TakeTupleById")) {
                TupleID tid = args.getTupleID();
                Debug.out(0, "XX tupleid=" + tid);
                // The tuple is fetched before it is deleted, so its contents can still be returned
                // to the client.
                ret = tsdb.fetchTupleById(id_, tid);
                tsdb.deleteTupleById(id_, tid);
            } else if (cmd.equals("Write")) {
                // The reply is a one-field tuple whose field is typed TupleID and holds the id
                // given to the inserted tuple.
                TupleID tid = tsdb.insertTuple(id_, args);
                ret = new Tuple(
                        new Field((tupleIdClass != null)
                        ? tupleIdClass
                                : (tupleIdClass = loadClass("com.ibm.tspaces.TupleID")),
                                tid));
            } else if (cmd.equals("MultiWrite")) {
                TupleID tid;
                ret = new Tuple();
                // Each field of args holds a whole tuple to insert. Ids are added in insertion
                // order, so three nested tuples give a reply with three TupleID fields in the same
                // order.
                for (Enumeration e = args.fields();
                e.hasMoreElements();
                ) {
                    // Reassigning args does not disturb the loop, because the enumeration was
                    // taken from the original outer tuple.
                    args = (SuperTuple) ((Field) e.nextElement()).getValue();
                    tid = tsdb.insertTuple(id_, args);
                    ret.add(
                            new Field((tupleIdClass != null)
                            ? tupleIdClass
                                    : (tupleIdClass = loadClass("com.ibm.tspaces.TupleID")),
                                    tid));
                }
            } else if (cmd.equals("Update")) {
                TupleID tid = null;
                ret = null;
                boolean deleted = false;
                // Field 0 identifies the tuple to replace, either by its TupleID or as a match
                // template; field 1 is the replacement.
                SuperTuple sp1 = (SuperTuple) args.getField(0).getValue();
                SuperTuple sp2 = (SuperTuple) args.getField(1).getValue();
                tid = sp1.getTupleID();
                // Without an id, the first tuple that matches sp1 supplies the id to replace.
                if (tid == null) {
                    ret = tsdb.findTuple(id_, sp1);
                    if (ret != null) {
                        tid = ret.getTupleID();
                    }
                }
                if (tid != null) {
                    tsdb.deleteTupleById(id_, tid);
                    deleted = true;
                }
                
                // deleted is set only when an id was found. So an update with no match throws
                // here, and the catch below turns this into a TSHandlerException.
                if (!deleted) {
                    throw new TSException("TupleID not Found");
                }
                // The replacement takes the old tuple's id, so it keeps its identity. The reply
                // carries the id that updateTuple returns.
                sp2.setTupleID(tid);
                tid = tsdb.updateTuple(id_, sp2);
                ret =  new Tuple(
                        new Field(
                        (tupleIdClass != null)
                        ? tupleIdClass
                                : (tupleIdClass = loadClass("com.ibm.tspaces.TupleID")),
                                tid));
            } else if (cmd.equals("MultiUpdate")) {
                TupleID tid;
                ret = new Tuple();
                for (Enumeration e = args.fields();
                e.hasMoreElements();
                ) {
                    // Each nested tuple must carry its own id. A missing id throws after the
                    // earlier elements have already been deleted and rewritten within this
                    // transaction.
                    SuperTuple sp1 = (SuperTuple) ((Field) e.nextElement()).getValue();
                    tid = sp1.getTupleID();
                    if (tid == null) {
                        throw new TSException("TupleID not Found");
                    }
                    tsdb.deleteTupleById(id_, tid);
                    tid = tsdb.updateTuple(id_, sp1);
                    ret.add(new Field(
                            (tupleIdClass != null)
                            ? tupleIdClass
                                    : (tupleIdClass = loadClass("com.ibm.tspaces.TupleID")),
                                    tid));
                }
            } else if (cmd.equals("DeleteTupleById")) {
                TupleID tid = args.getTupleID();
                tsdb.deleteTupleById(id_, tid);
            } else if (cmd.equals("WaitToTake")) {
                ret = tsdb.blockingDeleteTuple(id_, args);
            } else if (cmd.equals("WaitToRead")) {
                ret = tsdb.blockingFindTuple(id_, args);
            } else if (cmd.equals("Scan")) {
                ret = tsdb.scanTuple(id_, args);
            } else if (cmd.equals("ConsumingScan")) {
                ret = tsdb.consumingScanTuple(id_, args);
            } else if (cmd.equals("DeleteAll")) {
                // The reply is one Integer field holding the count returned by deleteAll. For
                // example, if five tuples were removed, the reply is (5).
                ret = new Tuple();
                ret.add(new Integer(tsdb.deleteAll(id_)));
            } else if (cmd.equals("Delete")) {
                ret = new Tuple();
                ret.add(new Integer(tsdb.deleteTuples(id_, args)));
            } else if (cmd.equals("ScanAll")) {
                ret = tsdb.scanAllTuple(id_);
            } else if (cmd.equals("Count")) {
                int count = tsdb.countTuple(id_, args);
                ret = new Tuple();
                ret.add(count);
            } else if (cmd.equals("EventRegister")) {
                // comm_ is registered against the args template, so matching events can reach the
                // client as partial responses.
                tsdb.addExternalWaiter(args, comm_);
            } else if (cmd.equals("EventDeRegister")) {
                tsdb.removeExternalWaiter(args, comm_);
            } else if (cmd.equals("ADDHANDLER")) {
                // ADDHANDLER expects the handler name, the class name and the class bytes in
                // fields 0, 1 and 2.
                String hname = (String) args.getField(0).getValue();
                String cn = (String) args.getField(1).getValue();
                byte[] bytes = (byte[]) args.getField(2).getValue();
                ret = ts.addHandler(hname, cn, bytes);
            } else if (cmd.equals("ADDFACTORY")) {
                String cn = (String) args.getField(0).getValue();
                byte[] bytes = (byte[]) args.getField(1).getValue();
                try {
                    ts.setFactory(cn, bytes);
                } catch (TSFactoryException tsfe) {
                    // Only the factory error's message is kept when it is rethrown.
                    throw new TSHandlerException(tsfe.getMessage());
                }
                ret = new Tuple(cn);
            } else if (cmd.equals("IndexCreate")) {
                ret = tsdb.indexCreate(id_, args);
            } else if (cmd.equals("IndexStatus")) {
                ret = tsdb.indexStatus(id_, args);
            } else if (cmd.equals("IndexDestroy")) {
                ret = new Tuple(); // should test if there's a return value
                tsdb.indexDestroy(id_, args);
            } else if (cmd.equals("PurgeWait")) {
                ret = new Tuple();
                tsdb.removeInternalWaiter(id_);
            } else if (cmd.equals("CheckPoint")) {
                ret = new Tuple();
                tsdb.checkpoint();
            } else if (cmd.equals("Rhonda")) {
                ret= rhonda( ts, cmd, args, id_, user_);
            } else {
                // Unknown names raise TSException, which the catch below wraps like any other
                // tuple-space error.
                throw new TSException("TSHandlerCmdNotImplemented",cmd,ts.getTSName());
            }
        } catch (LMAbortedOKException lmok) {
            // Rethrown unchanged, not wrapped like the TupleSpaceException branch, so the caller
            // still sees the lock-manager exception type.
            Debug.out(2, "TSHSmallTS: LMAbortedOKException ignored.");
            throw lmok;
        } catch (TupleSpaceException tse) {
            if (Debug.ON)
                Debug.out(tse);
            throw new TSHandlerException(
                    "TSHandlerCommandError",
                    tse.getMessage(),
                    cmd,
                    ts.getTSName());
        }
        if (Debug.ON)
            Debug.out("returning \t" + ret);
        return ret;
    }
    
    /**
     * This handler accepts every command.
     *
     */
    public final boolean handles(String cmd, SuperTuple args) {
        return true;
    }
    
    /**
     * The first caller finds no ("Rhonda", id) tuple, posts its own, and polls for a tag-1 reply.
     * The second caller takes that id tuple, takes the first caller's tag-0 tuple, and posts its
     * fields as the tag-1 reply. Both return the partner's fields.
     */
    private SuperTuple rhonda(
            TS ts,
            String cmd, //  command string could be derived from args
            SuperTuple args, // req args deliever by client
            String id_, // transaction id
            String user_) //user name
            throws  TSHandlerException, LMAbortedException {
        SuperTuple ret = null;
        TSDB tsdb = ts.getTSDB();
        
        // The check is done before any tuple work, so unsupported databases fail without touching
        // the space.
        if (!(tsdb instanceof TSMMDB)) {
            Debug.out("Rhonda operation only supported by TSMMDB");
            throw new TSHandlerException("Rhonda operation not supported");
        }
        
        Tuple template = null;
        Tuple rhonda = null;
        
        try {
            Tuple actual = (Tuple) args.getField(0).getValue();
            // The template is ("Rhonda", formal String). It matches only the id tuple of a waiting
            // first caller, because protocol tuples carry an Integer as their second field.
            template = new Tuple("Rhonda", new Field((stringClass!=null)?stringClass:(stringClass=loadClass("java.lang.String"))));
            SuperTuple tempWait = tsdb.findAndDeleteTuple(id_, template);
            // For example, transaction id "T7" gives "RhondaT7". The second caller rebuilds this
            // name from the id tuple.
            String id2 = new StringBuffer( "Rhonda").append(id_).toString();
            // special case, we do not have a Rhonda so, we become one
            if (tempWait == null) {
                // make our id known
                rhonda= new Tuple("Rhonda", id_);
                // The id tuple is inserted and the transaction committed before waiting, so other
                // transactions can see and take the id tuple.
                tsdb.insertTuple(id_, rhonda);
                // commit our work
                TSServer.getTransMgr().commitTrans(id_);
                // begin new transaction
                TSServer.getTransMgr().beginTrans(id2);
                // build a protocol tuple with our actual fields
                rhonda= new Tuple("Rhonda", new Integer(0) );
                // The tag-0 tuple lists the caller's actual fields after ("Rhonda", 0), where the
                // partner's typed template can match it.
                for (int i = 0; i < actual.numberOfFields(); i++) {
                    rhonda.add(actual.getField(i));
                }
                
                // now post this tuple as a protocol tuple
                tsdb.insertTuple(id2, rhonda);
                // wait here for a response
                rhonda= new Tuple("Rhonda", new Integer(1) );
                // The reply template uses tag 1 and formal fields of the same types, so only a
                // reply of the same shape and types matches.
                for (int i = 0; i < actual.numberOfFields(); i++) {
                    rhonda.add(actual.getField(i).getType());
                }
                tempWait=null;
                // Sleeps 2000 ms before each attempt with no limit on attempts, and ignores
                // interruptions, so the thread waits until a partner replies.
                while (tempWait==null){
                    try {
                        Thread.currentThread().sleep(2000); // sleep before trying
                    } catch( InterruptedException ie){}
                    tempWait=tsdb.findAndDeleteTuple( id2, rhonda );
                }
                ret = new Tuple();
                // copy parts of tuple we care about
                for (int i = 0; i < actual.numberOfFields(); i++) {
                    // Offset 2 skips "Rhonda" and the tag. With two actual fields, the partner's
                    // fields 2 and 3 are copied.
                    ret.add(tempWait.getField(i+2));
                }                
                // clean up our selves as Rhonda
                TSServer.getTransMgr().abortTrans(id2);
                
            } else {

                // another client is the Rhonda: take its posted tuple
                // and send back our actual fields
                TSServer.getTransMgr().commitTrans(id_);
            
                // rebuild the other side's transaction id from the Rhonda tuple
                id2= new StringBuffer( "Rhonda").append((String)tempWait.getField(1).getValue()).toString();
                // The template carries tag 0 and formal fields of this caller's field types, so it
                // matches the first caller's posted tuple only if the shapes agree.
                rhonda = new Tuple("Rhonda", new Integer(0));
                for (int i = 0; i < actual.numberOfFields(); i++) {
                    rhonda.add(new Field(actual.getField(i).getType()));
                }
                                
                // take the other side's tuple, blocking until it is there
                Object xxx=  tsdb.blockingDeleteTuple(id2, rhonda);
                // blockingDeleteTuple waits inside the partner's transaction id2 until a matching
                // tag-0 tuple exists.
                tempWait = (SuperTuple) xxx;
                                                
                // post the actual back
                rhonda= new Tuple("Rhonda", new Integer(1) );
                for (int i = 0; i < actual.numberOfFields(); i++) {
                    rhonda.add(actual.getField(i));
                }
                // The reply is posted under the partner's id2, where the first caller polls for it
                // with its tag-1 template.
                tsdb.insertTuple(id2, rhonda);
                
                                
                // send back to client       
                ret = new Tuple();              
                // copy parts of tuple we care about
                for (int i = 0; i < actual.numberOfFields(); i++) {
                    // As in the first branch, this skips the "Rhonda" and tag fields and copies
                    // one partner field for each actual field.
                    ret.add(tempWait.getField(i+2));
                }
            }
        } catch (LMAbortedOKException lmok) {
            Debug.out(2, "TSHSmallTS: LMAbortedOKException ignored.");
            throw lmok;
        } catch (TupleSpaceException tse) {
            Debug.out(tse);
            throw new TSHandlerException(
                    "TSHandlerCommandError",
                    tse.getMessage(),
                    cmd,
                    ts.getTSName());
        }
        return (ret);
    }
}
