package com.ibm.tspaces.server;

import com.ibm.tspaces.ServerInfo;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceRuntimeException;
import com.ibm.tspaces.ac.TSAccessPermission;
import com.ibm.tspaces.server.console.StatusManager;
import com.ibm.tspaces.server.http.HTTPServer;
import com.ibm.tspaces.server.tsmmdb.LockManager;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.LinkList;
import com.ibm.tspaces.server.util.TSNLS;
import com.ibm.tspaces.server.util.XMLUtil;
import com.ibm.tspaces.server.util.threadp.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.text.DateFormat;
import java.util.Date;

import javax.net.ssl.SSLSocket;

/**
 * The TSpaces Java server.  This program can be invoked from the command
 * line to start a TSpaces server on a particular host.
 */ 
public final class TSServer implements Runnable, TSLogTypes {

  /* -----------------------------------------------------------------------
   * Class constants
   * ----------------------------------------------------------------------- */

  // TSpaces release version.
  public static final String _SERVER_VERSION  =
	"3.1.07 Release - Nov 15, 2004";

  public static final int DEFAULT_MAXIMUM_POOLSIZE = 200; // maximum number of threads in pool
  public static final int DEFAULT_MINIMUM_POOLSIZE = 20;  // 20 - minimum number of threads to keep in pool
  public static final int DEFAULT_IDLE_THREADLIFE = 600000; // 10 minutes - idle time in ms before killing a thread

  // default Galaxy database
  public static final String _GALAXY_DBTYPE = "MMDB";

  /* -----------------------------------------------------------------------
   * Class members
   * ----------------------------------------------------------------------- */
  
  /**
   *  Get the version string for the TSpaces server.
   **/ 
  public static String getVersion() {
    return _SERVER_VERSION;
  }

  /**
   *  Returns a static reference,   DO NOT CALL THIS WITHOUT ACCESS CHECKING
   */
  static TSServer getRef() { return _TSServer; }

  /**
   * Get reference to the TSServer XXX UNPRIVILEDGED
   *
   * @return TSServer, this server instance
   */
  public static TSServer getRef2() {
    if (TSReference.isAccessControl()) {
      AccessController.checkPermission(TSAccessPermission._pGet);
    }
    return _TSServer;
  }

  /**
   * referenced from many classes, however only one server instance
   **/
  static LockManager getLockMgr() { return _lockManager; }

  /**
   * reference to the one lock manager
   **/ 
  private static LockManager _lockManager = null;

  /**
   * reference to the single transaction manager
   **/ 
  static TransactionManager getTransMgr() { return _transManager; }

  public static TransactionManager getTransMgr2() {
    if (TSReference.isAccessControl()) {
      AccessController.checkPermission(TSAccessPermission._pGet);
    }
    return _transManager;
  }

  /**
   *   Get references to the class manager
   *   if asked by privileged TS only
   */
  public static ClassManager getClassManager() 
  {
    if (TSReference.isAccessControl()) {
      AccessController.checkPermission(TSAccessPermission._pGet);
    }
    return _classManager;
  }

  /* -----------------------------------------------------------------------
   * Instance members
   * ----------------------------------------------------------------------- */
  public TSServer() { }
  /**
   * create server class
   *
   * @exception TupleSpaceException thrown on any error during initialization
   */
  public TSServer(int port_, String checkpointDir_,
		  boolean freshStart_, double checkpointInterval_, String configFile_)
    throws TupleSpaceException {

    setPort(port_);
    setCheckpointDir(checkpointDir_);
    setCheckpointInt((int) checkpointInterval_);
    setConfigFile(configFile_);
    if (freshStart_)
      setRecoveryMode(SCRATCH_RESTART);
    init();
  }

  public void setConfigFile(String configFile_) {
    _configFile = configFile_;
  }

  public void setPort(int port_) {
    _port = port_;
  }

  public void setCheckpointDir(String checkpointDir_) {
    _checkpointDir = checkpointDir_;
  }

  public void setCheckpointInt(int checkpointInt_) {
    _checkpointInterval = checkpointInt_;
  }

  public void setRecoveryMode(int recovery_) {
    // Any mode other than RECOVER_RESTART skips checkpoint recovery; FRESH_START also resets the
    // admin data. This setter never sets _freshStart back to false.
    if (recovery_ != RECOVER_RESTART) {
      _freshStart = true;
      if (recovery_ == FRESH_START) {
	AdminManager._reset = true;
      }
    }
  }

  public int getRecoveryMode() {
    return _freshStart ? SCRATCH_RESTART : RECOVER_RESTART;
  }

  public boolean isRecovery() {
    return !_freshStart;
  }

  protected static boolean isHTTPAdminOK() {
    return _HTTPAdminOK;
  }

