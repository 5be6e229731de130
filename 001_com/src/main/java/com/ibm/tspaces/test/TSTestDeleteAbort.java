/*
 * Runs a transaction test over two tuple spaces in one VM: a master thread clears a command space
 * and a data space, starts two worker instances of this class, and drives them by writing command
 * tuples into the command space. Each worker registers a Write callback for Execute-status tuples
 * addressed to its name. The callback maps the command string to a code, runs Insert, Delete,
 * Commit or Abort on the data space through that worker's own current transaction, and rewrites
 * the tuple with Done status. The master takes each Done reply, matched by worker, command and
 * sequence number, before going on, except after the second insert, where it pauses instead.
 * Finally it reads back every inserted value and reports success only if all 200 are found, then
 * sends Quit, which ends the VM through System.exit.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;

import java.util.ArrayList;

/**
 * Master/worker test: one worker inserts tuples, another deletes some of
 * them inside a transaction that is then aborted, and the master verifies
 * that all inserted tuples are still present.
**/

public class TSTestDeleteAbort extends TSTest implements  Runnable,Callback
{

  /**
   * Carried in parameter lists and log messages only; the spaces actually opened are named by
   * getDataSpaceName() and getCommandSpaceName().
   */
  String _dataSpaceName =  "TSTestDeleteAbort_data";
  String _commandSpaceName =  "TSTestDeleteAbort_command";
  /**
   * Handles cached by connectToTSpaces; once set, the getters return them, so every method of one
   * instance shares one connection per space.
   */
  TupleSpace _dataTS = null;
  TupleSpace _commandTS = null;

	/**
	 * Transaction begun by this instance's most recent Insert or Delete; Commit and Abort act on
	 * it, and it stays null until one of those runs. Each worker instance has its own, so an Abort
	 * sent to Worker2 reaches only the transaction its Delete opened.
	 */
	Transaction _currentTransaction = null;
  /**
   * Set once by start(); a non-null value makes later start() calls refuse.
   */
  Thread _runThread = null;
  int _iteration = -1;

  // Role Flavor Stuff
  int _threadType = 0;
  /**
   * Values of _threadType; run() dispatches on them, and any other value only logs an error.
   */
  static final int MASTER_THREAD = 1;
  static final int WORKER_THREAD = 2;

  String _threadName = null;

  // Broken out command names (UI)
	static final int FAKE_CMD = 0;
	/**
	 * Each command code equals the position of its string in _commandNames, because getCommandCode
	 * returns the matched array index as the code.
	 */
	static final String FAKE_STR = "Fake";
	static final int INSERT_TUPLES_CMD = 1;
	static final String INSERT_TUPLES_STR = "Insert";
	static final int DELETE_TUPLES_CMD = 2;
	static final String DELETE_TUPLES_STR = "Delete";
	static final int COMMIT_CMD = 3;
	static final String COMMIT_STR = "Commit";
	static final int HELP_CMD = 4;
	static final String HELP_STR = "Help";
	static final int QUIT_CMD = 5;
	static final String QUIT_STR = "Quit";
	static final int ABORT_CMD = 6;
	static final String ABORT_STR = "Abort";
	static final int FUTURE_2_CMD = 7;
	static final String FUTURE_2_STR = "Future 2";

  // array Version.
  public static final String [] _commandNames = {
    FAKE_STR,
    INSERT_TUPLES_STR,
    DELETE_TUPLES_STR,
    COMMIT_STR,
    HELP_STR,
    QUIT_STR,
    ABORT_STR,
    FUTURE_2_STR
  };
  /**
   * Must equal the length of _commandNames; getCommandCode loops over exactly this many entries.
   */
  static final int COMMAND_COUNT = 8;

	/**
	 * Status strings go into STATUS_FLD: workers react to Execute tuples, and the master waits for
	 * Done ones.
	 */
	static final int NO_STATUS = 0;
	static final String NO_STATUS_STR = "No Status";
	static final int EXECUTE_STATUS = 1;
	static final String EXECUTE_STATUS_STR = "Execute";
	static final int DONE_STATUS    = 2;
	static final String DONE_STATUS_STR = "Done";
	static final int ERROR_STATUS   = 3;
	static final String ERROR_STATUS_STR = "ERROR";

/**
 * Indexed by the status codes above, in the same order.
 */
public static final String statusNames_[] = {
  NO_STATUS_STR,
  EXECUTE_STATUS_STR,
  DONE_STATUS_STR,
  ERROR_STATUS_STR
};

	/**
	 * Positions of the fields in a command tuple, in the order buildCommandTuple adds them; the
	 * getters read by these indexes, so a layout change must update both.
	 */
	static final int FLAG_FLD = 0;
	static final int MASTER_FLD = 1;
	static final int WORKER_FLD = 2;
	static final int COMMAND_FLD = 3;
	static final int PARMLIST_FLD = 4;
	static final int COMMIT_FLD = 5;
	static final int STATUS_FLD = 6;
	static final int SEQNUM_FLD = 7;
  /**
   * First field of every command tuple and a literal in every query, so queries on the command
   * space match only command tuples.
   */
  static final String FLAG = "CommandTuple";

  static final boolean TEST_DEBUG = true;

  static final String CLASSNAME = "com.ibm.tspaces.test.TSTestDeleteAbort";
  static final String TESTNAME = "TSTestDeleteAbort";

  // Lazily loaded Class objects for the typed query fields.
	static Class stringClass; 
  static Class arrayListClass; 
  static Class booleanClass; 

  public void XXXX() {
    String methodName = CLASSNAME + ".XXXX()";
    Debug.proc(methodName, "enter...");

  }

  /**
   * Every instance, master or worker, opens its own connections here; argv goes to the superclass
   * and is kept so the master can pass it to the workers it creates. TupleSpace debugging is
   * switched off here, which overrides the TupleSpace.setDebug(true) that main runs just before.
   */
  public TSTestDeleteAbort(String[] argv_, String threadName_, int threadType_) 
  {
    super(argv_, TESTNAME);
    String methodName = CLASSNAME + ".TSTestDeleteAbort()";

    pout(methodName, "Command Line Args are: " + argv_);
    
    debugAllOn();
    Debug.setDebugOn(true);
    TupleSpace.setDebug(false);
    
    _testName = TESTNAME;
    _threadName = threadName_;
    _threadType = threadType_;
    // Save arguments
    _argv = argv_;

    // Connect to TSpaces Server (or Reset Client to TSpaces Server)
    connectToTSpaces();
  }

