package com.ibm.tspaces.server.console;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDBInterface;
import com.ibm.tspaces.server.TSFExtendable;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.TransactionRecord;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.util.Configuration;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Hashtable;
import java.util.Vector;

/**
 StatusManager keeps the STATUS space the console reads.  It creates the space, puts the
 console's handlers on it, and at each Status's interval (in miliseconds) writes the tuple
 the Status returns in place of the last one of the same name.  Its own STATISTICS STATUS
 tuple holds the server's memory and the transaction rate:
 (name, interval, Long allocated bytes, Long used bytes, Float transactions per second).
 
 **/

public class StatusManager extends Thread implements TSLogTypes {

	public static final String STATUS_TSNAME = "STATUS";
	public static final String THREAD_POOL_STATUS = "THREAD POOL STATUS";
	public static final String TRANSACTION_STATUS = "TRANSACTION STATUS";
	public static final String STATISTICS_STATUS = "STATISTICS STATUS";
	/**
	 * Update interval of the status tuples in miliseconds.
	 */
	public static final int INTERVAL = 5000;

	private static final String[] TUPLESPACE_COMMANDS = {
		TupleSpaceInfoHandler.READ_TUPLESPACES, TupleSpaceInfoHandler.SCAN_ALL_TUPLEIDS,
		TupleSpaceInfoHandler.READ_REGISTERED_EVENTS, TupleSpaceInfoHandler.READ_WAITS };
	private static final String[] THREADPOOL_COMMANDS = {
		ThreadPoolInfoHandler.READ_QUEUED_TASKS, ThreadPoolInfoHandler.READ_RUNNING_TASKS };

	/**
	 * This id is used for every transaction, write and delete this manager makes in the STATUS
	 * space.
	 */
	private static final String _clientID = TransactionManager._STATUSMGR_CLIENTID;
	private static final String _className = "com.ibm.tspaces.server.console.StatusManager";
	private static final TSLogger _logger = TSLogger.getLogger();

	private TSDBInterface _statusDB = null;
	private TransactionManager _transMgr;
	private Vector _statuses = new Vector();
	/**
	 * TupleID of the tuple last written under each name.
	 */
	private Hashtable _tupleIDs = new Hashtable();
	private boolean _stop = false;

	/**
	 * The transaction ids come from one counter for the whole server, so the ids drawn
	 * between two rate calculations, less this manager's own, count the other transactions.
	 */
	private int _transID = -1;
	/**
	 * -1 means no rate has been calculated yet, so the first calculation only records its starting
	 * id.
	 */
	private int _lastTransID = -1;
	private int _ownTransactions = 0;
	private float _transactionRate = 0f;

   /**
   @param tsServer the server whose status is written
   */
   public StatusManager(TSServer tsServer) {
	   super("StatusManager");
	   _transMgr = TSServer.getTransMgr2();
	   _statuses.addElement(new ThreadPoolStatus(THREAD_POOL_STATUS, INTERVAL, tsServer));
	   _statuses.addElement(new TransactionStatus(TRANSACTION_STATUS, INTERVAL, this));

	   // The STATUS space is rebuilt from the server's state, so it is memory-only.
	   ConfigTuple ct = new ConfigTuple();
	   ct.setOption("Persistence", Boolean.FALSE);
	   ct.setOption("TSDBTYPE", "MMDB");
	   try {
		   // An existing STATUS space is reused as it is, and ct applies only when the space is
		   // made here.
		   TS statusTS = TS.getTS(STATUS_TSNAME, TransactionManager._IGNORE_CLIENTID);
		   if (statusTS == null) {
			   statusTS = TS.makeTS(STATUS_TSNAME, ct, null, false, null,
			                        TransactionManager._IGNORE_CLIENTID);
		   }
		   _statusDB = statusTS.getTSDB();
		   // The factory is set before the handlers are added below. An existing TSFExtendable
		   // factory is kept.
		   if (!(statusTS.getFactory() instanceof TSFExtendable)) {
			   statusTS.setFactory(TSFExtendable.class.getName());
		   }
		   for (int i = 0; i < TUPLESPACE_COMMANDS.length; i++) {
			   statusTS.addHandler(TUPLESPACE_COMMANDS[i], TupleSpaceInfoHandler.class.getName());
		   }
		   for (int i = 0; i < THREADPOOL_COMMANDS.length; i++) {
			   statusTS.addHandler(THREADPOOL_COMMANDS[i], ThreadPoolInfoHandler.class.getName());
		   }
		   // As for the server's other own spaces, the admin user gets read, write and admin
		   // rights on STATUS when no ACL is stored for it.
		   Tuple template = new Tuple("ACL", STATUS_TSNAME, new Field(Acl.class));
		   // A null result from the Read means no ACL is stored for STATUS yet.
		   if (tsServer.admin().command("Read", template, TransactionManager._IGNORE_CLIENTID, null, "SuperUser") == null) {
			   Configuration config = (Configuration)TSReference.getRef(Configuration.class);
			   Principal adminP = AclFactory.createPrincipal(
			                          config.getStringValue("AccessControl", "AdminUser", "sysadmin"));
			   Permission[] pArray = { AclFactory.DefaultPermissions.P_READ,
			                           AclFactory.DefaultPermissions.P_WRITE,
			                           AclFactory.DefaultPermissions.P_ADMIN };
			   Acl aclStatus = AclFactory.createAcl(STATUS_TSNAME, adminP);
			   aclStatus.addEntry(adminP, AclFactory.createAclEntry(adminP, pArray));
			   tsServer.admin().command("Write", new Tuple("ACL", STATUS_TSNAME, (Serializable)aclStatus),
			                            TransactionManager._IGNORE_CLIENTID, null, "SuperUser");
		   }
	   } catch (TupleSpaceException e) {
		   // Failures are only logged. If _statusDB stays null, run() returns at once and no
		   // status is written.
		   _logger.exception(20992L, _className, "<init>", e);
	   } catch (NotOwnerException e) {
		   _logger.exception(20992L, _className, "<init>", e);
	   }
   }