  /**
   * Create all manager instances.
   *    this is a heavyweight initialization method
   *    for the TSServer instance called by the constructor
   *    and during server restarts (which may occur for
   *    embedded server invocations)
   *
   * @return true if init OK else false
   */
  public boolean init()
    throws TupleSpaceException, RollbackException, CheckpointException {

    boolean returns = true;

    // A second call to init() after a shutdown clears the singleton slot; without this the "one
    // instance" check below would reject the restart.
    if (_exit) {
      _logger.debug("Restarting server");
      _exit = false;
      _TSServer = null;
    }

    try {

      // load the configuration file
      // XXX only supporting one checkpoint config

      ConfigException saveCE = null;
      // A configuration file that is missing or unreadable is not fatal: an empty Configuration is
      // used, and the error is logged once the logger exists.
      try {
	_config = new Configuration(_configFile);
      } catch (ConfigException ce) {
	_config = new Configuration();
	saveCE = ce;
      }
      // The configuration is registered first because createLogger() and the other managers read
      // from it.
      TSReference.setRef(_config);

      // configure message and trace loggers
      createLogger();

      // The configuration failure can only be reported now, since the logger was set up from the
      // configuration just above.
      if (saveCE != null) {
        _logger.message(53252L, _className, "<init>", "TS_MISC0004E", _configFile);
        if (TSLogger.traceOn) {
          _logger.exception(287232L, _className, "<init>", saveCE);
        }
      }

      // check for the initial setup file.
      // If found, then do initial processing
      // during the very first startup after a fresh install
      File init = checkForInitFile();
      // The init file is deleted after use, so the key-file setup runs on the first startup only.
      if (init != null) {
        _logger.debug("Initial TSpaces setup processing.");

        // create a checkKey
        if (!Registration.checkForKeyFile()) {
          try {
            Registration check = new Registration();
            check.setRegistrationInfo("TSpaces Evaluation copy");
            Registration.createKeyFile("Evaluation", check);
          } catch(RegistrationException re) {
            _logger.exception(20992L, _className, "<init>", re);
          }
        }
        init.delete();
      }

      // get port number
      if (_port == -1) {
	try {
	  _port = _config.getIntValue("Server", "port", 8200);
          if (TSLogger.traceOn) {
            _logger.text(286720L, _className, "init",
                         "port number : " + _port);
          }
	} catch (ConfigException ce) {
          if (TSLogger.traceOn) {
            _logger.exception(287232L, _className, "<init>", ce);
          }
	}
      }

      // throw exception is an instance has been created
      if (_TSServer != null) {
	String msg = TSNLS.getMsg("TS_MISC0010F");
	_logger.text(28680L, _className, "<init>", msg);
	throw new TupleSpaceRuntimeException(msg);
      }

      // The singleton is assigned only after the configuration, logging and port steps; a failure
      // before this point leaves _TSServer null and so allows a retry.
      _TSServer = this;   // tag this instance,   one instance per Java instance
      TSReference.setRef(_TSServer);
      

      // Perform registration check

      String key = "Evaluation";
      key = _config.getStringValue("Server", "RegistrationKey",key);
      if (TSLogger.traceOn) {
        _logger.debug("TSServer: Registration Key check -- looking for("+key+") ");
      }
      Registration check = null;
      try {
        check = Registration.getRegistrationCheck(key);
        if (TSLogger.traceOn) {
          _logger.debug("TSServer: Registration check returns("+check+")");
        }
      } catch (RegistrationException re) {
        _logger.exception(287232L, _className, "<init>", re);
      }

      // A missing or unverified registration is logged but the server still starts.
      if (check != null && check.verify() ) {
        String msg = "Registered Copy: "+key;
        _logger.text(28680L, _className, "<init>", msg);
        // is it expiring ?  Warn user if so
        long expire = check.getExpire();
        // A warning is given only for an expiry value between 1 and 90; 0 or less is not reported.
        if (expire > 0 && expire <= 90) {
          Object xx[] = { "" + expire};
          msg = TSNLS.formatMsg("TS_MISC0040I", xx);
          _logger.text(28672L, _className, "<init>", msg);
        }
      } else {
        String msg = TSNLS.getMsg("TS_MISC0039F");
        _logger.text(28680L, _className, "<init>", msg);
        // no longer fatal
      }
      check = null;

      // create the ThreadPool
      createThreadPool();

      // determine host name and IP address
      try {
          InetAddress ourAddress = InetAddress.getLocalHost();
          hostName = ourAddress.getHostName();
          // take the IP address from the "host/address" string form
          String tempHostName = ourAddress.toString();
          ipAddress = tempHostName.substring(tempHostName.indexOf("/")+1);
      }
      
      catch (UnknownHostException uhe) {
        if (TSLogger.traceOn) {
          _logger.exception(287232L, _className, "<init>", uhe);
          _logger.text(286720L, _className, "<init>", "Unable to determine host name and IP address.");
          _logger.text(286720L, _className, "<init>", "Default to 'localhost' and '127.0.0.1'");
        }
        hostName = "localhost";
        ipAddress = "127.0.0.1";
      }
      runTime = Runtime.getRuntime();

      // create the HTTP server
      createHTTPServer();
      // unique name for the server instance
      _serverName = hostName + ":" +_port;
      _serverName = 
        _config.getStringValue("Server", "Name", _serverName);
      if (TSLogger.traceOn) {
        _logger.text(286720L, _className, "init",
                     "server name : " + _serverName);
      }
      
      // setup our connection information
      _serverInfo = new ServerInfo(hostName, _port);
      _serverInfo.setServerName(_serverName);
      _serverInfo.setVersion(_SERVER_VERSION);
      _serverInfo.setHTTPPort(_httpPort);
      
      // create class manager
      _classManager = new ClassManager();
      TSReference.setRef(_classManager);

      // create the lock manager
      _lockManager = new LockManager();
      TSReference.setRef(_lockManager);

      // create the transaction manger
      _transManager = new TransactionManager(_lockManager);
      TSReference.setRef(_transManager);
      _lockManager.setTransMgr(_transManager);
      
      // create checkpoint manager
      createCheckpointManager();
      
      // create the expire manager
      // XXX maybe do this in createGalaxy()
      createExpireManager();

      // create the galaxy
      createGalaxy();

      // create the admin manager
      createAdminManager();
      
      // create filestore for HTTP to get files from the local fs
      createFileStore();
      
      // setup classmanager
      setupClassManager();
      
      // setup privileged clients
      setupClientManager();

      // write the STATUS space the console reads
      _statusManager = new StatusManager(this);
      _statusManager.start();

      // start the checkpoint thread
      if (_checkpointManager != null) {
        _checkpointManager.start();
      }

      // start the HTTP monitor
      if (_httpServer != null) {
        _httpServer.start();
      }
    } catch (RollbackException re) {
      throw re;
    } catch (Throwable t) {
      _logger.exception(20992L, _className, "<init>", t);
      return false;
    }
    _initOK = true;
    _logger.text(286720L, _className, "<init>", "((!)) -- all done -- OK");
    return returns;
  }