  /**
   * Defaults the host to localhost when none is set, then opens and caches both spaces. If either
   * cannot be opened the getter returns null, and this logs the names and exits the VM with status
   * 0.
   */
  public void connectToTSpaces() 
  { 
    String methodName = CLASSNAME + ".connectToTSpaces()";
    Debug.proc(methodName, "enter...");

    if (_hostName == null) {
      _hostName = "localhost";
    }

    String dataSpace = getDataSpaceName();  
    String commandSpace = getCommandSpaceName();  

    _dataTS = getDataTupleSpace();
    _commandTS = getCommandTupleSpace();

    if ((_dataTS == null) || (_commandTS == null)) {
      String msg = "Can't connect to TSpaces." + 
        " dataSpace(" + dataSpace + ") " + 
        "commandSpace(" + commandSpace + ") " + 
        "hostName(" + _hostName + ") " + 
        "\nHalting this application.";
      Debug.error(methodName, msg);
      System.exit(0);
    }
  }

  /**
   * Packs the Insert/Delete parameters as [space name, base, count]; the get...Parm methods read
   * them back by positions 0, 1 and 2. For example, buildParmList(name, 40, 100) yields [name, 40,
   * 100].
   */
  public ArrayList buildParmList(String spaceName_, int base_, int count_) 
  { 
    String methodName = CLASSNAME + ".buildParmList()";
    Debug.proc(methodName, "enter...");
    
    ArrayList parmList = new ArrayList(3);
    parmList.add(spaceName_);
    parmList.add(new Integer(base_));
    parmList.add(new Integer(count_));
    
    return parmList;
  }

  public String getSpaceParm(ArrayList parmList_) 
  { 
    String result = (String)parmList_.get(0);
    return result;
  }

  /**
   * A null base entry reads as 0.
   */
  public int getBaseParm(ArrayList parmList_) 
  { 
    int result = 0;
    Integer baseInteger = (Integer)parmList_.get(1);
    if (baseInteger != null) {
      result = baseInteger.intValue();
    }
    return result;
  }

  /**
   * A null count entry reads as 0, which makes insert and delete loops do nothing.
   */
  public int getCountParm(ArrayList parmList_) 
  { 
    int result = 0;
    Integer countInteger = (Integer)parmList_.get(2);
    if (countInteger != null) {
      result = countInteger.intValue();
    }
    return result;
  }

  /**
   * Builds the eight-field command tuple: the constructor takes the first seven in FLAG_FLD
   * through STATUS_FLD order, and the sequence number is appended as SEQNUM_FLD. Any failure is
   * logged and whatever was built so far, possibly null, is returned.
   */
  public Tuple buildCommandTuple(String masterName_, String workerName_, String command_, ArrayList parmList_, boolean commit_, String status_, String seqNum_)
  { 
    String methodName = CLASSNAME + ".buildCommandTuple()";
    Debug.proc(methodName, "enter...");

    Tuple t = null;

    try {
      // Now create the tuple.
      t = new Tuple(FLAG, 
                    masterName_,
                    workerName_,
                    command_, 
                    parmList_, 
                    new Boolean(commit_),
                    status_);
      t.add(seqNum_);
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error creating " +
        "CommandTuple(" + t + ") ", tse);
    } catch (Exception e) {
      Debug.error(methodName, "General Error creating " +
        "CommandTuple(" + t + ")", e);
    } 

