/*
 * Measures how long a tuple space takes to write a batch of tuples and then read each one back,
 * and prints the time for each phase and their total. The command-line flags pick the database
 * type, persistence, ordering, transport and whether tuples use a named index field. They also
 * build the space name, so each mix of options works on its own space. Writes go one tuple at a
 * time or in batches through multiWrite. Reads then look up each written key in turn.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.server.TSServer;

public class WriteRead {


    public static void usage() {
        System.out.println("** Command line parameters:");
        System.out.println("**");
        System.out.println("**  java com.ibm.spaces.examples.simple.PerfTest1 [options]");
        System.out.println("**    -h hostname      Host name for server (localhost)");
        System.out.println("**         If -h Local then run with Local server");
        System.out.println("**    -s               Use SmallDB support  (MMDB)");
        System.out.println("**    -np              Specify non persistent  (Persistent)");
        System.out.println("**    -fifo            Specify FIFO option");
        System.out.println("**    -ssl             Specify SecureSocketLayer support");
        System.out.println("**    -local           Specify Local server Support");
        System.out.println("**    number           Number of Tuples to write ( 100 )");
    }

    public static void main(String argv[]) {

        String tsName = null;
        String host = "localhost";
        ConfigTuple config = new ConfigTuple();
        boolean mmdb = true;
        boolean persistent = true;
        boolean fifo = false;
        boolean ssl = false;
        boolean multiwrite = false;
        int num = 100;
        boolean index = false;
        boolean local = false;
        int cnt = 0;

        // Parse out command line arguments.
        try {
            // The loop index is advanced inside the body for "-h", so the flag's value is consumed
            // and never parsed as an option of its own.
            for (int i=0; i<argv.length; i++)
            {
                if (argv[i].equals("?") ) {
                    usage();
                    return;
                } else if (argv[i].equals("-s") ) {
                    mmdb = false;
                } else if (argv[i].equals("-D") ) {
                    Debug.setDebugOn(true);
                } else if (argv[i].equals("-h") ) {
                    host = argv[++i];
                } else if (argv[i].equals("-np") ) {
                    persistent = false;
                } else if (argv[i].equals("-fifo") ) {
                    fifo = true;
                } else if (argv[i].equals("-ssl") ) {
                    ssl = true;
                } else if (argv[i].equals("-index") ) {
                    index = true;
                } else if (argv[i].equals("-multiwrite") ) {
                    multiwrite = true;
                } else if (argv[i].equals("-local") ) {
                    local = true;
                } else if ( argv[i].startsWith("-")) {
                    usage();
                    return;
                } else {
                    // A bare argument that parses as an integer sets the tuple count; any other
                    // bare word is taken as the host name instead of being rejected.
                    try {
                    num = Integer.parseInt(argv[i]);
                    } catch (NumberFormatException nfe) {
                        host = argv[i];
                    }

                }
            }  // end of for-loop



            config = new ConfigTuple();

            // The space name records the options, so runs with different settings never share
            // data. For example, "-s -np -fifo" yields SmallDB with the name "smalldbNPFIFO".
            if ( mmdb ) {
                config.setOption("TSDBTYPE", "MMDB");
                tsName = "mmdb";
            } else {
                config.setOption("TSDBTYPE", "SmallDB");
                tsName = "smalldb";
            }
            if ( persistent == false ) {
                tsName += "NP";
                config.setOption("Persistence", Boolean.FALSE);
            }
            if ( fifo == true ) {
                tsName += "FIFO";
                config.setOption("ResultOrderFIFO", Boolean.TRUE);
            }
        }
        catch (Exception e)
        {
            Debug.out(e);
        }

        TupleSpace.appletEnvironment(true);
        try {
            // SSL is tested first, so if both "-ssl" and "-local" are given, only SSL is used and
            // no local server is started.
            if ( ssl ) { 
                TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSSLSocketImpl");
            } else if ( local ) {
                int recoveryMode = 1;
                TSServer server = null;
                server = new TSServer();
                server.setRecoveryMode(recoveryMode);      
                Thread serverThread = 
                    new Thread( server, "TSServer" );

                Debug.out(0, "calling TSServer Start");
                serverThread.start();

                // If the in-process server does not report itself started, the test stops here
                // rather than connecting to a server that is not there.
                if (!server.started()) {
                    Debug.out(0, "TSServer could not be started");
                    return;
                }
                Debug.out(0, "TSServer should be started");
                TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdLocalImpl");
            }

            System.out.println("Access Space@Server "+tsName+"@"+host);
            TupleSpace ts1 = new TupleSpace( tsName, host , config );
            // Emptying the space first means the reads below only find tuples written by this run.
            ts1.deleteAll();


            System.out.println("Start test");
            SuperTuple tup = null;


            long starttime = 0, totaltime = 0, grandtotal = 0;

            //  Write the Tuples to the TS
            /////////////////////////////////////////////
            starttime = System.currentTimeMillis();
            int count = 0;

            starttime = System.currentTimeMillis();
            // In the single-write path, count and i move together, so tuple i carries the key
            // "#"+i, which the read loop looks up later.
            if ( multiwrite == false ) {

                for ( int i = 0; i < num; i++ ) {

                    Tuple test1;
                    if ( index == false )
                        test1 = new Tuple( "Test1", "#"+count );
                    else
                        test1 = new Tuple( "Test1", new Field("Index", "#"+ i));
                    ts1.write(test1);
                    count++;
                }
            } else {
                // Batches hold at most 500 tuples and the last one is clamped to whatever remains.
                // For example, num = 1200 sends batches of 500, 500 and 200.
                int max = 500;
                while (count < num) {
                    Tuple mw = new Tuple();
                    if ( max >( num - count))
                        max = num - count;
                    for ( int i = 0; i < max; i++ ) {
                        Tuple test1;
                        if (index==false)
                            test1 = new Tuple("Test1", "#"+count);
                        else
                            test1 = new Tuple("Test1", new Field("Index", "#"+count));
                        mw.add(test1);
                        count++;
                    }
                    ts1.multiWrite(mw);
                }
            }

            totaltime = System.currentTimeMillis() - starttime;
            System.out.println( count + " Tuples written to TS.  Time : " + totaltime + " ms");
            grandtotal = totaltime;

            // Read the Tuples from the TS
            /////////////////////////////
            starttime = System.currentTimeMillis();
            cnt = 0;

            // The read mode must match the write mode. Plain templates match the second string
            // field by value, while index mode queries the "Index" field by name.
            if ( index == false ) {
                for ( int i = 0; i < num; i++ ) {
                    Tuple template2a = new Tuple(new Field(String.class), "#"+i);
                    Tuple template2 = new Tuple(template2a);

                    ts1.read(template2a);
                    // The counter goes up after every read call, whatever the read returned, so it
                    // reports reads attempted rather than tuples found.
                    cnt++;
                }
            } else {
                for ( int i = 0; i < num; i++ ) {
                    Tuple template2a = new Tuple(new IndexQuery("Index", "#"+i));
                    Tuple template2 = new Tuple(template2a);

                    ts1.read(template2a);
                    cnt++;
                }
            }
            totaltime = System.currentTimeMillis() - starttime;
            System.out.println( cnt + " Tuples read from TS. Time : " + totaltime + " ms");
            grandtotal += totaltime;

            System.out.println( "Total Time : " + grandtotal + " ms");
            System.out.println( "That's all!" );
        }
        catch (Exception e) {
            Debug.out(e);
        }
    }


}