  /**
   * Initializes the server if needed and runs the connection accept loop.
   */
  public void run() {

    try {
      // run() can be used alone without calling init() first; if init fails, the thread ends
      // without opening a socket.
      if (!_initOK) {
        if (!init())
            return;
      }
    } catch (Throwable t) {
      System.out.println(t.getMessage());
      t.printStackTrace();
      return;
    }

    // can do this more than once
    _connectCounter = 0;
    boolean ssl = false;
    boolean simpleSocket = false;

    // _started is static, so this rejects a second run() anywhere in the JVM until the shutdown
    // thread clears the flag.
    if (_started) {
      throw new TupleSpaceRuntimeException(TSNLS.getMsg("TS_MISC0012E"));
    }

    // warn if XML support is not available (not fatal)
    if (!XMLUtil.isXMLSupported()) {
      _logger.message(20480L, _className,
                      "main", "TS_MISC0036W",
                      new Object[]{"Not Found"});
    }

    // enable access control when loaded by a TSClassLoader
    ClassLoader serverCL = getClass().getClassLoader();
    // Access control turns on only when this class was loaded by the loader with exactly this
    // name; any other loader, including the system one, leaves every permission check in the
    // getters skipped.
    if (serverCL.getClass().getName().equals("com.ibm.tspaces.tsrunner.TSClassLoader")) {
      TSReference.setAccessControl();
    }

    //----------------------------------------------------------------------
    //  get Server configuration data
    try {
      _maxIdleTime = _config.getIntValue("Server", "MaxIdleTime", _maxIdleTime);
      _maxActiveConnections = _config.getIntValue("Server", "MaxActiveConnections", _maxActiveConnections);
      _receiveBufferSize = _config.getIntValue("Server", "ReceiveBufferSize", 0);
      _sendBufferSize = _config.getIntValue("Server", "SendBufferSize", 0);
      _keepAlive = _config.getBooleanValue("Server", "tcpKeepAlive", false);
      ssl = _config.getBooleanValue("Server", "SSLSupport", false);
      simpleSocket = _config.getBooleanValue("Server", "SimpleSocketSupport", false);
      TS._System_ImplicitSpaceCreation = _config.getBooleanValue("Server", "ImplicitSpaceCreation", TS._System_ImplicitSpaceCreation);
    } catch (ConfigException ce) {
      if (TSLogger.traceOn) {
        _logger.exception(287232L, _className, "<init>", ce);
      }
    }

    //----------------------------------------------------------------------
    // print some info about the server
    System.out.println("TSpaces Server Version: "+getVersion());
    _logger.message(294912L, _className, "main", "TS_MISC0022I", getVersion());

    // SSL and simple-socket listeners run on their own threads next to the plain listener below;
    // if one fails to start, only a log entry is made.
    if (ssl) {
      try {
        TSServerSSL serverSSL = new TSServerSSL(this, _config, _galaxyTS, _handlerGroup );
        Thread threadSSL = new Thread(serverSSL, "SSL");
        threadSSL.start();
      } catch (Exception e) {
        _logger.exception(20992L, _className, "run", e);
      }
    }
    if (simpleSocket) {
        try {
          TSServerSimple serverSimple = new TSServerSimple(this, _config, _galaxyTS, _handlerGroup );
          Thread threadSimple = new Thread(serverSimple, "SimpleSocket");
          threadSimple.start();
        } catch (Exception e) {
          _logger.exception(20992L, _className, "run", e);
        }
    } 

    // A port of 0 or less skips the plain listener, and run() goes straight to the normal exit
    // message.
    if (_port > 0) {

      try {

        _serverSocket = new ServerSocket(_port);

      } catch (IOException ioe) {    // port in use

        _logger.message(53256L, _className, "run", "TS_MISC0013F", new Integer(_port));
        _exit = true;
        System.out.println("TSpaces Server Cannot be started. Port "+
                _port+" is in use.");
        return;
      }

      _started = true;
      
      try {

        while (true) {

          Socket incoming = null;
    
          // accept() has no timeout set here, so an InterruptedIOException is unlikely in
          // practice; when _exit is false, execution falls through with incoming still null.
          try {
            incoming = _serverSocket.accept();
          } catch (InterruptedIOException intioex) {

            // Test to see if server is shutting down
            // If so - then return

            if (_exit) {
              if (TSLogger.traceOn) {
                _logger.text(286720L, _className, "run", "Server ending.");
              }
              return;
            }
          }

          // Determine if the server should accept more traffic
          // or is in shutdown mode

          if (_shutdown) {
            // Should we send an exception to the user ? XXX
            _logger.message(53248L, _className, "run", "TS_MISC0014I");
            // A connection refused while shutting down, or over the limit below, is closed
            // here and then dropped from the loop.
            closeSocket(incoming);
            continue;
          }
          // A _maxActiveConnections of 0 or less means there is no limit; the count is the number
          // of live threads in _handlerGroup.
          if (_maxActiveConnections > 0 &&
              getHandlerCount() >= _maxActiveConnections) {
            // Should we send an exception to the user ? XXX
            _logger.message(53248L, _className, "run", "TS_MISC0031I");
            closeSocket(incoming);
            continue;
          }

          int connectCounter;
          try {
            connectCounter = initSocket(incoming);
          } catch (SocketException se) {
            if (TSLogger.traceOn) {
              _logger.exception(287232L, _className, "run", se);
            }
            closeSocket(incoming);
            continue;
          }

          TSIOHandler tsd = new TSSocketIOHandler(incoming, connectCounter, _galaxyTS, _handlerGroup );
          Thread t = new Thread(_handlerGroup, tsd, "TSSocketIOHandler" +connectCounter );
          // The handler thread owns the socket from here on and is responsible for closing it.
          t.start();       // handler controls lifecycle of socket
        }

      } catch (IOException ioe) {
        if (TSLogger.traceOn) {
          _logger.exception(287232L, _className, "run", ioe);
        }
        //--- server shutting down - this is an expected condition
        if (!_shutdown) {
          _logger.message(53256L, _className, "run", "TS_MISC0016F", ioe.getMessage());
        }
        // the server thread ends with the shutdown, so a new server may start after a join
        while (_shutdown && _started) pause(1);
        return;
      }
    }

    // normal exit
    _logger.message(53248L, _className, "run", "TS_MISC0033I");
  }

  /**
   * Initializes an accepted socket
   *
   * @param incoming  the new socket
   * @return the connection number
   */
   protected int initSocket(Socket incoming) throws SocketException 
   {
     if (_maxIdleTime > 0) {
       // _maxIdleTime is in minutes: 5 gives a 300000 ms read timeout, and 0 keeps reads blocking
       // with no timeout.
       incoming.setSoTimeout(_maxIdleTime * 60 * 1000); //change the read timeout for this connection and convert minutes to milliseconds
     }

     // A buffer size of 0 or less keeps the platform default.
     if (_sendBufferSize > 0) {
       incoming.setSendBufferSize(_sendBufferSize);
     }
     if (_receiveBufferSize > 0) {
       incoming.setReceiveBufferSize(_receiveBufferSize);
     }
     incoming.setKeepAlive(_keepAlive);
     // Nagle's algorithm is always turned off so that small request and reply messages are not
     // delayed.
     incoming.setTcpNoDelay(true);

     int connectCounter = incrementConnectCounter();
     if (TSLogger.messageOn) {
       String socketType = (incoming instanceof SSLSocket) ?
                              " SSL" : "";
       _logger.message(294912L, _className, "run", "TS_MISC0015I", new Integer(connectCounter),
                        incoming.getInetAddress()+socketType);
     }
     return connectCounter;
   }

  /**
   * Closes an accepted socket that will not be handled, ignoring errors.
   */
  private static void closeSocket(Socket s) {
    if (s == null) {
      return;
    }
    try {
      s.close();
    } catch (IOException ioe) {
      if (TSLogger.traceOn) {
        _logger.exception(287232L, _className, "closeSocket", ioe);
      }
    }
  }

