/*
 * Runs one client request on its own thread inside the server's transaction framework. The
 * constructor stores the request tuple, the client's connection (the communicator) and the target
 * space. run() unpacks the request and begins a transaction when the flag marks a first or
 * stand-alone command. It then handles transaction commands itself, sends distributed ones to
 * distributedTrans, and passes everything else to the space. Afterwards it aborts or commits as
 * the flag and the outcome require, and sends a response unless the command will answer later.
 * status() re-reads the same request fields to build a one-line description for monitoring.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;
import com.ibm.tspaces.server.tsmmdb.LMAbortedOKException;

import java.io.Serializable;

/**
 * One instance serves exactly one request; run() reads the request fields each time rather than
 * caching them, so status() can be called on any instance at any time.
 */
public class TSDispatch extends Thread implements Serializable {
    /**
     * Space that every non-transaction command is sent to through command("ProcessCommand", ...).
     */
    protected TS _galaxyTS = null;
    private Integer _seqNumber = null;
    private SuperTuple _requestTuple;
    private TSResponse _communicator;
    private int _commNum;
    /**
     * Received as myNum_ and used only in the thread name.
     */
    private int _clientSeqNum;
    private String _userName;

    public TSDispatch(SuperTuple requestTuple_, int commNum_, int myNum_,
            TS galaxyTS_, TSResponse communicator_, String userName_,
            ThreadGroup dispatchGroup_) {
        // The thread joins the dispatch group and is named from the two numbers, e.g. commNum_ 3
        // and myNum_ 17 give "TSDispatch(3:17) ".
        super(dispatchGroup_, new StringBuffer("TSDispatch(")
                .append(String.valueOf(commNum_)).append(":")
                .append(String.valueOf(myNum_)).append(") ").toString());
        _userName = userName_;
        _communicator = communicator_;
        _requestTuple = requestTuple_;
        _galaxyTS = galaxyTS_;
        _commNum = commNum_;
        _clientSeqNum = myNum_;
    }

