/*
 * Runs a background thread that repeatedly scans the galaxy for all spaces inside a transaction
 * named "Expire". It then asks the TSDB of each space except Galaxy and Admin to expire its
 * tuples, and sleeps for the configured interval. The interval is read in the constructor from the
 * Server/ExpireInterval setting, in minutes. Any exception during a pass, or an interrupt during
 * sleep, ends the loop; shutdown sets the stop flag and interrupts the sleep.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.util.Configuration;

/** A runnable thread that expires tuples for tupleSpaces
 */
public class ExpireManager extends Thread
{
  public static final int DEFAULTINTERVAL = 5; // 5 mins
  private static long _expireInterval;
  private TS _galaxyTS;

  private boolean _stop = false;
  /**
   * Holds the most recently constructed instance, returned by getExpireManager.
   */
  private static ExpireManager _ExpireManager;

  public ExpireManager(TS galaxyTS_)
  {
    super("ExpireManager");
    _ExpireManager = this;
    _galaxyTS = galaxyTS_;
    int interval = 5 * 1; // 5 mins
    try
    {
      Configuration config = TSServer.getConfiguration();
      interval = config.getIntValue("Server","ExpireInterval",interval);
    }
    catch(Exception e)
    {
      Debug.out(e);
    }

    // Converts minutes to milliseconds, so the default of 5 gives 300000 ms. Because the field is
    // static, it is shared by all instances and reset by each construction.
    _expireInterval = interval * 60 * 1000; // get milliseconds
  }

  /**
   * Expire the tuples of every space except the Galaxy and Admin spaces.
   */
  private synchronized void expire()
  {
    try
    {
      Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
      Tuple allSpaces;
      //get all the TS Info from _galaxyTS
      try
      {
      	 // The scan runs under the Expire transaction. A deadlock abort skips this pass but leaves
      	 // the thread running.
      	 TSServer.getTransMgr().beginTrans("Expire");
      	 allSpaces = (Tuple) _galaxyTS.command("Scan", galaxyTemplate,
          "Expire", null, "SuperUser");
	 TSServer.getTransMgr().commitTrans("Expire"); 
      }
      catch(LMAbortedException e)
      {
         Debug.out("Expiring operation aborted due to deadlock");
	 return;
      }

      //expire each ts
      for(int i = 0; i < allSpaces.numberOfFields(); i ++)
      {
	 Tuple next = (Tuple) allSpaces.getField(i).getValue();
  	 String tsName = (String)next.getField(0).getValue();
  	 //these spaces don't have tuple to expire
  	 if( tsName.equals("Galaxy") ||
            tsName.equals("Admin") )
  	    continue;
	    
	
	 TS nextTS = (TS)next.getField(3).getValue();
         TSDB db = (TSDB)nextTS.getTSDB();
         db.expire();
      }
    }
    catch(Exception e)
    {
      // Any other failure stops the manager, because run checks _stop right after expire returns.
      Debug.out(e);
      Debug.out(0, "Terminate ExpireManager Processing");
      _stop = true;
    }
  }

  public static ExpireManager getExpireManager()
  {
     return _ExpireManager;
  }

  public void run()
  {
    while(true)
    {
       expire();
       if(_stop)
	  break;
	  
       try
       {
         sleep(_expireInterval);
       }
       catch(InterruptedException e)
       {
         // An interrupt, such as the one sent by shutdown, ends the loop only after one more
         // expire pass, since the check follows expire().
         _stop = true;
       }
    }
  }

  void shutdown()
  {
     _stop = true;
     interrupt();
  }
}
