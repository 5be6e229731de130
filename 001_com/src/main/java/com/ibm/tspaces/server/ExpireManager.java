/*
 * Runs as a background thread that deletes tuples once their expiry time has passed. addTuple and
 * removeTuple maintain a TreeMap, locked on itself, keyed by absolute expiry time in milliseconds,
 * each value a tuple holding the database and the TupleID. Each pass of run calls expire, which
 * deletes every entry due before now in one transaction, then sleeps a short or long interval
 * depending on how soon the earliest remaining entry is due. addTuple interrupts the sleep when a
 * new tuple is due sooner, and shutdown interrupts it to end the loop.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.server.util.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class ExpireManager extends Thread implements TSLogTypes {
   /**
    * Short sleep in milliseconds, 60 seconds unless Server/ExpireInterval (given in seconds)
    * overrides it.
    */
   private long _defaultInterval = 60*1000;
   /**
    * Long sleep in milliseconds, 30 minutes unless Server/ExpireLongInterval overrides it; used
    * when nothing is due soon.
    */
   private long _defaultLongInterval = 1800*1000;
   private long _expireInterval;
   /**
    * Expiry time mapped to (database, TupleID) entries; keys are unique, so equal times are spread
    * over successive milliseconds.
    */
   private TreeMap _expireQueue = new TreeMap();
   private boolean _stop = false;
   private TransactionManager _transManager = null;
   /**
    * Suffix for transaction client IDs: the first pass uses Expire Mgr99, the next Expire Mgr100.
    */
   private int _expMgrCounter = 99;


   private static ExpireManager _ExpireManager;
   private static final String _className = "com.ibm.tspaces.server.ExpireManager";
   private static final TSLogger _log = TSLogger.getLogger();

   static Class configurationClass;
   static Class transactionManagerClass;

   ExpireManager() {
      super("ExpireManager");
      _ExpireManager = this;
      try {
         int interval =  (int)_defaultInterval/1000;
         Configuration config =
            (Configuration)TSReference
            .getRef(configurationClass == null
                       ? configurationClass =
                            classForName("com.ibm.tspaces.server.util.Configuration")
                       : configurationClass);
         // Configured values are in seconds and converted to milliseconds; if reading fails, the
         // defaults stay.
         interval = config.getIntValue("Server", "ExpireInterval", interval);
         _defaultInterval = interval * 1000;
         interval =  (int)_defaultLongInterval/1000;
         interval =
            config.getIntValue("Server", "ExpireLongInterval", interval);
         _defaultLongInterval = interval * 1000;
      }
      catch (Exception e) {
         if (TSLogger.traceOn)
            _log.exception(287232L, _className, "<init>", e);
      }

      _expireInterval = _defaultInterval;
      _transManager = (TransactionManager)TSReference
      .getRef(transactionManagerClass == null 
                 ? transactionManagerClass =
                      classForName("com.ibm.tspaces.server.TransactionManager")
                 : transactionManagerClass);
      // Without a transaction manager expire cannot delete anything, so construction fails.
      if ( _transManager == null) {
         _log.text(287232L, _className, "<init>", "Trouble " +
                   "getting Trans Mgr Ptr");
         throw new TSServerRuntimeException("BadTransactionRef");
      }
   }

   private String getExpireMgrClientID() {
   	return "Expire Mgr" + _expMgrCounter++;
   }

   static ExpireManager getExpireManager() {
      return _ExpireManager;
   }

   public void addTuple(TSDB tsdb_, SuperTuple t_) {
      Long expireTOD;
      long next = 0L;
      long tod = new Date().getTime();
      try {
         long expireTime = t_.getExpire();
         TupleID tid = t_.getTupleID();
         // Expiry is the tuple's timestamp plus its lifetime, e.g. timestamp 1000 and lifetime 500
         // give key 1500.
         expireTOD = new Long(t_.getTimeStamp() + expireTime);
         Tuple entry = new Tuple(tsdb_, tid);
         boolean inserted = false;

         synchronized (_expireQueue) {
            if (_expireQueue.size() > 0) {
               // Time until the earliest queued expiry, taken before the new entry goes in; stays
               // 0 for an empty queue.
               next = ( (Long)_expireQueue.firstKey()).longValue() - tod;
            }
            while (!inserted) {
               // On a key clash the time moves up one millisecond until free, so a taken 1500
               // becomes 1501.
               if (!_expireQueue.containsKey(expireTOD)) {
                  _expireQueue.put(expireTOD, entry);
                  inserted = true;
               }
               else {
                  expireTOD = new Long(expireTOD.longValue()+1);
               }
            }
         }
         // Wakes the thread only if the new tuple is due before the current head and before the
         // sleep would end; with a 60 s interval and the head 120 s away, a 5 s tuple interrupts.
         if ( (next == 0) || (next > expireTime)) {
            if (expireTime < _expireInterval) {
               interrupt();
            }
         }
      }
      catch (Exception e) {
         _log.debug(e, "Error in ExpireManager.addTuple");
      }
   }

   public void removeTuple(TSDB tsdb_, SuperTuple t_) {
      long expireTime;
      Long expireTOD;
      TupleID tid;
      Tuple entry;


      try {
         expireTime = t_.getExpire();
         expireTOD = new Long(t_.getTimeStamp() + expireTime);
         tid = t_.getTupleID();
         entry = new Tuple(tsdb_, tid);

         synchronized (_expireQueue) {
            if (_expireQueue.size() > 0) {
               // Tries the computed key first; if addTuple shifted it past a clash, the entry is
               // not there and a linear scan removes the first equal entry instead.
               Tuple queueEntry = (Tuple)_expireQueue.get(expireTOD);
               if ( (queueEntry == null) || (!queueEntry.equals(entry))) {
                  _log.debug("ExpireManager.removeTuple: search for " + entry);
                  Collection col = _expireQueue.values();
                  Iterator it = col.iterator();
                  while (it.hasNext()) {
                     queueEntry = (Tuple)it.next();
                     if (queueEntry.equals(entry)) {
                        it.remove();
                        break;
                     }
                  }
               }
               else {

                  _expireQueue.remove(expireTOD);

               }
            }
         }
      }
      catch (Exception e) {
         _log.debug(e, "Error removing tuple from expire Queue");
      }
   }

   private void expire() {
      TSDBInterface tsdb;
      TransactionRecord transRecord = null;
      String clientID = getExpireMgrClientID();
      int listSize;
      int deleted = 0;
      Long tod = new Long(new Date().getTime());
      ArrayList list = null;
      int queued = _expireQueue.size();


      try {
         synchronized (_expireQueue) {
            // headMap holds keys strictly below now; copying its values lets the deletions run
            // without holding the queue lock.
            SortedMap due = _expireQueue.headMap(tod);
            list = new ArrayList(due.values());
         }

         listSize = list.size();

         try {
            if (listSize <= 0)
               return; //no expired tuples

            // All deletions of one pass share a single transaction, committed after the loop.
            transRecord = _transManager.beginTrans(clientID);

            if (transRecord != null)
            {
            	entries:  for (int i = 0; i < listSize; i++)
				{
					Tuple entry = (Tuple) list.get(i);
					tsdb = (TSDBInterface) entry.getField(0).getValue();
					TupleID tid = (TupleID) entry.getField(1).getValue();

					_log.text (
						270340L,
						_className,
						"expire",
						"expiring tupleID = " + tid);

					try {
                  TupleID [] tids = { tid };
                  // A successful delete leaves the queue untouched here; only a failed delete
                  // removes the entry below.
                  tsdb.deleteTuplesById(clientID, tids);
                  deleted++;
					}
					catch (TSDBException te)
					{
					  _log.text
							(
							4100L,
							_className,
							"expire",
							"Failure while deleting expired Tuple. "  + tsdb + "  " +
							tid + ";" + te.getMessage());
				  	  //remove tuple from expire manager queue

			          Collection col = _expireQueue.values();
			          Iterator it = col.iterator();
			          while (it.hasNext()) {
			             Tuple queueEntry = (Tuple)it.next();
			             // Only the first equal entry is removed, then the labelled continue moves
			             // to the next expired entry without raising the deleted count.
			             if (queueEntry.equals(entry)) {
			                it.remove();
			                continue entries;
			             }
			          }
					}
				}
               // commit the deletions
	            _transManager.commitTrans(transRecord);
            
               _log.text(270340L,
		                _className,
                      "expire",
      			       " Queued: " + queued + "  deleted: " + deleted);
			}
            else {
               _log.text(4100L,
                        _className,
                        "expire",
                        "Unable to access Transaction " + clientID);
            }
         }
         catch (Exception e) {
            _log.exception(516L, _className, "expire", e);
            _log.text(516L, _className, "expire",
                      "Expire Failed for " + this);
            // Any other failure aborts the whole pass's transaction.
            _transManager.abortTrans(transRecord);
         }
      }
      catch (Exception e) {
         _log.debug(e, "Failure in ExpireManager.expire()");
      }
   }

   public void run() {
      Long next;

      while (!_stop) {
         expire();
         if (_stop)
            break;
         synchronized (_expireQueue) {
            // Empty queue sleeps the long interval; otherwise the short one if the head is due
            // within a long interval, e.g. defaults with the head due in 10 minutes give a 60 s
            // sleep.
            if (_expireQueue.size() == 0) {
               _expireInterval = _defaultLongInterval;
            }
            else {
               next = (Long)_expireQueue.firstKey();
               long defaultNext = new Date().getTime() +
                  _defaultLongInterval;
               if (next.longValue() < defaultNext)
                  _expireInterval = _defaultInterval;
               else
                  _expireInterval = _defaultLongInterval;
            }
         }

         try {
            // An interrupt from addTuple or shutdown ends the sleep early; the exception is
            // ignored and the loop checks _stop again.
            sleep(_expireInterval);
         } catch (InterruptedException e) {
         }
      }
   }

   void shutdown() {
      _stop = true;
      interrupt();
   }

   String status() {
      // Reads the queue size without taking its lock.
      int queued = _expireQueue.size();
      StringBuffer status = new StringBuffer();

      status.append("ExpireManager:");
      status.append(" Queued = ");
      status.append(queued);
      status.append("\n");
      return status.toString();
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
