/*
 * Checks that the server refuses empty tuples, first in a single write and then inside a
 * multiWrite batch. Each attempt should raise a TupleSpaceException whose key is
 * "TupleSpaceNoFields"; if the operation succeeds instead, the program logs a failure and exits
 * with status 1. Arguments choose the host, the space name and debug output.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
 * <p>Title: tstWriteErr</p>
 * <p>Description: Tests that write of empty tuple generates exception</p>
 */
public class tstWriteErr
{
    public static void main ( String argv[] )
    {
        Debug.setAssert(true);
        String tsName = "writeErr";
        String host = "localhost";
        ConfigTuple config = new ConfigTuple();
        boolean persistent = true;

        try
        {
            for (int i = 0; i < argv.length; i++)
            {
                if (argv[i].equals("-D"))
                {
                    Debug.setDebugOn(true);
                }
                else if (argv[i].equals("-h"))
                {
                    i++;
                    host = argv[i];
                }
                else if (argv[i].equals("-n"))
                {
                    i++;
                    tsName = argv[i];
                }
                else if (argv[i].startsWith("-"))
                {
                    Debug.out(0, "invalid option. "+argv[i]);
                    return;
                }
            }
        // If argument parsing throws, for example -h given last, this step is skipped and the
        // default ConfigTuple is used.
        config = new ConfigTuple ();
        // add config options here
        config.setOption("Persistence", Boolean.FALSE);
        }
        catch (Exception e) {
          Debug.out(e);
          
        }

        // write null tuple
        try {
          // Server status is fetched and logged before the space is opened.
          Tuple status = TupleSpace.status(host);
          Debug.out("status="+status);
          TupleSpace ts = new TupleSpace(tsName, host, config);
          Tuple tuple = new Tuple();
          ts.write(tuple);
          // Reaching this line means the empty tuple was accepted, which counts as failure.
          Debug.out(0, "Failed! write of null tuple should not have been allowed.");
          System.exit(1);
        }
        catch (TupleSpaceException e) {
          if (Debug.ON)
            Debug.out(e);
          Debug.out("Test OK if TupleSpaceNoFields exception thrown");
          // Only the "TupleSpaceNoFields" key passes; any other key fails the assertion.
          Debug.asserted("TupleSpaceNoFields".equals(e.getKey()));
        }
        
        // multiWrite array w/ null tuple
        try {
          TupleSpace ts = new TupleSpace(tsName, host, config);
          // The batch holds three one-field tuples "#0" to "#2" followed by one empty tuple, so
          // the whole multiWrite should be refused.
          Tuple tuple = new Tuple(); 
          for (int i=0;i<3;i++) {
            tuple.add(new Tuple("#"+i));
          }
          tuple.add(new Tuple());
          ts.multiWrite(tuple);
          Debug.out(0, "Failed! multiWrite of that contains a null tuple should not have been allowed.");
          System.exit(1);
        }
        catch (TupleSpaceException e) {
          if (Debug.ON)
            Debug.out(e);
          Debug.out("Test OK if TupleSpaceNoFields exception thrown");
          Debug.asserted("TupleSpaceNoFields".equals(e.getKey()));
        }        

        Debug.out(0, "tstWriteErr: OK");        
    }

    private static void pause ( int time )
     {
         try { Thread.sleep ( time ); }
         catch (Exception e)
         {
         }
     }
}