  /**
   * Create logger information
   *
   *<p> Layout of config entries for trace and message
   *in Server section
   *<ul>
   *<li>  [Server]  MessageTrace=true
   *<li>  [Server]  MessageTraceLevel=3
   *<li>  [Server]  MessageTraceFile=/tmp/msg-trace.log
   *<li>  [Server]  MessageTraceSTDERR=false
   *<li>  [Server]  DebugTrace=true
   *<li>  [Server]  DebugTraceLevel=3
   *<li>  [Server]  DebugTraceFile=/tmp/java-debug.log
   *<li>  [Server]  DebugTraceFormat=full/abridged
   *<li>  [Server]  DebugTraceSTDERR=false
   </ul>
   */
  private void createLogger() {

    String msgfile;
    String tracefile;
    String datetime;
    String version;
    String os;
    String userdir;
    String compiler;

    int level;
    String formatter;

    // check to see if message tracing was set from the command line
    // if not set implicitly, then default off

    if (!TSLogger._MSGON) {
      TSLogger._MSGON =
	_config.getBooleanValue("Server", "MessageTrace", false);
    }

    // if set, process parameters

    if (TSLogger._MSGON) {
      level = 1;
      try {
	level = _config.getIntValue("Server", "MessageTraceLevel", 1);
      } catch (ConfigException ce) {
        if (TSLogger.traceOn) {
          _logger.exception(287232L, _className, "<init>", ce);
        }
      }
      _logger.setTraceLevel(1, level);
    }

    msgfile =
      _config.getStringValue("Server", "MessageTraceFile", null);
    // Console output is removed only when a message file is configured, so messages are never left
    // with no destination.
    if (msgfile != null) {
      _logger.addDefaultMsgFileHandler(msgfile);

      if (!_config.getBooleanValue("Server", "MessageTraceSTDERR", true)) {
        _logger.removeDefaultMsgConsoleHandler();
      }
    }

    // check to see if debug tracing was set from the command line
    // if not set implicitly, then default off

    if (!TSLogger._TRACEON) {
      TSLogger._TRACEON =
	_config.getBooleanValue("Server", "DebugTrace", false);
    }

    // set format from config file

    formatter = _config.getStringValue("Server", "DebugTraceFormat", "full");
    // Any format other than exactly "full", including "abridged", selects style 2.
    if (formatter.equals("full")) {
      TSLogger.setFormatStyle(1);
    } else {
      TSLogger.setFormatStyle(2);
    }

    // if set, process parameters

    if (TSLogger._TRACEON) {
      level = 1;
      try {
	level = _config.getIntValue("Server", "DebugTraceLevel", 1);
      } catch (ConfigException ce) {
        if (TSLogger.traceOn) {
          _logger.exception(287232L, _className, "<init>", ce);
        }
      }
      _logger.setTraceLevel(0, level);
    }

    tracefile =
      _config.getStringValue("Server", "DebugTraceFile", null);
    if (tracefile != null) {
      _logger.addDefaultTraceFileHandler(tracefile);

      // does the user want any error to be output to console ?
      if (!_config.getBooleanValue("Server", "DebugTraceSTDERR", true)) {
        _logger.removeDefaultTraceConsoleHandler();
      }
    }

    // start of message stuff
    datetime = DateFormat.getDateTimeInstance().format(new Date());
    version = System.getProperty("java.version");
    os = System.getProperty("os.name");
    userdir = System.getProperty("user.dir");
    compiler = System.getProperty("java.compiler");

    _logger.text(20480L, _className, "<init>", "Server started at " + datetime);
    _logger.text(286720L, _className, "<init>", "Environment information: ");
    _logger.text(286720L, _className, "<init>", "java.version= " + version);
    _logger.text(286720L, _className, "<init>", "os.name= " + os);
    _logger.text(286720L, _className, "<init>", "user.dir= " + userdir);
    _logger.text(286720L, _className, "<init>", "java.compiler= " + compiler);

  }

  /**
   * create thread pool and configure parameters
   */
  private void createThreadPool() {
    // Initialize thread pool parameters
    try {
      _maximumPoolSize =_config.getIntValue("Server", "MaximumPoolSize", DEFAULT_MAXIMUM_POOLSIZE);
      _minimumPoolSize =_config.getIntValue("Server", "MinimumPoolSize", DEFAULT_MINIMUM_POOLSIZE);
      _idleThreadLife =_config.getIntValue("Server", "IdleThreadLife", DEFAULT_IDLE_THREADLIFE);
    } catch (ConfigException ce) {
      if (TSLogger.traceOn) {
        _logger.exception(287232L, _className, "<init>", ce);
      }
    }
    
    // initialize threadpool
    _threadPool = new ThreadPool(_maximumPoolSize,_minimumPoolSize,_idleThreadLife);
    TSReference.setRef(_threadPool);
  }

  /**
   * Increments the connect counter
   *
   * @return int The incremented value
   */
  synchronized int incrementConnectCounter() {
    _connectCounter++;
    return _connectCounter;
  }

  /**
   * Gets the galaxy space.
   * XXX only for unitialized/unprivileged
   *
   * @return TS
   */
  public TS galaxyRef2() {
    if (TSReference.isAccessControl()) {
      AccessController.checkPermission(TSAccessPermission._pGet);
    }
    return _galaxyTS;
  }

  /**
   *  Get a reference to the galaxy space.
   *
   * @return TS
   */
   TS galaxy(){
    return _galaxyTS;
  }

  /**
   *  Get a reference to the admin space.
   *
   *  @return TS
   */
   public TS admin(){
    return _adminTS;
  }

  /**
   * Get a reference to the admin manager
   *
   *  @return AdminManager
   */
   AdminManager getAdminManager(){
    return _adminManager;
  }

  public String getServerHostPort() {
    return ipAddress+":"+_port;
  }

  /**
   *  Get the port the server is listening
   * 
   *  @return int     port number
   */
  public int getPort(){
    return _port;
  }

  /**
   * Get the thread pool
   *
   * @return ThreadPool     the thread pool
   */
  ThreadPool getThreadPool(){
    return _threadPool;
  }

  public String debugHostPort() {
    return ipAddress+":"+_httpPort;
  }

  /**
   *  Get the hostname
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * Get thread count
   *
   */
  public int getHandlerCount(){
    return _handlerGroup.activeCount();
  }