    return t;
  }
  
  /**
   * Builds a template with the same eight-field layout. Flag and worker are literal; master,
   * parameter list and commit are always typed wildcards; and each null among command, status and
   * sequence number becomes a String wildcard. So (Worker2, "Abort", "Done", "Worker2.3") matches
   * only the Done reply to that one Abort, while (Worker1, "Quit", null, null) matches any Quit
   * for Worker1.
   */
  private Tuple buildCommandQueryTuple(String workerName_, 
                                       String cmd_, 
                                       String status_, 
                                       String seqNum_)
  {
    String methodName = CLASSNAME + ".buildCommandQueryTuple()";
    Debug.trace(methodName, 
      "Enter with worker(" + workerName_ + ")" +
      "CommandName(" + cmd_ + ")");
    
    Tuple queryTuple = null;

    try {
      // A null argument becomes a typed wildcard field.
      Field command = null;
      if (cmd_ == null) {
        // Class objects are looked up on first use and cached in the static fields.
        command = new Field((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass);
      } else {
        command = new Field(cmd_);
      }
      Field status = null;
      if (status_ == null) {
        status = new Field((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass);
      } else {
        status = new Field(status_);
      }
      Field seqnum = null;
      if (seqNum_ == null) {
        seqnum = new Field((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass);
      } else {
        seqnum = new Field(seqNum_);
      }

	    queryTuple = new Tuple (FLAG, 
                             new Field((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass), // Master
                             workerName_, 
                             command, 
                             new Field((arrayListClass == null) ? (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass), // Parm List
                             new Field((booleanClass == null) ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass), // Commit
                             status);
      queryTuple.add(seqnum);
    } catch (Exception e) {
      Debug.error(methodName, "Poop -- error creating tuple.", e);
    }

    return queryTuple;
  }


  /**
   * Formats every field of a command tuple for log messages, using the per-field getters.
   */
  public String printCommandTuple(Tuple commandTuple_)
  {
    StringBuffer sb = new StringBuffer(512);

    sb.append(
      "Flag["   + getFlagValue(commandTuple_)    + "] " +
      "Master[" + getMasterValue(commandTuple_) + "] " +
      "Worker[" + getWorkerValue(commandTuple_) + "] " +
      "Command["+ getCommandValue(commandTuple_)+ "] \n" +
      "ParmList["+getParmListValue(commandTuple_)+"] " +
      "Commit[" + getCommitValue(commandTuple_) +"] " +
      "Status[" + getStatusValue(commandTuple_) +"] " +
      "SeqNum[" + getSeqNumValue(commandTuple_) +"]"
      );

    return sb.toString();
  }

  /**
   * Deletes one data tuple per value base_, base_+1, ..., base_+count_-1, using the template from
   * buildTinyQueryTuple, and sums what delete() returns. With base 40 and count 50 it covers
   * values 40 to 89 and expects 50. spaceName_ is only logged; the space used is
   * getDataTupleSpace(), the same handle the Delete command added to its transaction.
   */
  public int deleteTuples(String spaceName_, 
                          int base_, 
                          int count_)
  { 
    String methodName = CLASSNAME + ".deleteTuples()";
    Debug.proc(methodName, "enter with " + 
      "spaceNam(" + spaceName_ + ") " + 
      " base(" + base_ + ")" + 
      " count(" + count_ + ") "
    );

    int deleteCount = 0;
    // Get Data Tuple Space
    String dataSpaceName = getDataSpaceName();
    TupleSpace dts = getDataTupleSpace(); 
    int deleteValue = 0;
    Tuple qt = null;

    try {
      for (int i = 0 ; i < count_ ; i++) {
        deleteValue = base_ + i;
        qt = buildTinyQueryTuple(deleteValue);
        // An exception ends the loop, so the returned count covers only the values handled before
        // it.
        deleteCount += dts.delete(qt);
      }

    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error deleting dataTuple" + 
        "(" + qt + ") " + 
        "from Space(" + dataSpaceName + ")", tse);
    } catch (Exception e) {
      Debug.error(methodName, "General Error deleting dataTuple" + 
        "(" + qt + ") " + 
        "from Space(" + dataSpaceName + ")", e);
    }
    // A mismatch is logged but the count is still returned to the caller.
    if (deleteCount != count_) {
      Debug.error(methodName, "DeleteCount(" + deleteCount + ") " +
        " and Count(" + count_ + ") do not match.");
    }
    Debug.proc(methodName, "Returning with deleteCount(" + deleteCount + ")");
    return deleteCount;
  }
  
  /**
   * Reads, without removing, one tuple per value from base_ through base_+count_-1 and counts the
   * non-null results. The master calls it with base 40 and count 200, covering 40 to 239;
   * spaceName_ is only logged.
   */
  public int verifyTuples(String spaceName_, 
                          int base_, 
                          int count_)
  { 
    String methodName = CLASSNAME + ".verifyTuples()";
    Debug.proc(methodName, "enter with " + 
      "spaceNam(" + spaceName_ + ") " + 
      " base(" + base_ + ")" + 
      " count(" + count_ + ") "
    );

    int readCount = 0;
    // Get Data Tuple Space
    String dataSpaceName = getDataSpaceName();
    TupleSpace dts = getDataTupleSpace(); 
    int readValue = 0;
    Tuple qt = null;

    try {
      for (int i = 0 ; i < count_ ; i++) {
        readValue = base_ + i;
        qt = buildTinyQueryTuple(readValue);
        Tuple readTuple = dts.read(qt);
        if (readTuple != null) {
          readCount++;
        }
      }

    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error deleting dataTuple" + 
        "(" + qt + ") " + 
        "from Space(" + dataSpaceName + ")", tse);
    } catch (Exception e) {
      Debug.error(methodName, "General Error deleting dataTuple" + 
        "(" + qt + ") " + 
        "from Space(" + dataSpaceName + ")", e);
    }
    if (readCount != count_) {
      Debug.error(methodName, "readCount(" + readCount + ") " +
        " and Count(" + count_ + ") do not match.");
    }
    Debug.proc(methodName, "Returning with deleteCount(" + readCount+ ")");
    return readCount;
  }
  
  /**
   * Builds a command tuple and writes it into the command space; errors are logged, not thrown, so
   * the caller cannot tell whether the write happened.
   */
  public void writeCommandTuple(String master_, 
                          String worker_,
                          String command_,
                          ArrayList parmList_,
                          boolean commit_,
                          String status_,
                          String seqNum_)
  { 
    String methodName = CLASSNAME + ".writeCommandTuple()";
    Debug.proc(methodName, "enter...");

    String spaceName = null;
    TupleSpace cts = null;
    Tuple t = null;

    try 
    {
      cts = getCommandTupleSpace();
      spaceName = getCommandSpaceName();

      t = buildCommandTuple(master_, worker_, command_, parmList_, commit_, status_, seqNum_);
      cts.write(t);

    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error writing " +
        "CommandTuple(" + t + ") " +
        "to Space(" + spaceName + ")", tse);
    } catch (Exception e) {
      Debug.error(methodName, "General Error writing " +
        "CommandTuple(" + t + ") " +
        "to Space(" + spaceName + ")", e);
    } 
  }
  
  /**
   * Writes an already built command tuple into the command space, logging any failure.
   */
  public void writeCommandTuple(Tuple cmdTuple_)
  { 
    String methodName = CLASSNAME + ".writeCommandTuple()";
    Debug.proc(methodName, "enter...");

    String spaceName = null;
    TupleSpace cts = null;
    Tuple t = null;

    try 
    {
      cts = getCommandTupleSpace();
      spaceName = getCommandSpaceName();

      cts.write(cmdTuple_);

    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error writing " +
        "CommandTuple(" + t + ") " +
        "to Space(" + spaceName + ")", tse);
    } catch (Exception e) {
      Debug.error(methodName, "General Error writing " +
        "CommandTuple(" + t + ") " +
        "to Space(" + spaceName + ")", e);
    } 
  }
  
  /**
   * Blocks in waitToTake until the worker rewrites the matching command with Done status, and
   * removes that reply so it cannot satisfy a later wait. The sequence number keeps the match
   * unique, since the master gives each command its own. Returns null if building the template or
   * the take fails.
   */
  public SuperTuple waitForCommandToComplete(String worker_, 
                                              String command_,
                                              String seq_) 
  { 
    String methodName = CLASSNAME + ".waitForCommandToComplete()";
    Debug.proc(methodName, "enter...");

    SuperTuple resultTuple = null;
    String spaceName = null;
    TupleSpace cts = null;
    Tuple qt = null;

    try 
    {
      cts = getCommandTupleSpace();
      spaceName = getCommandSpaceName();

      // Build the Query Tuple
      qt = buildCommandQueryTuple(worker_, command_, DONE_STATUS_STR, seq_);
      resultTuple = cts.waitToTake(qt);
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error writing " +
        "CommandTuple(" + qt + ") " +
        "to Space(" + spaceName + ")", tse);
    } catch (Exception e) {
      Debug.error(methodName, "General Error writing " +
        "CommandTuple(" + qt + ") " +
        "to Space(" + spaceName + ")", e);
    } 
    return resultTuple;
  }

  /**
   * Subscribes this worker to command-space writes of any tuple addressed to its name with Execute
   * status; the callback target is this object's call(). Because writeDoneTuple rewrites commands
   * with Done status, a worker's own replies do not trigger it again. The event sequence number is
   * kept in _callEventSequence so deRegisterAllCalls can remove it.
   */
  private void registerForCommands()
  {
    String methodName = CLASSNAME + ".registerForCommands()";
    Debug.trace(methodName, "Enter");


    TupleSpace ts =  getCommandTupleSpace();
    try {
      Tuple queryTuple = new Tuple (FLAG,                        // Flag
                                    new Field((stringClass == null) ? 
                                              (stringClass = classForName("java.lang.String")) : 
                                              stringClass), // Master
                                    _threadName,                   // Worker
                                    new Field((stringClass == null) ? 
                                              (stringClass = classForName("java.lang.String")) : 
                                              stringClass),
                                    new Field((arrayListClass == null) ? 
                                              (arrayListClass = classForName("java.util.ArrayList")) : 
                                              arrayListClass), // Parm List
                                    new Field((booleanClass == null) ? 
                                              (booleanClass = classForName("java.lang.Boolean")) : 
                                              booleanClass), // Commit
                                    EXECUTE_STATUS_STR);
      // The sequence-number field is appended separately, as in buildCommandTuple, and accepts any
      // value.
      queryTuple.add(new Field((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass));
        
      Debug.debug(methodName, "We are registering for this event: " +
                  " Writes of this tuple(" + queryTuple + ")");
      int seqNum = 
        ts.eventRegister("Write", queryTuple, this, true);
      _callEventSequence.add(new Integer(seqNum));
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "Difficulting registering (global): ", tse);
      tse.printStackTrace(System.out);
    } catch (Exception e) {
      Debug.error(methodName, "General error", e);
    }
  }

  /**
   * Parks the worker thread until a Quit tuple for this worker, with any status, can be taken,
   * then exits the VM through shutdown(). The master sends Quit with Execute status, so the Write
   * callback also sees it and may call shutdown() first; both paths end the VM.
   */
  private void waitForExitCommand()
  {
    String methodName = CLASSNAME + ".waitForExitCommand()";
    Debug.trace(methodName, "Enter");


    TupleSpace cts =  getCommandTupleSpace();
    try {
      Tuple qt = buildCommandQueryTuple(_threadName, QUIT_STR, null, null);
      cts.waitToTake(qt);
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "Failed to deregister callback:"+tse);
      tse.printStackTrace();
    } catch (Exception e) {
      Debug.error(methodName, "General error:Failed to deregister callback:", e);
      e.printStackTrace();
    }
    // Runs even when the take failed, so an error here also ends the VM.
    shutdown();
  }

  /**
   * Unregisters each event sequence number recorded by registerForCommands; the first failure ends
   * the loop and leaves the rest registered.
   */
  private void deRegisterAllCalls()
  {
    String methodName = CLASSNAME + ".deRegisterAllCalls()";
    Debug.trace(methodName, "Enter");


    TupleSpace cts =  getCommandTupleSpace();
    try {
      int numCalls = _callEventSequence.size();
      for (int i=0; i < numCalls; i++) {
        int seqNum = ((Integer)_callEventSequence.elementAt(i)).intValue();
        cts.eventDeRegister(seqNum);
      }
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "Failed to deregister callback:"+tse);
      tse.printStackTrace();
    } catch (Exception e) {
      Debug.error(methodName, "General error:Failed to deregister callback:", e);
      e.printStackTrace();
    }
  }

  /**
   * Event callback for the registration made in registerForCommands, synchronized on this worker
   * so its commands run one at a time. An exception event means the server connection is gone:
   * TupleSpace state is cleaned up and the VM exits. Otherwise the written tuple is run as a
   * command. Every path returns false.
   */
  public synchronized boolean call
  (
   String eventName_,
   String tsName_,
   int sequenceNumber_,
   SuperTuple tuple_,
   boolean isException_
  )
  {
    String methodName = "com.ibm.tspaces.test.TSTestDeleteAbort.call()";
    Debug.msg(methodName, "**************************************************");
    Debug.msg(methodName, "* Entering the Worker Callback routine           *");
    Debug.msg(methodName, "**************************************************");
    Debug.proc(methodName, "In the call() method" +
               " from Event(" + eventName_ + ")" +
               " With return Tuple: " + tuple_ +
               "tsname(" + tsName_ + ")" +
               " SeqNum(" + sequenceNumber_ + ")");
    boolean results = false;
    try {
      if (isException_) {
        // The exception object travels as the value of the event tuple's first field.
        if (tuple_.numberOfFields() >= 1) {
          Exception cbe = (Exception)tuple_.getField(0).getValue();
          if (cbe instanceof TupleSpaceServerException) {
            Debug.msg(methodName, "Normal Close from the server.");
            Debug.msg(methodName, "We should probably consider stopping ... ");
          }
        } else {
          Debug.error(methodName, "Exception received in callback: " + tuple_.getField(0).getValue());
        }
        // The connection is gone: clean up and stop.
        Debug.error(methodName, "--==::00@@ TSpaces Connection Reset @@00::==--");
        TupleSpace.cleanup();
        shutdown();
      } else {
        executeCommand((Tuple)tuple_);
        results = false;
      } 
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TSpaces Problems in call", tse);
    } catch (Exception e) {
      Debug.error(methodName, "General Problems in call", e);
    }
    return results;
  }

  /**
   * Decodes the command tuple and dispatches on its code. Insert, Delete, Commit and Abort end by
   * writing the Done reply the master waits for; Fake (which includes unrecognised strings), Help,
   * Quit and Future 2 write none, so nothing should wait on them.
   */
  public void executeCommand(Tuple commandTuple_)
  {
    String methodName = CLASSNAME + ".executeCommand()";
    Debug.proc(methodName, "enter: tuple(" + printCommandTuple(commandTuple_) + ")");

    String dataSpaceName = getDataSpaceName();
    TupleSpace dts = getDataTupleSpace(); 
    String msg = null;
    int base = 0;
    int count = 0;
    int deleteCount = 0;
    boolean result = false;

 
    String flagValue = getFlagValue(commandTuple_);
    String masterValue = getMasterValue(commandTuple_);
    String workerValue = getWorkerValue(commandTuple_);
    String commandString = getCommandValue(commandTuple_);
    ArrayList parmList = getParmList(commandTuple_);
    int commandCode = getCommandCode(commandTuple_);
    boolean commitVal = getCommitValue(commandTuple_);
    String statusValue = getStatusValue(commandTuple_);

    switch (commandCode) { 

      case FAKE_CMD:

        showMessage("This is a FAKE command.  Do Nothing");
        break;


      case INSERT_TUPLES_CMD:

        processInsertTuplesCommand(commandTuple_);

        writeDoneTuple(commandTuple_);

        break;
      case DELETE_TUPLES_CMD:

        try {

          String dsn = getSpaceParm(parmList);
          count = getCountParm(parmList);
          base = getBaseParm(parmList);
          // Get the Tuple Space
          _dataTS = getDataTupleSpace();

          // Establish Transaction
          _currentTransaction = new Transaction();
	  // The data space joins the transaction before beginTrans, and deleteTuples below issues its
	  // deletes through this same handle.
	  _currentTransaction.addTupleSpace(_dataTS);
	  _currentTransaction.beginTrans();

          msg = "DeleteTuples: Base(" + base + ") Count(" + count + ") ";
                                                                     
          Debug.debug(methodName, msg);  


          // Do the actual deleting
          deleteCount = deleteTuples(dataSpaceName, base, count);
          Debug.debug(methodName, "Delete result: " + "count(" + deleteCount + ")");

          // Commit Transaction if desired.
          if (commitVal) {

            // With commit false, as the master sends it, the transaction stays open after the
            // reply until a later Commit or Abort.
            _currentTransaction.commitTrans();
          }


          // Reached only if nothing above threw; on an exception no Done reply is written and the
          // master's waitForCommandToComplete for this command keeps blocking.
          writeDoneTuple(commandTuple_);

        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TS Error in DELETE TUPLES", tse);
        } catch (Exception e) {
            Debug.error(methodName, "General Error in DELETE TUPLES", e);
        }
        break;
      case COMMIT_CMD:

        try {
          Debug.debug(methodName, "Commiting Transaction.");  
          // Acts on whatever transaction the last Insert or Delete opened; if none has run, the
          // null reference is caught by the general handler and the Done reply is still written
          // below.
          _currentTransaction.commitTrans();
        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TS Error in COMMIT TRANS", tse);
        } catch (Exception e) {
            Debug.error(methodName, "General Error in COMMIT TRANS", e);
        }

        writeDoneTuple(commandTuple_);
        break;

      case HELP_CMD:

        Debug.debug(methodName, "Processing Help Command (not yet)");  
        showMessage("Asking for HELP.");
        break;

      case QUIT_CMD:

        Debug.debug(methodName, "Processing Trace Command (not yet)");  
        showMessage("Processing QUIT Command:.");
        // Ends the whole VM, the master and the other worker included.
        shutdown();

        break;


      case ABORT_CMD:

        try {
          Debug.debug(methodName, "Aborting Transaction.");  
          // In the test this undoes Worker2's open Delete transaction; the master's verification
          // then expects values 40 to 89 to be present.
          _currentTransaction.abortTrans();
        } catch (TupleSpaceException tse) {
            Debug.error(methodName, "TS Error in ABORT TRANS", tse);
        } catch (Exception e) {
            Debug.error(methodName, "General Error in ABORT TRANS", e);
        }
        writeDoneTuple(commandTuple_);
        break;

      default: 

        showError("What on earth are you thinking? " + 
                         "I don't know WHAT that(" + commandCode + ") is!");
        break;

    } // end of switch
  }

  /**
   * Opens a fresh transaction on the data space, builds count tuples from base with buildTuples
   * and writes them with writeTuples, committing only when the commit field is true. The master
   * sends both inserts with commit true: values 40 to 139, then 140 to 239. Exceptions are logged,
   * and executeCommand still writes the Done reply afterwards.
   */
  public void processInsertTuplesCommand(Tuple commandTuple_)
  { 
    String methodName = CLASSNAME + ".processInsertTuplesCommand()";
    Debug.proc(methodName, "enter: tuple(" + printCommandTuple(commandTuple_) + ")");

    String dataSpaceName = getDataSpaceName();
    String msg = null;
    int base = 0;
    int count = 0;
    int deleteCount = 0;

 
    String flagValue = getFlagValue(commandTuple_);
    String masterValue = getMasterValue(commandTuple_);
    String workerValue = getWorkerValue(commandTuple_);
    String commandString = getCommandValue(commandTuple_);
    ArrayList parmList = getParmList(commandTuple_);
    int commandCode = getCommandCode(commandTuple_);
    boolean commitVal = getCommitValue(commandTuple_);
    String statusValue = getStatusValue(commandTuple_);

    try 
    {
      // Get the Tuple Space
      _dataTS = getDataTupleSpace();

      // Establish Transaction
      _currentTransaction = new Transaction();
      _currentTransaction.addTupleSpace(_dataTS);
      _currentTransaction.beginTrans();

      String dsn = getSpaceParm(parmList);
      count = getCountParm(parmList);
      base = getBaseParm(parmList);
      msg = "InsertTuples: " + 
        "Space(" + dsn + ") " + 
        "Base(" + base + ") " + 
        "Count(" + count + ")";

      Debug.debug(methodName, msg);
      Debug.debug(methodName, "Reg DSN(" + dataSpaceName + ")" + 
        " and Parm DSN " +  "(" + dsn + ") must match.");

      Tuple [] tuples = buildTuples(count, "tiny", base);
      // Writes to getDataSpaceName(), not to the space named in the parameter list; the log line
      // above prints both.
      writeTuples(dataSpaceName, tuples);

      // Commit Transaction if desired.
      if (commitVal) {
        _currentTransaction.commitTrans();
      }
    } catch (TupleSpaceException tse) {
        Debug.error(methodName, "TS Error in INSERT TUPLES", tse);
    } catch (Exception e) {
        Debug.error(methodName, "General Error in INSERT TUPLES", e);
    }
  }

  /**
   * Sets the tuple's status field to Done in place and writes it back into the command space as
   * the reply the master takes. This method does not remove the original Execute tuple.
   */
  public void writeDoneTuple(Tuple commandTuple_)
  {
    String methodName = CLASSNAME + ".writeDoneTuple()";
    Debug.proc(methodName, "enter: tuple(" + printCommandTuple(commandTuple_) + ")");

    // Tell the world that we done.
    String dataSpaceName = getDataSpaceName();
    TupleSpace cts = getCommandTupleSpace(); 

    try {
      commandTuple_.getField(STATUS_FLD).setValue(DONE_STATUS_STR);
      cts.write(commandTuple_);
    } catch (TupleSpaceException tse) {
        Debug.error(methodName, "TS Error in write Status Tuple", tse);
    } catch (Exception e) {
        Debug.error(methodName, "General Error in write Status Tuple", e);
    }
  }

  /**
   * Null text is ignored; messages go to standard output, while warnings and errors go to standard
   * error with a prefix.
   */
  public void showMessage(String message_)
  {
    String methodName = CLASSNAME + ".showMessage()";
    Debug.proc(methodName, "enter...");

    if (message_ != null) {
      System.out.println(message_);
    }
  }

  public void showWarning(String warning_)
  {
    String methodName = CLASSNAME + ".showWarning()";
    Debug.proc(methodName, "enter...");

    if (warning_ != null) {
      System.err.println("Warning: " + warning_);
    }
  }

  public void showError(String error_)
  {
    String methodName = CLASSNAME + ".showError()";
    Debug.proc(methodName, "enter...");

    if (error_ != null) {
      System.err.println("ERROR: " + error_);
    }
  }

  /**
   * Starts run() on a new thread the first time; any later call logs an error and returns null, so
   * each instance runs at most one thread.
   */
  public Thread start()
  {
    String methodName = CLASSNAME + ".start()";
    Debug.proc(methodName, "enter ...");

    Thread threadResult = null;
    if (_runThread == null) {

      _runThread = new Thread(this);
      _runThread.start();
      threadResult = _runThread;

    } else {
      // Something went wrong, the thread is already set.
      perror(methodName, "Start called with non-NULL thread(" + _testName + ")");
    }
    return threadResult;
  }

  /**
   * Takes the master or worker path according to the role given to the constructor.
   */
  public void run()
  {
    String methodName = CLASSNAME + ".run()";
    Debug.proc(methodName, "enter ...");

    String taskSpaceName = "TaskSpace";
    String resultSpaceName = "ResultSpace";


    switch (_threadType) {

      case MASTER_THREAD:
        runMasterThread();
        break;
      case WORKER_THREAD:
        runWorkerThread();
        break;
      default:
        Debug.error(methodName, "Incorrect Thread Flavor Number" + 
                    "(" + _threadType + ")");
        break;
    }
  }

  /**
   * Drives the whole test. Both spaces are emptied first so tuples from an earlier run cannot
   * match the templates used below; then two workers are started and given ten seconds to register
   * before commands are sent.
   */
  public void runMasterThread() 
  {
    String methodName = CLASSNAME + ".runMasterThread()";
    Debug.proc(methodName, "enter ...");


    _dataSpaceName = "TSTestDeleteAbort_data";
    _commandSpaceName = "TSTestDeleteAbort_command";

    // One counter serves both workers, so sequence numbers run Worker1.0, Worker2.1, Worker1.2,
    // Worker2.3, Worker1.4, Worker2.5 and each is unique.
    int sequenceCounter = 0;
    String sequenceNumber = null;
    ArrayList parmList = null;
    String master = _threadName;
    // Data values start at 40, and each insert covers 100 values.
    int startingValueBase = 40;
    int startingCount = 100;
    int count = 0;
    String status = null;
    String msg = null;

      // Clear out the data and command spaces.
      Debug.debug(methodName, "Clearing out data and cmd spaces.");
      try {
        TupleSpace cts = getCommandTupleSpace();
        TupleSpace dts = getDataTupleSpace();


        // Clear the command space.
        cts.deleteAll();
        // Clear the data space.
        dts.deleteAll();

      } catch (TupleSpaceException tse) {
        msg = "TupleSpace error: " + 
          " Server(" + _hostName + ") " + 
          " CmdSpace(" + _commandSpaceName + ")" + 
          " DataSpace(" + _dataSpaceName + ") ";

        Debug.error(methodName, msg, tse);
      } catch (Exception e) {
        msg = "General error: " + 
          " Server(" + _hostName + ") " + 
          " CmdSpace(" + _commandSpaceName + ")" + 
          " DataSpace(" + _dataSpaceName + ") ";

        Debug.error(methodName, msg, e);
      }

      // Spawn off two worker threads.
      String w1 = "Worker1";
      String w2 = "Worker2";

      TSTestDeleteAbort t1 = new TSTestDeleteAbort(_argv, w1, WORKER_THREAD);
      TSTestDeleteAbort t2 = new TSTestDeleteAbort(_argv, w2, WORKER_THREAD);

      t1.start();
      t2.start();

      Debug.msg(methodName, "Waiting 10 seconds for workers to get set up.");
      // Sleep for 10 seconds so the others can set up.
      secondsPause(10);
      Debug.msg(methodName, "Starting Test.");

      // Insert Items
      String cmd = INSERT_TUPLES_STR;
      int firstInsertCount = startingCount;
      int valueBase = startingValueBase;
      parmList = buildParmList(_dataSpaceName, valueBase, firstInsertCount);
      status = EXECUTE_STATUS_STR;
      sequenceNumber = w1 + "." + sequenceCounter++;
      // First insert: Worker1, values 40 to 139, committed; the master waits for its Done reply.
      writeCommandTuple(master, w1, cmd, parmList, true, status, sequenceNumber);
      waitForCommandToComplete(w1, INSERT_TUPLES_STR, sequenceNumber);

      // Delete some of the items
      cmd = DELETE_TUPLES_STR;
      int deleteCount = 50;
      // count is still 0, so the delete starts at 40 and removes values 40 to 89 with commit
      // false, leaving Worker2's transaction open.
      valueBase = startingValueBase + count;
      parmList = buildParmList(_dataSpaceName, valueBase, deleteCount);
      status = EXECUTE_STATUS_STR;
      sequenceNumber = w2 + "." + sequenceCounter++;
      writeCommandTuple(master, w2, cmd, parmList, false, status, sequenceNumber);
      waitForCommandToComplete(w2, DELETE_TUPLES_STR, sequenceNumber);

      // AGAIN - INSERT Items
      cmd = INSERT_TUPLES_STR;
      int secondInsertCount = startingCount;
      // The second insert starts after the first: 40 + 100 = 140, covering 140 to 239.
      valueBase = startingValueBase + firstInsertCount;
      parmList = buildParmList(_dataSpaceName, valueBase, 
      secondInsertCount);
      status = EXECUTE_STATUS_STR;
      sequenceNumber = w1 + "." + sequenceCounter++;
      writeCommandTuple(master, w1, cmd, parmList, true, status, sequenceNumber);

      Debug.debug(methodName, "Called for second insert, Waiting 10 seconds.");
      // No wait for this insert's reply; the pause lets Worker1 run it while Worker2's delete
      // transaction is still open, and that reply is never taken.
      secondsPause(10);

      Debug.debug(methodName, "Now telling Delete to abort.");

      // Now tell the delete worker to abort
      cmd = ABORT_STR;
      parmList = buildParmList(_dataSpaceName, 0, 0);
      status = EXECUTE_STATUS_STR;
      sequenceNumber = w2 + "." + sequenceCounter++;
      // Abort goes to Worker2, whose _currentTransaction is still the uncommitted delete.
      writeCommandTuple(master, w2, cmd, parmList, true, status, sequenceNumber);
      waitForCommandToComplete(w2, ABORT_STR, sequenceNumber);

      Debug.debug(methodName, "Abort finished, now verifying database.");

      int baseValue = startingValueBase;
      // 2 * 100 = 200 values, 40 to 239: both inserts, with the aborted deletes expected back.
      int totalCount = startingCount * 2;


      int readCount = verifyTuples(_dataSpaceName, baseValue, totalCount);


      if (readCount == totalCount) {
        pout("TSTestDeleteAbort: Succeeded." + 
              "  TuplesRead(" + readCount + ")");
      } else {
        pout("TSTestDeleteAbort: Failed." + 
          " Tuples Inserted(" + totalCount + ")" + 
          " TuplesRead(" + readCount + ")");
      }

      // Tell both workers to quit.
      parmList = buildParmList(_dataSpaceName, 0, 0);
      status = EXECUTE_STATUS_STR;
      sequenceNumber = w1 + "." + sequenceCounter++;
      // The first Quit handled ends the whole VM, so the second may never be processed.
      writeCommandTuple(master, w1, QUIT_STR, parmList, true, status, sequenceNumber);
      sequenceNumber = w2 + "." + sequenceCounter++;
      writeCommandTuple(master, w2, QUIT_STR, parmList, true, status, sequenceNumber);
  }

  /**
   * Exits the VM with status 0, stopping every thread in it, the master and both workers included.
   */
  public void shutdown()
  {
    String methodName = CLASSNAME + ".shutdown()";
    Debug.proc(methodName, "enter...");

    System.exit(0);
  }

  /**
   * Registers the command callback, then parks this thread until a Quit arrives; all command work
   * runs inside call().
   */
  public void runWorkerThread() 
  {
    String methodName = CLASSNAME + ".runWorkerThread()";

    _dataSpaceName = getDataSpaceName();
    _commandSpaceName = getCommandSpaceName();

    registerForCommands();

    waitForExitCommand();
  }


  /**
   * Fixed names of the spaces actually opened; every instance uses the same pair, which is how
   * master and workers find each other's tuples.
   */
  public String getDataSpaceName()
  {
    return "TSTestDeleteAbort_Data";
  }
    
  public String getCommandSpaceName()
  {
    return "TSTestDeleteAbort_Command";
  }
    
  /**
   * Returns the cached handle once connectToTSpaces has set _dataTS; before that each call opens a
   * new TupleSpace on _hostName and _port without caching it. Returns null if the connection
   * fails.
   */
  public TupleSpace getDataTupleSpace()
  {
    String methodName = CLASSNAME + ".getDataTupleSpace()";

    if (_dataTS != null) { 
      return _dataTS;
    }

    String msg = null;
    // Get data space
    String cmdSpace = getDataSpaceName();
    TupleSpace cts = null;
    int defaultPort = _port;
    String defaultHost = _hostName;

    try 
    {
      cts = new TupleSpace(cmdSpace,_hostName,_port,_config);
    } catch (TupleSpaceException tse) {
      msg = "TupleSpace connection error: " + 
        " Server(" + _hostName + ") " + 
        " Port(" + _port + ")" + 
        " Space(" + cmdSpace + ") ";

      Debug.error(methodName, msg, tse);
    } catch (Exception e) {
      msg = "General connection error: " + 
        " Server(" + _hostName + ") " + 
        " Port(" + _port + ")" + 
        " Space(" + cmdSpace + ") ";

      Debug.error(methodName, msg, e);
    }

    return cts;
  }

  /**
   * Same pattern as getDataTupleSpace, for the command space.
   */
  public TupleSpace getCommandTupleSpace()
  {
    String methodName = CLASSNAME + ".getCommandTupleSpace()";

    if (_commandTS != null) { 
      return _commandTS;
    }

    String msg = null;
    // Get cmd space
    String cmdSpace = getCommandSpaceName();
    TupleSpace cts = null;
    int defaultPort = _port;
    String defaultHost = _hostName;

    try 
    {
      cts = new TupleSpace(cmdSpace,_hostName,_port,_config);
    } catch (TupleSpaceException tse) {
      msg = "TupleSpace connection error: " + 
        " Server(" + _hostName + ") " + 
        " Port(" + _port + ")" + 
        " Space(" + cmdSpace + ") ";

      Debug.error(methodName, msg, tse);
    } catch (Exception e) {
      msg = "General connection error: " + 
        " Server(" + _hostName + ") " + 
        " Port(" + _port + ")" + 
        " Space(" + cmdSpace + ") ";

      Debug.error(methodName, msg, e);
    }

    return cts;
  }

  /**
   * Each field getter casts one field by its index constant, logs any failure and returns null in
   * that case.
   */
  public String getFlagValue(Tuple cmdTuple_) 
  { 
    String methodName = CLASSNAME + ".getFlagValue()";
    Debug.proc(methodName, "enter...");

    String flag = null;
    try 
    {
      flag = (String)cmdTuple_.getField(FLAG_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process flag Value", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process flag Value", e);
    } 
    return flag;
  }

  public String getMasterValue(Tuple cmdTuple_) 
  { 
    String methodName = CLASSNAME + ".getMasterValue()";
    Debug.proc(methodName, "enter...");

    String masterName = null;
    try 
    {
      masterName = (String)cmdTuple_.getField(MASTER_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process Master Value", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process Master Value", e);
    } 
    return masterName;
  }

  public String getWorkerValue(Tuple cmdTuple_) 
  { 
    String methodName = CLASSNAME + ".getWorkerValue()";
    Debug.proc(methodName, "enter...");

    String workerName = null;
    try 
    {
      workerName = (String)cmdTuple_.getField(WORKER_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process Worker Value", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process Worker Value", e);
    } 
    return workerName;
  }

  public String getCommandValue(Tuple cmdTuple_) 
  {
    String methodName = CLASSNAME + ".getCommandValue()";
    Debug.proc(methodName, "enter...");

    String commandValue = null;
    try 
    {
      commandValue = (String)cmdTuple_.getField(COMMAND_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process Cmd Value", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process Cmd Value", e);
    } 
    return commandValue;
  }

  /**
   * Maps the command string to its position in _commandNames, ignoring case; a null or unmatched
   * string yields FAKE_CMD. For example, "abort" matches index 6, ABORT_CMD, while "Future 2"
   * gives 7, which executeCommand handles as unknown.
   */
  public int getCommandCode(Tuple cmdTuple_) 
  {
    String methodName = CLASSNAME + ".getCommandCode()";
    Debug.proc(methodName, "enter...");

    int commandCode = FAKE_CMD;
    String commandString = null;
    try 
    {
      commandString = (String)cmdTuple_.getField(COMMAND_FLD).getValue();
      if (commandString != null) {
        for (int i = 0 ; i < COMMAND_COUNT ; i++) {
          if (_commandNames[i].equalsIgnoreCase(commandString)) {
            commandCode = i;
            break;
          } 
        }
      }
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process Cmd Code", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process Cmd Code", e);
    } 
    return commandCode;
  }

  public ArrayList getParmList(Tuple cmdTuple_) 
  { 
    String methodName = CLASSNAME + ".getParmList()";
    Debug.proc(methodName, "enter...");

    ArrayList parmList = null;
    try 
    {
      parmList = (ArrayList)cmdTuple_.getField(PARMLIST_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process Parm List", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process Parm List", e);
    } 
    return parmList;
  }
  /**
   * Same read as getParmList, returning the list's string form for printCommandTuple.
   */
  public String getParmListValue(Tuple cmdTuple_) 
  { 
    String methodName = CLASSNAME + ".getParmList()";
    Debug.proc(methodName, "enter...");

    ArrayList parmList = null;
    try 
    {
      parmList = (ArrayList)cmdTuple_.getField(PARMLIST_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process Parm List", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process Parm List", e);
    } 
    return parmList.toString();
  }

  /**
   * Reads the commit flag that buildCommandTuple stores as a Boolean.
   */
  public boolean getCommitValue(Tuple cmdTuple_)
  {
    String methodName = CLASSNAME + ".getCommitValue()";
    Debug.proc(methodName, "enter...");

    Boolean commitValue = null;
    try 
    {
      commitValue = (Boolean)cmdTuple_.getField(COMMIT_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process CommitValue", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process CommitValue", e);
    } 
    return commitValue;
  }

  public String getStatusValue(Tuple cmdTuple_)
  {
    String methodName = CLASSNAME + ".getStatusValue()";
    Debug.proc(methodName, "enter...");

    String statusValue = null;
    try 
    {
      statusValue = (String)cmdTuple_.getField(STATUS_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process statusValue", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process statusValue", e);
    } 
    return statusValue;
  }
  
  public String getSeqNumValue(Tuple cmdTuple_)
  {
    String methodName = CLASSNAME + ".getSeqNumValue()";
    Debug.proc(methodName, "enter...");

    String seqNumValue = null;
    try 
    {
      seqNumValue = (String)cmdTuple_.getField(SEQNUM_FLD).getValue();
    } catch (TupleSpaceException tse) {
      Debug.error(methodName, "TS Error trying to process seqnumValue", tse);
    } catch (Exception e) {
      Debug.error(methodName, "Gen Error trying to process seqnumValue", e);
    } 
    return seqNumValue;
  }

    /**
     * Converts seconds to milliseconds (10 becomes 10000); an interrupt is swallowed, so the pause
     * can end early.
     */
    public void secondsPause(int seconds)
    {
      int milliseconds = seconds * 1000;
      try {
        Thread.sleep(milliseconds);
      } catch (InterruptedException ie) {
      }
    }

    private void debugPrint(String msg_)
    {
        Debug.out("Thread(" + _iteration + ") F(" + _threadType + ") " + msg_);
    }

    // Runs the master, which in turn starts two worker threads in this VM.
    public static void main(String[] argv_)
    {
      TSTestDeleteAbort test = null;
      Debug.setDebugOn(true);
      TupleSpace.setDebug(true);
      // The constructor called here sets TupleSpace debugging back to false after the line above
      // turns it on.
      test = new TSTestDeleteAbort(argv_, "main", MASTER_THREAD);
      test.start();
    }
  /**
   * Resolves a class for the typed wildcard fields and turns a missing class into
   * NoClassDefFoundError, an Error that the callers' catch of Exception does not handle.
   */
  static Class classForName(String className)
  {
	try
	{
		return Class.forName(className);
	}
	catch(ClassNotFoundException notFound)
	{
		throw new NoClassDefFoundError(notFound.getMessage());
	}
  }
}
