/*
 * Optionally records each client connection as a tuple in a TS_Clients space and deletes that
 * tuple when the connection is unregistered. The constructor reads Server/ClientStatus (default
 * false); when it is off, register and unregister return at once and no space is created. When it
 * is on, setup finds or creates a non-persistent in-memory space and keeps its database, so writes
 * and deletes go directly to it inside short transactions. A hashtable maps each connection's
 * address:port key to the TupleID written for it, linking register to the later unregister.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.util.Configuration;

import java.net.Socket;
import java.util.Hashtable;

public class ClientManager implements TSLogTypes {
   public static final String CLIENTS = "TS_Clients";

   private TSServer _server;
   private TS _clientsTS;
   private TSDBInterface _clientsDB;
   /**
    * Incremented by both register and unregister, giving each transaction a distinct client ID
    * such as Clients Mgr:7.
    */
   private int _client_seq = 0;
   /**
    * Maps address:port keys to the TupleID written by register; unregister looks the entry up and
    * removes it.
    */
   private Hashtable _hashtable = new Hashtable(64);
   private boolean _runningFlag;

   private static TSLogger _logger = TSLogger.getLogger();
   private static String _className = "com.ibm.tspaces.server.ClientManager";
   private boolean _stop = false;

   static Class configurationClass;

   public ClientManager(TSServer server) {
      _server = server;

      // configuration option to write client info to the TS_Clients space

      // default false
      _runningFlag = ( (Configuration)TSReference
                      .getRef(configurationClass == null
                                 ? configurationClass =
                                      classForName("com.ibm.tspaces.server.util.Configuration")
                                 : configurationClass) )
         .getBooleanValue("Server", "ClientStatus", false);

      if (_runningFlag)
         setup();
   }

   private void setup() {
      String noClientID = "ignore client id";
      boolean isNew = false;

      // Options for a newly made space: no persistence, the MMDB database type, and results not
      // ordered FIFO.
      ConfigTuple ct = new ConfigTuple();
      ct.setOption("Persistence", Boolean.FALSE);
      ct.setOption("TSDBTYPE", "MMDB");
      ct.setOption("ResultOrderFIFO", Boolean.FALSE);

      try {
         _clientsTS = TS.getTS(CLIENTS, noClientID);
         if (_clientsTS == null) {
            isNew = true;
            _clientsTS = TS.makeTS(CLIENTS, ct, null, false, null, noClientID);
         }
         _clientsDB = _clientsTS.getTSDB();
      } catch (Exception e) {
         _logger.exception(20992L, _className,
                       "Exception setting up Client Mgr", e);
      }
   }

   public synchronized void register(Socket connection, String userName) {
      if (!_runningFlag)
         return;

      try {
         // Key built from the remote address and port; unregister rebuilds the same string, so
         // both calls must see the same socket endpoint, and a second register for one key
         // replaces the stored TupleID.
         String key = connection.getInetAddress() + ":" + connection.getPort();
         ++_client_seq;

         // Fields in order: remote address, remote port, local address, local port, user name.
         Tuple tuple = new Tuple();
         tuple.add(connection.getInetAddress());
         tuple.add(connection.getPort());
         tuple.add(connection.getLocalAddress());
         tuple.add(connection.getLocalPort());
         tuple.add(userName);


         String clientID = "Clients Mgr:" + _client_seq;
         TransactionManager transMgr = TSServer.getRef2().getTransMgr2();
         TransactionRecord transRec = transMgr.beginTrans(clientID);
         TupleID tid = null;
         try
         {
            // Written straight to the database under the transaction; if the write throws, tid
            // stays null and nothing is stored in the hashtable.
            tid = _clientsDB.writeTuple(clientID, tuple);
            transMgr.commitTrans(transRec);
         }
         catch (TupleSpaceException tse)
         {
            transMgr.commitTrans(transRec);
         }
         if (tid != null)
            _hashtable.put(key, tid);
         else
            _logger.debug("Unable to write Tuple to TS_Clients space");
      } catch (TupleSpaceException tse) {
         _logger.debug(tse.getMessage());
      }
   }

   public synchronized void unregister(Socket connection) {
      if (!_runningFlag)
         return;
      String key = connection.getInetAddress() + ":" + connection.getPort();
      ++_client_seq;
      // Only connections recorded by register are removed; unknown keys are ignored.
      TupleID tid = (TupleID)_hashtable.get(key);
      if (tid != null) {
         TupleID[] tids = { tid };
         // remove the connection's tuple from the TS_Clients space
         String clientID = "Clients Mgr:"+_client_seq;
         TransactionManager transMgr = TSServer.getRef2().getTransMgr();
         TransactionRecord transRec = transMgr.beginTrans(clientID);
         try
         {
            _clientsDB.deleteTuplesById(clientID, tids);
            transMgr.commitTrans(transRec);
         }
         catch(TupleSpaceException tse)
         {
            transMgr.commitTrans(transRec);
         }
         _hashtable.remove(key);
      }
   }

   public void shutdown() {
      _stop = true;
   }

   static Class classForName(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