  /**
   * create the web monitor service
   */
  private void createHTTPServer() {

    // Flags set by -A or -S on the command line cannot be turned off by the configuration.
    if (!_HTTPServerSupport) {
      _HTTPServerSupport = _config.getBooleanValue("HTTPServer",
               "HTTPServerSupport", false);
    }

    // By default the HTTP port is the server port plus one, for example 8200 gives 8201; the
    // configuration can override this, and _port must already be resolved.
    _httpPort = _port + 1;

    try {
       _httpPort = _config.getIntValue("HTTPServer", "httpPort", _httpPort);
    } catch (ConfigException ce) {
      if (TSLogger.traceOn) {
        _logger.exception(287232L, _className, "<init>", ce);
      }
    }


    if (_HTTPServerSupport) {

      if (!_HTTPAdminOK) {
	_HTTPAdminOK =
	  _config.getBooleanValue("HTTPServer", "HTTPAdminSupport", false);
      }

      TSURIHandler uriHandler = new TSURIHandler(this);
      _httpServer = new HTTPServer(_httpPort, uriHandler);

      _logger.message(53248L, _className, "<init>", "TS_MISC0005I", new Integer(_httpPort));
      if (_HTTPAdminOK) {
	_logger.message(53248L, _className, "<init>", "TS_MISC0038I");
	System.out.println(TSNLS.getMsg("TS_MISC0038I"));
      }

    } else {
      _logger.message(53248L, _className, "<init>", "TS_MISC0006E");
    }
  }
  

  /**
   * create the checkpoint manager instance
   *
   * @throws CheckpointException
   * @throws RollbackException
   *
   */
  private void createCheckpointManager()
    throws CheckpointException, RollbackException {

    _checkpointManager =
      new CheckpointManager(_galaxyTS, _freshStart,
                            _checkpointDir, _checkpointInterval);
  }

  /**
   * Instantiate the Galaxy space.
   *
   * @throws RollbackException
   * @throws TupleSpaceException
   */
  private void createGalaxy()
    throws RollbackException, TupleSpaceException {

    String ignoreClientID = "ignore client id";

    try {
      // Restoring from a checkpoint is tried first; any failure stops startup with a
      // RollbackException, which main() handles by exiting with code 4.
      _galaxyTS = _checkpointManager.rollForward(this);
    } catch (Exception e) {
      _logger.exception(287232L, _className, "<init>", e);
      throw new RollbackException("TSSVR0001", e);
    }

    // A null result means there was no checkpoint to restore, so a new galaxy is made and startup
    // is treated as a fresh start.
    if (_galaxyTS == null) {
      if (TSLogger.traceOn) {
          _logger.text(286720L, _className, "<init>", "Recreate Galaxy Space");
      }
      _freshStart = true;
      _galaxyTS = TS.makeGalaxySpace(this);
      if (_checkpointManager != null) {
	      _checkpointManager.setGalaxy(_galaxyTS);
      }

      // the galaxy space uses its own factory
      TSFactory galaxyFactory = new TSFGalaxy();
      _galaxyTS.setFactory(galaxyFactory);
    }
    
    // On a fresh start the galaxy space stores a tuple describing itself; a recovered galaxy
    // already holds that tuple.
    if (_freshStart) {
      // Add Galaxy TS to itself
      _galaxyTS.command("Write", TSHGalaxy.makeGalaxyTuple("Galaxy", _GALAXY_DBTYPE, 0, _galaxyTS),
          ignoreClientID, null, "SuperUser");
    }
    
    // Save galaxy space for getRef()
    TSReference.setRef("Galaxy", _galaxyTS);
  }

  /**
   * Create the TSFileStore object and thread.
   */
  private void createFileStore() {

    // The file store is served over HTTP, so it is never created without HTTP support, and it also
    // needs a configured CacheDir.
    if (!_HTTPServerSupport) {
      _logger.message(53248L, _className, "createFileStore", "TS_MISC0017W");
    } else {
	try {
          String cacheDir = _config.getStringValue( "FileStore",
					"CacheDir", null);
          if (cacheDir != null) {
            _fileStore = new TSFileStore(this, cacheDir, _config);
            _fileStore.setHost(hostName);
            _fileStore.setPort(_httpPort);

            _fileStoreThread = new Thread(_fileStore, "TSFileStore");
            _fileStoreThread.start();
          }
	} catch (Exception e) {
	  _logger.exception(287232L, _className, "createFileStore", e);
	}
    }
    if (_fileStore == null) {
      //No file store support has been specified.
      _logger.message(53248L, _className, "createFileStore", "TS_MISC0018I");
    }
  }

  /**
   * start the admin service
   */
  private void createAdminManager() {
    _adminManager = new AdminManager(this, _galaxyTS);
    // XXX this returns the admin TS instance maybe this is not needed.
    _adminTS = _adminManager.admin();
    // set up the galaxy space
    _galaxyTS.setup(); 
  } 

  private void createExpireManager() {
    // create the tuple expire time manager
    _expireManager = new ExpireManager();
    TSReference.setRef(_expireManager);
    _expireManager.start();
  }

  /**
   * setupClassManager
   */
  private void setupClassManager() {
    _classManager.setup(_galaxyTS);

  }

  /**
   * setupClientManager 
   */
  private void setupClientManager() {
    // The null test is always true, since `new` either returns an object or throws.
    _clientManager = new ClientManager(this);
    if (_clientManager != null) {
      TSReference.setRef(_clientManager);
    }
  }

  /**
   * TSServer has completed initialization part of startup.
   */
  public boolean started() {
    try {
      // This polls every 2 seconds until run() has bound the listening socket, and returns false
      // if the server exits first; a server with a port of 0 or less never sets _started, so that
      // case never ends here.
      while (!_started) {
	if (_exit) {
	  return false;
	}
	pause(2);
      }
      return true;
    } catch (Exception e) {
      _logger.debug(e, "Failure in startup");
      return false;
    }
  }

  /**
   * Called by internal thread for an orderly shutdown.
   */
  public void exit() {
    _exit = true;
    // A wait time of 1 makes main() check again for shutdown completion every second after the
    // join.
    _shutdownWaittime = 1;
    _logger.message(53248L, _className, "exit", "TS_MISC0024I");
    shutdown(0);
    pause(1);
  }

