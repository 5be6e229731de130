/*
 * Shows how a tuple's timestamp looks before and after the tuple is changed and written again. It
 * writes ("FIELD1"), reads the stored copy and logs its timestamp and dump, then waits five
 * seconds. It then adds a second field to that copy, writes it, reads it back with itself as
 * template and logs the timestamp and dump again so the two can be compared.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;

/**
 * Test of tuple timestamps before and after rewriting a tuple.
 */
public class tstTimeStamp2 {
    /**
     * Usage for test
     */
    public static void usage() {
	println("** Command line parameters:");
	println("**");
	println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
	println("**    -h hostname      Host name for server (localhost)");
	println("**         If -h Local then run with Local server");
    }

    private static void println(String msg_) {
	System.out.println(msg_);
    }

    /**
     * test app entry point
     */
    public static void main(String argv[]) {
	String tsName = "space";
	String host = "localhost";
	// Created before parsing, so a default config is still used if parsing throws.
	ConfigTuple config = new ConfigTuple();
	try {
	    for (int i = 0; i < argv.length; i++) {
		if (argv[i].equals("?")) {
		    usage();
		    return;
		} else if (argv[i].equals("-D")) {
		    Debug.setDebugOn(true);
		} else if (argv[i].equals("-h")) {
		    i++;
		    host = argv[i];
		} else if (argv[i].equals("-n")) {
		    i++;
		    tsName = argv[i];
		} else if (argv[i].startsWith("-")) {
		    usage();
		    return;
		}
	    }
	    config = new ConfigTuple();
	    config.setOption("ResultOrderFIFO", Boolean.TRUE);
	} catch (Exception e) {
	    Debug.out(e);
	}

	try {
	    println("Access Space@Server " + tsName + "@" + host);
	    TupleSpace ts = new TupleSpace(tsName, host, config);
	    ts.deleteAll();
	    Tuple test1 = null;
	    TupleID tid = null;

	    test1 = new Tuple("FIELD1");
	    tid = ts.write(test1);
	    pause(1000);
	    // Using the written tuple as template returns the stored copy, whose timestamp is the one
	    // logged.
	    test1 = ts.read(test1);
	    long mid = test1.getTimeStamp();
	    Debug
		    .out(0, "After initial read tuple = " + test1);
	    Debug.out(0, test1.dump());
	    // The five-second wait makes any difference between the two logged timestamps easy to see.
	    pause(5000);
	    // The field is added to the copy that was read, and it goes back through write, not
	    // update.
	    test1.add("Field2");
	    tid = ts.write(test1);
	    pause(1000);
	    // The template now has two fields, so this read returns the newly written ("FIELD1",
	    // "Field2") and not the original one-field tuple.
	    test1 = ts.read(test1);
	    mid = test1.getTimeStamp();
	    Debug.out(0, "After rewriting tuple = " + test1);
	    Debug.out(0, test1.dump());

	    System.exit(0);
	} catch (Exception e) {
	    Debug.out(e);
	}
    }

    private static void pause(int time) {
	try {
	    Thread.sleep(time);
	} catch (Exception e) {
	}

    }
}