    public void run() {
        String status = "Exception";
        SuperTuple retValue = null;
        boolean aborted = false;
        Integer seqNumber = null;
        Tuple cmdTuple = null;
        String clientID = null;
        Integer flag = null;
        String cmdString = null;
        try {
            // The request tuple layout is field 0 sequence number, field 1 command tuple, field 2
            // client id, field 3 flag; the command tuple holds the command name in its field 1.
            seqNumber = (Integer) _requestTuple.getField(0).getValue();
            cmdTuple = (Tuple) _requestTuple.getField(1).getValue();
            clientID = (String) _requestTuple.getField(2).getValue();
            // The connection number is appended so the same client id on different connections
            // gets different transactions, e.g. "client7" on connection 3 becomes "client7.3".
            clientID = new StringBuffer(String.valueOf(clientID)).append(".")
                    .append(_commNum).toString();
            flag = (Integer) _requestTuple.getField(3).getValue();
            cmdString = (String) cmdTuple.getField(1).getValue();
            // A transaction starts only here; later commands with other flags reuse the
            // transaction already keyed by clientID.
            if ((flag.intValue() == TupleSpace._FIRST_CMD)
                    || (flag.intValue() == TupleSpace._STAND_ALONE_CMD)) {
                if (Debug.ON)
                    Debug.out(2, "TSDispatch: Begin transaction");
                TransactionManager transMgr = TSServer.getTransMgr();
                transMgr.beginTrans(clientID);
            }
            // Abort and commit reply with a single-field tuple holding the integer returned by the
            // transaction manager.
            if (cmdString.equals("AbortTrans")) {
                if (Debug.ON)
                    Debug.out(2, "TSDispatch: Abort transaction");
                TransactionManager transMgr = TSServer.getTransMgr();
                int transID = transMgr.abortTrans(clientID);
                Integer intObj = new Integer(transID);
                retValue = new Tuple();
                retValue.add(new Field(intObj.getClass(), intObj));
                status = "OK";
            } else if (cmdString.equals("CommitTrans")) {
                if (Debug.ON)
                    Debug.out(2, "TSDispatch: Commit transaction");
                TransactionManager transMgr = TSServer.getTransMgr();
                int transID = transMgr.commitTrans(clientID);
                Integer intObj = new Integer(transID);
                retValue = new Tuple();
                retValue.add(new Field(intObj.getClass(), intObj));
                status = "OK";
            } else if (cmdString.equals("DistributedPrepareTrans")
                    || cmdString.equals("DistributedCommitTrans")
                    || cmdString.equals("DistributedAbortTrans")) {
                // The command tuple's field 2 is the argument tuple; for prepare it lists the
                // servers taking part.
                retValue = distributedTrans(cmdString,
                        (SuperTuple) cmdTuple.getField(2).getValue(), clientID);
                status = "OK";
            } else {
                // The original command is wrapped with everything needed to reply later, including
                // the sequence number and the communicator.
                if (cmdString.equals("WaitToRead") || cmdString.equals("WaitToTake")) {
                    // the wait is answered later, through the internal waiter
                    cmdTuple = new Tuple(cmdTuple.getField(0).getValue(), cmdString,
                            new IWTuple(cmdTuple, clientID, seqNumber, flag, _communicator));
                }
                retValue = _galaxyTS.command("ProcessCommand", cmdTuple,
                        clientID, _communicator, _userName);
                status = "OK";
                // A NoResponseTuple means the reply will be sent later, so the method returns here
                // and skips both the stand-alone commit and the sendResponse call below.
                if (retValue instanceof NoResponseTuple) {
                    return;
                }
            }
        } catch (LMAbortedOKException e) {
            if (Debug.ON)
                Debug.out("TSDispatch: LMAbortedOK thread ending");
            return;
        } catch (LMAbortedException e) {
            // the lock manager aborted the transaction
            Debug.out("TSDispatch: transaction aborted: " + e.getMessage());
            status = "Exception";
            try {
                retValue = new Tuple(new TupleSpaceServerException("DEADLOCK"));
            } catch (TupleSpaceException tse) {
                Debug.out("TSDispatch problem", tse);
            }
        } catch (TupleSpaceException e) {
            TupleSpaceException e1 = e;
            Debug.out("Exception processing command. ", e);
            status = "Exception";
            try {
                if (!(e1 instanceof TupleSpaceServerException))
                    e1 = new TupleSpaceServerException(e1);
                retValue = new Tuple(e1);
            } catch (TupleSpaceException tse) {
                Debug.out("TSDispatch problem", tse);
            }
        } catch (OutOfMemoryError e) {
            Debug.out(0, "Server: out of memory\nTrying to run garbage collector...");
            try {
                System.gc();
            } catch (SecurityException e1) {
                Debug.out(0, "Cannot run collector due to security problem");
            }
            Debug.out(0, "Done running garbage collector");
            status = "Exception";
            try {
                TupleSpaceException ex = new TupleSpaceException(
                        new StringBuffer(String.valueOf(e.getClass().getName()))
                                .append(": ").append(e.getMessage()).toString());
                retValue = new Tuple(ex);
            } catch (OutOfMemoryError ee) {
                ee.printStackTrace();
                Debug.out(0, "fatal error still not enough memory");
                System.exit(1);
            } catch (TupleSpaceException tse) {
                Debug.out("TSDispatch problem", tse);
            }
        } catch (Throwable err) {
            Debug.out(0, "TSDispatch.run(): ", err);
            status = "Exception";
            try {
                TupleSpaceException e = new TupleSpaceServerException(err);
                retValue = new Tuple(e);
            } catch (TupleSpaceException tse) {
                Debug.out("TSDispatch problem", tse);
            }
        }
        // An interrupted dispatch gives no reply; its transaction is aborted and the client id is
        // removed from the communicator's client list.
        aborted = isInterrupted();
        if (aborted) {
            Debug.out(new StringBuffer("Transation ").append(clientID).append(
                    " was interupted.").toString());
            TransactionManager transMgr = TSServer.getTransMgr();
            transMgr.abortTrans(clientID);
            _communicator.getTSpaceClients().removeElement(clientID);
            return;
        }
        // A stand-alone command is committed here whatever the status, so even a command that
        // failed with an exception is committed before the reply.
        if (flag.intValue() == TupleSpace._STAND_ALONE_CMD) {
            if (Debug.ON)
                Debug.out(2, new StringBuffer(
                        "TSDispatch: Commit transaction ")
                        .append(clientID).toString());
            TransactionManager transMgr = TSServer.getTransMgr();
            transMgr.commitTrans(clientID);
            _communicator.getTSpaceClients().removeElement(clientID);
        }
        if (Debug.ON)
            Debug.out(2, new StringBuffer("TS Dispatch: send response for ")
                    .append(clientID).toString());
        // A failed send aborts the open transaction for multi-command transactions only.
        // Stand-alone commands are already committed above, and abort or commit commands have
        // already ended the transaction.
        if (!_communicator.sendResponse(status, seqNumber, retValue)) {
            if ((flag.intValue() != TupleSpace._STAND_ALONE_CMD)
                    && (!cmdString.equals("AbortTrans"))
                    && (!cmdString.equals("CommitTrans"))) {
                Debug.out(new StringBuffer(
                        "TSDispatch: Response failed so abort transaction ")
                        .append(clientID).toString());
                TransactionManager transMgr = TSServer.getTransMgr();
                transMgr.abortTrans(clientID);
                _communicator.getTSpaceClients().removeElement(clientID);
            }
        }
    }