  /**
   *  Shutdown the server.
   */
  public synchronized void shutdown(final int time_) {

    final int time = time_;

    if (TSLogger.traceOn) {
      _logger.text(286720L, _className, "shutdown", "Shutdown invoked");
    }
    // The permission check comes after the log line but before any state is changed, so a denied
    // caller changes nothing.
    if (TSReference.isAccessControl()) {
      AccessController.checkPermission(TSAccessPermission._pInvoke);
    }
    _shutdown = true;

    // set _exit true so TSServer.main() never tries to restart
    _exit = true;
    _shutdownWaittime = 1;

    //----------------------------------------------------------------------

    // mark as shutting down
    _logger.text(294912L, _className, "<init>", "Server shutdown.");

    if (_expireManager != null) {
      _expireManager.shutdown();
    }

    if (_statusManager != null) {
      _statusManager.shutdown();
    }

    if (_fileStore != null) {
      _fileStore.shutdown();
      _fileStoreThread.interrupt();
    }

    // disable all call messages for blocking processing
    _lockManager.shutdown();

    try {
      if (_serverSocket != null) {
          _serverSocket.close();
      }
    } catch (IOException ioe) {
      if (TSLogger.traceOn) {
        _logger.exception(287232L, _className, "shutdown", ioe);
      }
    }

    if (_httpServer != null) {
      _httpServer.shutDown();
    }
    
    // The slow part of shutdown runs on its own thread, so this synchronized method returns at
    // once and holds no lock while it waits out the two pause(time / 2) phases.
    Thread inner = new Thread( new Runnable() {
        public void run() {
          int n;

          // let the termination of the server socket take effect
          pause(1);

          // shutdown the connections
          // perform gradual shutdown methods

          n = _TSServer.getHandlerCount();
          if (n > 0) {

            if (TSLogger.traceOn) {
              _logger.text(286720L, _className, "shutdown", "Shutdown Phase 1");
            }

            // first closed, wait up to halftime for idle connections to exit
            TSIOHandler.shutdownAll();
            // The two phases share the budget: time 10 gives 5 seconds each, but integer division
            // makes time 1 give 0 and 0, so exit(), which passes 0, does no waiting at all.
            pause(time / 2);
            if (TSLogger.traceOn) {
              _logger.text(286720L, _className, "shutdown", TSServer.this.status());
            }

            n = _TSServer.getHandlerCount();
            if (n > 0) {

              if (TSLogger.traceOn) {
                _logger.text(286720L, _className, "shutdown", "Shutdown Phase 2");
              }

              // now abort remaining connections until the clock time runs out
              TSIOHandler.shutdownAll();
              pause(time / 2);
            }
          }

          try {
            TS spaces[] = TS.getSpaces("ignore client id");
            for (int i = 0; i < spaces.length; i++) {
              spaces[i].shutdown();
            }
          } catch (Exception e) {
            _logger.text(286720L, _className, "shutdown",
                         "TS shutdown failure. "+e.getMessage());
          }

          if (TSLogger.traceOn) {
            _logger.text(286720L, _className, "shutdown", "Shutdown thread pool phase.");
          }
          // The thread pool is given 120 for its shutdown, in whatever units ThreadPool.shutdown
          // uses.
          _threadPool.shutdown(120L);

          // shutdown checkpoint thread
          if (!_exit && _checkpointManager != null) {

            if (TSLogger.traceOn) {
              _logger.text(286720L, _className, "shutdown", "Shutdown checkpoint phase.");
            }

            _checkpointManager.shutdown();
            try {
              _checkpointManager.join();
	    } catch (InterruptedException ie) {}
          }

          // interruption will case exit of main loop on server
          if (_serverThread != null) {
            // Interrupting the server thread is meant to end its accept loop; main() joins that
            // thread and then reads isShutdown(), so _shutdownComplete has to be set before main()
            // wakes and checks it.
            _serverThread.interrupt();
          }
          _logger.message(319488L, _className, "shutdown", "TS_MISC0019I");
          _logger.stopHandlers();

          // set _shutdownComplete true so TSServer.main() will exit instead
          // of waiting for restart -- between awake from the interrupt() and 
          // actually entering the sleep state.
          _shutdownComplete = true;

          // Reset TSServer class variables
          _started = false;

        }
      }, "ShutdownThread");
      inner.start();

  } // end shutdown()

  /** Return value of _shutdownComplete member */
  public static boolean isShutdown() {
    return _shutdownComplete;
  }

  /**
   * Get the server name to uniquely identify this server within a domain.
   * By default, the name is the concatenation of the host name and
   * port.
   *
   * @return String The server name
   */
  public String getServerName() {
    return _serverName;
  }

  /**
   * Get information about this server instance
   *
   * FIXME - external references to _serverInfo time to make this a property
   *
   * XXX Should this check permissions?
   */
  public ServerInfo getServerInfo(){
    return _serverInfo;
  }

  public static boolean memoryAvailable() {

    // A negative limit means the value has not been read yet; it is loaded once from the
    // configuration, and 0 turns the check off.
    if (_memoryLimit < 0) {
        try {
          _memoryLimit = _config.getIntValue("Server", "MemoryLimit", 0);
        } catch (ConfigException ce) {
          _logger.exception(53248L, _className, "oops", ce);
        }
    }

    if (_memoryLimit > 0) {

      Runtime runtime = Runtime.getRuntime();

      long total, free, used;
      total = runtime.totalMemory();
      free = runtime.freeMemory();
      // Used heap is in KB so it can be compared with MemoryLimit: 64 MB total with 16 MB free
      // gives 49152.
      used = (total - free)/1024L;

          if (used <= _memoryLimit) {
            return true;
          } else {
            return false;
          }
    }
    return true;
  }

  /**
   * TSServer.status()
   */
  public String status() {
    StringBuffer sb = new StringBuffer(400);

    try {
      sb.append("TSServer: \n");

      // general information
      Runtime runtime = Runtime.getRuntime();

      // gc() and the one-second pause make the figures below closer to live memory, at the cost of
      // making every status() call take at least a second.
      runtime.gc();
      pause(1);
	
      long total, free, used;
      total = runtime.totalMemory();
      free = runtime.freeMemory();
      used = (total - free)/1024L;
      sb.append(TSNLS.getMsg("TSUSE039") + " " + (total/1024L) + "K ");
      sb.append(TSNLS.getMsg("TSUSE040") + " " + (free/1024L) + "K ");
      sb.append(TSNLS.getMsg("TSUSE041") + " " + used + "K");

      sb.append("\n");

      int n;

      // connection summary and threads

      n = _TSServer.getHandlerCount();
      sb.append("Connections  Total:  " + _TSServer._connectCounter);
      sb.append(" Active:  " + n + "\n");
      if (n > 0) {
        sb.append(TSIOHandler.statusAll());
      }

      // transaction locks
      sb.append(_lockManager.toString());

      // transactions
      sb.append(_transManager.toString());

      // expiring tuples
      sb.append(_expireManager.status());

      // all spaces and checkpoint status
      TS spaces[] = TS.getSpaces("ignore client id");
      for (int i = 0; i < spaces.length; i++) {
        sb.append("\n");
        sb.append(spaces[i].status());
        }

    } catch (Exception e) {
      _logger.debug(e, "Exception during status: ");
    }

    return sb.toString();
  }