   /**
   Calculates the transactions per second over the last interval; the rate goes into the
   STATISTICS STATUS tuple.
   @param ms the interval in miliseconds since the last calculation
   */
   public void calculateTransactionRate(int ms) {
	   // Example: ids 100 then 160 with 2 own transactions over 5000 ms give (160 - 100 - 2) *
	   // 1000 / 5000 = 11.6 per second. The ms > 0 test keeps a zero interval from dividing by
	   // zero.
	   if (_lastTransID >= 0 && ms > 0) {
		   _transactionRate = (_transID - _lastTransID - _ownTransactions) * 1000f / ms;
	   }
	   _lastTransID = _transID;
	   // The own count restarts so the next interval counts only its own rounds.
	   _ownTransactions = 0;
   }

   /**
   Each round runs in one transaction and updates every Status whose interval has passed.
   */
   public void run() {
	   if (_statusDB == null) {
		   return;
	   }
	   // Every entry starts at 0, so every Status updates in the first round. The array size is
	   // fixed here, so _statuses is not added to once the thread runs.
	   long[] lastUpdate = new long[_statuses.size()];
	   while (!_stop) {
		   long now = System.currentTimeMillis();
		   // Each round draws a transaction id, so _transID advances and the round counts as one
		   // of this manager's own transactions.
		   TransactionRecord transRec = _transMgr.beginTrans(_clientID);
		   _transID = transRec.getTransID();
		   _ownTransactions++;
		   try {
			   for (int i = 0; i < _statuses.size(); i++) {
				   Status status = (Status)_statuses.elementAt(i);
				   if (now - lastUpdate[i] >= status._interval) {
					   lastUpdate[i] = now;
					   replace(status._name, status.update());
				   }
			   }
			   replace(STATISTICS_STATUS, statistics());
		   } catch (Exception e) {
			   // The failure is logged and the commit below still runs, so the round's transaction
			   // is not left open.
			   _logger.exception(20992L, _className, "run", e);
		   }
		   _transMgr.commitTrans(transRec);
		   try {
			   sleep(INTERVAL);
		   } catch (InterruptedException ie) {
			   // An interrupt, as sent by shutdown(), ends the thread.
			   return;
		   }
	   }
   }

   /**
   Stops the updates.
   */
   public void shutdown() {
	   _stop = true;
	   // The interrupt wakes the sleep, so the thread stops without waiting out INTERVAL.
	   interrupt();
   }

   /**
   Writes the tuple, then deletes the one last written under its name, so that a reader
   always finds one.  A null tuple leaves the space as it is.
   */
   private void replace(String name, SuperTuple tuple) throws TupleSpaceException {
	   if (tuple == null) {
		   return;
	   }
	   TupleID old = (TupleID)_tupleIDs.get(name);
	   // The new tuple is written before the old one is deleted, so a reader never finds none
	   // under this name.
	   _tupleIDs.put(name, _statusDB.writeTuple(_clientID, tuple));
	   if (old != null) {
		   _statusDB.deleteTuplesById(_clientID, new TupleID[] { old });
	   }
   }

   private SuperTuple statistics() throws TupleSpaceException {
	   Runtime runtime = Runtime.getRuntime();
	   long allocated = runtime.totalMemory();
	   long used = allocated - runtime.freeMemory();
	   // Layout: name, interval, allocated bytes, used bytes, transactions per second.
	   return new Tuple(new Field(STATISTICS_STATUS), new Field(INTERVAL), new Field(allocated),
	                    new Field(used), new Field(_transactionRate));
   }
}
