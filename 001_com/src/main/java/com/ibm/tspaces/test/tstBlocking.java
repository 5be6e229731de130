/*
 * Runs a blocking test of a tuple space with four threads that share one space name, host and
 * tuple count. main reads these from the command line, opens the space, clears it, and starts the
 * threads, each choosing its role from its counter. It then joins all of them. Thread 0 clears the
 * space, writes tuple 9999, clears it again, sleeps and writes the numbered tuples. Thread 1 does
 * timed reads, and threads 2 and 3 do one timed take and then blocking takes. The shared statics
 * must be set before the threads start, because each thread opens its own space proxy from them.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;

public class tstBlocking implements Runnable
{
	static long _startTime;
	static long _startMemory	;
	static String _tsName = "space";
	static String _host = "localhost";
	/**
	 * Number of Integer tuples thread 0 writes; threads 2 and 3 each block on half of it.
	 */
	static int _count = 50;
	int _counter = 0;

	/**
	 * The counter picks the thread's role in run(), so main gives 0 to 3 to the four threads.
	 */
	tstBlocking(int counter)
	{
		_counter = counter;
	}

	public void run()
	{
		try
		{
			Tuple t = null;
			TupleSpace ts = new TupleSpace(_tsName, _host);

			// Template with one Integer-typed field, so it matches every tuple the writer puts
			// out, including 9999.
			Tuple template = new Tuple(new Field(Integer.class));
	
			// Timing: the writer starts writing at about 200 + 100 + 2000 = 2300 ms, after the
			// 2000 ms timed take has already run out.
			switch(_counter)
			{
				case 0: // output thread
				{
					// sleep to give all threads a chance to start...
					pause(200);	
		
					Debug.out("Issue deleteAll");
					ts.deleteAll();	
					Debug.out("OK");
					ts.write(new Tuple(new Integer(9999)));
					// give read/take n threads a chance to start
					pause(100);				
					// issue delete all again
					Debug.out("Issue deleteAll");
					ts.deleteAll();	
					Debug.out("OK");

					// sleep to give all threads a chance to block...
					pause(2000);	
		
					// write count tuples
					for(int i=0;i<_count;i++)
					{
						t = new Tuple(new Integer(i));
						TupleID tid = ts.write(t);	
						Debug.out("out: "+tid+" "+t);
					}				
				}
				break;
				case 1: // readN thread with timeout
				{
					for(int i=0;i<3;i++)
					{
						t = ts.waitToRead(template, 3000L);				
						Debug.out("waitToRead: "+t);
					}
				}
				break;

				case 2: // test take with timeout
				// NOTE: fall thru to take
				case 3: // Take N thread
				{
					// test waitTake with timeout
					t = ts.waitToTake(template, 2000L);
					Debug.out("waitToTake: "+t);

					// wait to take until forever
					for(int i=0;i<(_count/2);i++)
					{
						t = ts.waitToTake(template);
						Debug.out("waitToTake: "+t);
						pause(200);		
					}				
				}
				break;
			}
		}
		catch(Exception e) { Debug.out(0, e); }
		Debug.out("run() finished");
	}
	
	public static void usage()
	{
		System.out.println("** Command line parameters:");
		System.out.println("**");			
		System.out.println("**  java com.ibm.spaces.examples.simple.tstMemUse [options]");
		System.out.println("**    -h hostname      Host name for server (localhost)");
		System.out.println("**         If -h Local then run with Local server");
		System.out.println("**    -n tsname        Space Name");
	}

	public static void main(String[] argv)
	{
		int numThreads = 4;
		// application param vars
		ConfigTuple config = new ConfigTuple();
		boolean persistent = true;

		try
		{
    		// process parameter arguments
			for (int i = 0; i < argv.length; i++)
			{
				if( argv[i].equals("?") )
				{
					usage();
					return;
				}
				else if( argv[i].equals("-D") ) // debug mode?
				{
					Debug.setDebugOn(true);
				} 
				else if( argv[i].equals("-h") )
				{
					i++;
					_host = argv[i];
				}
				else if( argv[i].equals("-n") )
				{
					i++;
					_tsName = argv[i];
				}
				else if( argv[i].startsWith("-") )
				{
					usage();
					return;
				}
				else
				{
					// A non-numeric argument throws here, and the catch below skips the two
					// setOption calls, so the space is opened with an unconfigured ConfigTuple.
					_count = Integer.parseInt(argv[i]);
				}
			}
			// create config for tuple space
			config = new ConfigTuple();
			config.setOption("Persistence", Boolean.FALSE);
			config.setOption("ResultOrderFIFO", Boolean.TRUE);
		}
		catch (Exception e)
		{
			Debug.out(e);
		}

		try
		{
			Debug.out("Access Space@Server "+_tsName+"@"+_host);				       			

			TupleSpace ts = new TupleSpace(_tsName, _host, config); 
			ts.deleteAll();

			Debug.out("Start test");
			SuperTuple result = null;

			Thread threads[] = new Thread[numThreads];
			for(int i=0;i<numThreads;i++)
			{
				tstBlocking t = new tstBlocking(i);
				threads[i] = new Thread(t,"T"+i);							
				threads[i].start();
			}
			// wait for all threads to complete!
			for(int i=0;i<numThreads;i++)
			{
				// main ends only after every thread's run() returns, so a take that never matches
				// keeps the test from exiting.
				threads[i].join();
			}
			Debug.out(0,"Test successfull");
			System.exit(0);
		}
		catch(Exception e)
		{
			Debug.out(e);
		}
	}	

	private static void startTest()
	{
		_startTime = System.currentTimeMillis();
		System.gc();
		tstBlocking.pause(1000);	
		_startMemory = tstBlocking.getMemory();
	}

	private static void endTest(String msg)
	{
		// Elapsed time since startTest, and heap growth between the two getMemory readings.
		long totaltime = System.currentTimeMillis() - _startTime;
		long endMemory = tstBlocking.getMemory();
		long newMemory = (endMemory - _startMemory);
		Debug.out(msg+" Time : "+totaltime+"; Memory: "+newMemory);
	}

	private static long getMemory()
	{
		Runtime runtime = Runtime.getRuntime();	
		Debug.out("mem="+runtime.totalMemory()+";"+runtime.freeMemory());
		System.gc();
		 tstBlocking.pause(1000);	
		Debug.out(0,"mem="+runtime.totalMemory()+";"+runtime.freeMemory());
		// Used heap after a collection and a one-second pause, computed as total minus free.
		return (runtime.totalMemory() - runtime.freeMemory());
	}

	private static void pause(int time)
	{
		try
		{
			// An interrupted sleep is ignored, so the pause may end early without notice.
			Thread.sleep(time);
		}
		catch(Exception e)
		{
		}
	}

}