  /**
   * This routine checks for the file specified by _initFileName.
   *
   * If the file exists, is a regular file, can be written to and
   * is 2 bytes long, it is returned so that the initial setup
   * processing can be done; otherwise null is returned.
   */
  private File checkForInitFile() {

    File file = new File(_initFileName);

    // Only a writable regular file of exactly 2 bytes counts, so that it can be deleted once setup
    // is done.
    if (file.exists() && file.isFile() && file.canWrite()
        && file.length() == 2L) {
      return file;
    } else {
      return null;
    }
  }

  /**
   * Get this server's string description
   *
   * @return String
   */
  public String toString() {

    StringBuffer sb = new StringBuffer(200);
    sb.append("TSServer: ");
    sb.append(hostName + ":" + _port);
    return sb.toString();
  }

  private static void usage() {

    System.out.println(TSNLS.getMsg("TSUSE001"));
    System.out.println(TSNLS.getMsg("TSUSE002"));
    System.out.println(TSNLS.getMsg("TSUSE003"));
    System.out.println(TSNLS.getMsg("TSUSE004"));
    System.out.println(TSNLS.getMsg("TSUSE005"));
    System.out.println(TSNLS.getMsg("TSUSE006"));
    System.out.println(TSNLS.getMsg("TSUSE007"));
    System.out.println(TSNLS.getMsg("TSUSE008"));
    System.out.println(TSNLS.getMsg("TSUSE009"));
    System.out.println(TSNLS.getMsg("TSUSE010"));
    System.out.println(TSNLS.getMsg("TSUSE011"));
    System.out.println(TSNLS.getMsg("TSUSE012"));
    System.out.println(TSNLS.getMsg("TSUSE013"));
    System.out.println(TSNLS.getMsg("TSUSE014"));
    System.out.println(TSNLS.getMsg("TSUSE015"));
    System.out.println(TSNLS.getMsg("TSUSE016"));
    System.out.println(TSNLS.getMsg("TSUSE017"));
  }

  /**
   * Parses the command line, creates a TSServer instance, starts it
   * and waits for it to shut down.
   *
   * @param args_ command line arguments
   */
  public static void main(String args_[]) {

    int port            = -1;
    String checkpointDir = null;
    int recoveryMode = RECOVER_RESTART;
    int checkpointInterval = -1;
    String configFile = null;
    boolean noPrompt = false;  // by default we do start a console prompt
 
    String current;
    int currentArg =0;

    //--------------------------------------------------------------------
    // process the arguments
    if (getRef() != null) {
      System.out.println("Illegal internal call to TSServer.main()");
      return;
    }

    try {
      while (currentArg < args_.length ) {
        current = args_[currentArg++];

        if (current.equals("-D") || current.equalsIgnoreCase("-d1") ) {
          _logger.setTraceLevel(0, 1);
        } else if (current.equalsIgnoreCase("-d2") ) {
          _logger.setTraceLevel(0, 2);
        } else if (current.equalsIgnoreCase("-d3") ) {
          _logger.setTraceLevel(0, 3);

        } else if (current.equalsIgnoreCase("-M") || current.equalsIgnoreCase("-M1") ) {
          _logger.setTraceLevel(1, 1);
        } else if (current.equalsIgnoreCase("-M2") ) {
          _logger.setTraceLevel(1, 2);
        } else if (current.equalsIgnoreCase("-M3") ) {
          _logger.setTraceLevel(1, 3);

        } else if (current.equals("-A")) {
	  AdminManager._CHECK_PERMISSIONS = true;
          _HTTPAdminOK = true;
          _HTTPServerSupport = true;

        } else if (current.equals("-S")) {
          _HTTPServerSupport = true;

        } else if (current.equals("-d")) {
          // An option that needs a value reads the next argument; if that argument is missing, the
          // index exception lands in the outer catch and usage is printed.
          checkpointDir = args_[currentArg++];

        } else if (current.equals("-c")) {
          configFile = args_[currentArg++];

        } else if (current.equals("-b")) {
          recoveryMode = SCRATCH_RESTART;

        } else if (current.equals("-B")) {
          recoveryMode = FRESH_START;
	  AdminManager._reset = true;

        } else if (current.equals("-p")) {
          try {
            port = Integer.parseInt(args_[currentArg++]);
          } catch (NumberFormatException nfe) {
            usage();
            return;
          }

        } else if (current.equals("-i"))  {
          try {
            checkpointInterval = Integer.parseInt(args_[currentArg++]);
          } catch (NumberFormatException nfe) {
            usage();
            return;
          }

        } else if (current.equalsIgnoreCase("-noprompt")) {
          // do not run the console
          noPrompt = true;

        } else {
          // unexpected arg
          usage();
          return;
        }
      }

    } catch (Exception e) {
      _logger.message(53252L, _className, "main", "TS_MISC0020E", new Integer(currentArg));
      usage();
      return;
    }

    try {
        TSServer ts = new TSServer();
        if (port != -1)
            ts.setPort(port);
        if (checkpointDir != null)
            ts.setCheckpointDir(checkpointDir);
        if (checkpointInterval != -1)
            ts.setCheckpointInt(checkpointInterval);

        // Always applied; RECOVER_RESTART leaves _freshStart unchanged, while -B also resets the
        // admin data.
        ts.setRecoveryMode(recoveryMode);
        if (configFile != null)
            ts.setConfigFile(configFile);
        boolean initOK;
        initOK = ts.init();
	if (initOK) {
	  _serverThread = new Thread(ts, "TSServer");
	  _serverThread.start();
	  pause(1);
	} else {
	  // If init fails the process exits with code 1 right below, and no server thread is ever
	  // started.
	  _exit = true;
        }

	//----------------------------------------------------------------------
	// end of initial startup processing

	if (_exit) {
	  _logger.message(53256L, _className, "main", "TS_MISC0021F");
	  _logger.stopHandlers();
	  System.exit(1);
	}

        // spawn server console unless -noprompt was given
        if (!noPrompt) {
          InputStreamReader in = new InputStreamReader(System.in);
          TSServerConsole console = new TSServerConsole(in);
          Thread consoleT = new Thread(console, "Console");
          consoleT.start();
        }

	// When run() ends without a shutdown, such as a restart or reset, main() waits
	// _shutdownWaittime seconds and joins again, and that join returns at once.
	while (true) {
		
	  _serverThread.join();
		
	  // if shutdown() was invoked (including via exit() command)
	  // then tell other subsystems to shutdown
	  // Ensure handlers are stopped
	  if (isShutdown()) {
            _logger.stopHandlers();
	    _logger.message(53248L, _className, "main", "TS_MISC0023I");
	    _logger.stopHandlers();

	    // final exit
	    System.exit(0);
	    break;
	  }
		
	  // wait for restartable cases -- shutdown and reset()
	  pause(_shutdownWaittime);
	}

      } catch (RollbackException re) {
	_logger.message(49160L, _className, "<init>", "TS_MISC0007F");
        _logger.stopHandlers();
	System.exit(4);
      } catch (Throwable err) {
        _logger.exception(25088L, _className, "main", err);
        _logger.stopHandlers();
      }

    // exit the process
    _logger.message(53248L, _className, "main", "TS_MISC0023I");
    if (_logger != null) {
      _logger.stopHandlers();
    }
    System.exit(0);
  }