    /**
     * Runs a distributed transaction command of the client's transaction.
     * DistributedPrepareTrans records the servers of its argument, a tuple of
     * (host, port) tuples, and prepares; the reply is (Boolean prepared).
     * DistributedCommitTrans and DistributedAbortTrans reply (Integer result).
     */
    private SuperTuple distributedTrans(String cmdString, SuperTuple argTuple,
            String clientID) throws TupleSpaceException {
        // The transaction record is looked up by the same clientID key used for beginTrans.
        if (Debug.ON)
            Debug.out(2, "TSDispatch: " + cmdString);
        TransactionManager transMgr = TSServer.getTransMgr();
        TransactionRecord transRecord = transMgr.getTransRecord(clientID);
        if (cmdString.equals("DistributedPrepareTrans")) {
            transRecord.processServerListTuple((Tuple) argTuple);
            return new Tuple(Boolean.valueOf(transMgr.processPrepareTrans(transRecord)));
        } else if (cmdString.equals("DistributedCommitTrans")) {
            return new Tuple(new Integer(transMgr.distributedCommitTrans(transRecord)));
        } else {
            return new Tuple(new Integer(transMgr.distributedAbortTrans(transRecord)));
        }
    }

    /**
     * Builds a line such as "TSDispatch(3:17) : User=bob Req=5;space;Read;(args);client7.3;1"
     * followed by a newline. If reading the request fails, the Req part is replaced by an error
     * message.
     */
    public String status() {
        StringBuffer sb = new StringBuffer(200);
        sb.append(new StringBuffer(String.valueOf(getName())).append(": ")
                .toString());
        sb.append(new StringBuffer("User=").append(_userName).toString());
        try {
            Integer seqNumber = (Integer) _requestTuple.getField(0).getValue();
            Tuple cmdTuple = (Tuple) _requestTuple.getField(1).getValue();
            String clientID = (String) _requestTuple.getField(2).getValue();
            clientID = new StringBuffer(String.valueOf(clientID)).append(".")
                    .append(_commNum).toString();
            Integer flag = (Integer) _requestTuple.getField(3).getValue();
            String cmdString = (String) cmdTuple.getField(1).getValue();
            String tsName = (String) cmdTuple.getField(0).getValue();
            SuperTuple ArgTuple = (SuperTuple) cmdTuple.getField(2).getValue();
            sb.append(new StringBuffer(" Req=").append(seqNumber).append(";")
                    .append(tsName).append(";").append(cmdString).append(";")
                    .append(ArgTuple).append(";").append(clientID).append(";")
                    .append(flag).toString());
        } catch (Exception e) {
            Debug.out(e);
            sb.append("Exception while formating status info");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Returns only the thread name followed by ": ", without the request details that status()
     * adds.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append(new StringBuffer(String.valueOf(getName())).append(": ")
                .toString());
        return sb.toString();
    }
}