  /**
   * pause - use the sleep method periodically needed in TupleSpaces.
   *
   * @param    seconds  the number of seconds to pause
   */
  static void pause(int seconds) {
    try {
      // seconds * 1000 is int arithmetic, so values beyond about 2.1 million seconds overflow; an
      // interrupt only ends the sleep early.
      Thread.sleep(seconds * 1000);
    } catch (InterruptedException ie) {
      if (TSLogger.traceOn) {
        _logger.exception(287232L, _className, "pause", ie);
      }
    }
  }
  
  // Instance members

  /** HTTP server on (-S, -A or [HTTPServer] HTTPServerSupport) */
  protected static boolean _HTTPServerSupport = false;

  /** HTTP admin pages on (-A or [HTTPServer] HTTPAdminSupport) */
  protected static boolean _HTTPAdminOK = false;

  /** Location of our HTTP port */
  protected int _httpPort = 8201;

  /** Reference to our HTTP server */
  protected HTTPServer _httpServer = null;

  /**
   * List to hold our current connections
   */
  private LinkList _handlerLList = new LinkList();

  /**
   * flag set once the server socket is accepting connections
   */
  protected static boolean _started = false;

  /**
   * flag to cause a graceful shut down of the server
   */
  protected static boolean _exit = false;
  protected static boolean _shutdownComplete = false;

  private static int _shutdownWaittime = 10;

  /**
   * reference to the thread instance running the TSServer
   */
  private static Thread _serverThread = null;

  /**
   * The threadPool that handles connection overhead
   */
  private static ThreadPool _threadPool  = null;
  
  // Default pool of threads
  static int _maximumPoolSize =DEFAULT_MAXIMUM_POOLSIZE;
  static int _minimumPoolSize =DEFAULT_MINIMUM_POOLSIZE;
  /**
   * These are static, so values read by createThreadPool() replace the defaults for every later
   * init in the JVM.
   */
  static int _idleThreadLife=DEFAULT_IDLE_THREADLIFE;
  /**
   * ThreadGroup for TSIOHandlers
   */
  private ThreadGroup _handlerGroup = new ThreadGroup("TSServer");


  /**
   * static instance of the server itself NOT JUST THE GALAXY
   */
  private static TSServer _TSServer = null;
  
  /**
   * Configuration for this instance
   */
  private static Configuration _config = null;

  /**
   * Default name for the server's configuration file.
   */
  protected static final String DEFAULT_CONFIG_FILENAME = "tspaces.cfg";
  private String _configFile             = DEFAULT_CONFIG_FILENAME;

  /**
   * Access to the Admin manager is a singular resource
   */
  private AdminManager _adminManager     = null;

  /**
   * Server logger
   */
  private static TSLogger _logger      = TSLogger.getLogger();

  private static String _className   = "com.ibm.tspaces.server.TSServer";

  /**
   * Galaxy tuple space ref
   */
  private TS _galaxyTS                   = null;

  /**
   * Admin tuple space ref
   */
  private TS _adminTS                = null;

  /**
   * reference to checkpoint manager
   */
  private CheckpointManager _checkpointManager = null;

  private ExpireManager     _expireManager;

  private StatusManager     _statusManager;

  /**
   * reference to TSFileStore instance
   */
  private TSFileStore _fileStore;
  private Thread      _fileStoreThread;

  /**
   * singular transaction manager for this server
   */
  private static TransactionManager _transManager = null;

  /**
   * connection port for the server
   */
  protected int _port= -1;   // XXX pending configstore

  /**
   * flag to say the server should start fresh,  i.e. not recover
   * from a checkpoint restart
   **/
  private boolean _freshStart = false;  // default: recover if checkpoint

  // recovery flags
  public static final int RECOVER_RESTART = 0;
  /**
   * SCRATCH_RESTART and FRESH_START both skip recovery; only FRESH_START also sets
   * AdminManager._reset.
   */
  public static final int SCRATCH_RESTART = 1;
  public static final int FRESH_START     = 2;

  /**
   * checkpoint directory
   **/
  private String _checkpointDir      = null;

  /**
   * checkpoint interval
   **/
  private long _checkpointInterval = -1;   // pending configstore

  /**
   * Runtime instance
   */
  protected Runtime runTime = null;

  /**
   * Time of server start
   */
  protected Date startTime = null;

  /**
   * This hosts simple name
   */
  protected String hostName = null;

  /**
   * This hosts IP address
   */
  protected String ipAddress = null;

  /**
   *  ClientManager maintains privileged client access
   */
  protected ClientManager _clientManager = null;

  /**
   * unique name of the server instance 
   */
  private String _serverName = null;
	
 /**
   * Server information
   */
  private ServerInfo _serverInfo = null;

  /**
   *  status console flag
   */
  private static boolean _statusConsole = false;

  /**
   * Server connection process counter
   */
  protected int _connectCounter = 0;

  /**
   * Maximum socket idle time in minute
   * 0 means no time out..
   */
  protected int _maxIdleTime = 0;

  /**
   * Maximum number of active connections
   * 0 means no limit
   */
  protected int _maxActiveConnections = 0;

  /**
   * TCP keep-alive flag for accepted sockets
   */
  protected boolean _keepAlive = false;

  /**
   * Socket to listen for connections.
   */
  private ServerSocket _serverSocket;

  /**
   * shutdown the server immediately
   */
  protected boolean _shutdown = false;

  // Limit of the amount of memory a server will allow to be allocated,
  // the value is in KB
  protected static long _memoryLimit = -1L;

  // socket buffer size
  protected int _receiveBufferSize = 0;
  protected int _sendBufferSize = 0;

  /** value IS TRUE if initial processing completed */
  protected boolean _initOK = false;

  private static ClassManager _classManager = null;

  // name of the file which causes initial setup processing
  // -- invoked only once during startup
  static String _initFileName = "tspaces.init";

}
