/*
 * Launches the TSpaces server inside its own class loader. main scans the command line: it turns
 * on debug for -D or -Drunner, takes the file after -c as the configuration, and forwards every
 * argument except -Drunner to a runner thread, then waits for that thread. run reads numbered
 * ServerClassPath and ClientClassPath entries from the Runner section and makes each one a URL,
 * turning plain file paths into file: URLs. It then builds a TSClassLoader over all of them, with
 * this class's loader as parent, loads TSServer through it and calls TSServer's static main with
 * the forwarded arguments.
 */
package com.ibm.tspaces.tsrunner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class TSRunner implements Runnable  {
    
  public static final String TSSERVER_NAME = "TSServer";
  public static final String TSSERVER_NAME_FULL = "com.ibm.tspaces.server.TSServer";
  public static final String TS_PACKAGE_NAME = "com.ibm.tspaces.";
  public static final String DEFAULT_TSPACES_CLASSPATH = "tspaces://localhost:8201/classes";
  /**
   * Set by -D or -Drunner in main before the runner thread starts; TSClassLoader copies it when it
   * is constructed.
   */
  static boolean _DEBUG = false;
  String[] _args = null;
  /**
   * Default configuration file name, replaced by the argument that follows -c.
   */
  static String _configFile = "tspaces.cfg";
  Configuration _Config = null;

  public TSRunner(String[] args_) {
    if (_DEBUG) System.out.println("TSRunner:  args = "+args_);
    _args = args_;
  }
  public void run() {
    URL[] _URLs = new URL[0];
    if (_DEBUG) System.out.println("TSRunner.run() ");
    String urlstr = null;
    try {

      _Config = new Configuration(_configFile);
      int i;
      Vector v = new Vector();
      // vector of URLs for the server classpath.
      for (i = 1; ; ) {
        // Reads ServerClassPath1, ServerClassPath2 and so on, stopping at the first missing
        // number, so with entries 1, 2 and 4 only 1 and 2 are used.
        urlstr = _Config.getStringValue("Runner","ServerClassPath"+i,null);
        if (urlstr == null) {
          break;
        }
        urlstr = parseURL(urlstr);
        if (_DEBUG) {
          System.out.println("Server urlstr="+urlstr);
        }
        URL url = new URL(urlstr);
        v.addElement(url);
        i++;
      }
      // Client entries are added after all server entries, so the loader searches the server paths
      // first.
      for (i = 1; ; ) {
        // now add the client urls. Start numbering at "1"
        urlstr = _Config.getStringValue("Runner","ClientClassPath"+i,null);
        
        if (urlstr == null) {
          break;
        }
        urlstr = parseURL(urlstr);
        if (_DEBUG) {
          System.out.println("Client urlstr="+urlstr);
        }
        URL url = new URL(urlstr);
        v.addElement(url);
        i++;
      }
      _URLs = new URL[v.size()];
      v.toArray(_URLs);
      if (_DEBUG) {
        System.out.println("TSpaces Server ClassPath: "+v);
      }

    } catch (ConfigException ce) {
        // The URL array is only assigned after both loops, so on this path it stays empty and
        // TSServer must be found by the parent loader.
        System.out.println("Unable to read Configuration File: "+_configFile);
        _Config = new Configuration();
    } catch (MalformedURLException mue) {
      System.out.println("Config file has invalid URL: "+urlstr);
      // A value that is still not a valid URL after parseURL ends the process.
      System.exit(1);
    }
    if (_DEBUG) {
      System.out.println("create TSClassLoader");
    }
    // Parent-first delegation means any class the launcher's own loader can see is taken from
    // there before the configured URLs.
    ClassLoader parent = getClass().getClassLoader();
    TSClassLoader serverCL=new TSClassLoader(_URLs,parent);

    if (_DEBUG) {
      System.out.println("TSClassLoader created OK");
    }
    Class target=null;
    try {
      if (_DEBUG) {
        System.out.println("serverCL="+serverCL);
      }
      // Uses the two-argument loadClass so TSClassLoader records the TSServer class for its later
      // setup.
      target = serverCL.loadClass(TSSERVER_NAME_FULL, true);
      if (_DEBUG) {
        System.out.println("invoking "+target);
      }
      invokeMain(target,_args);

    } catch (ClassNotFoundException cnfe) {
      System.out.println(cnfe);
      System.out.println("Can't load TSServer");
    }

  }

  private String parseURL(String urlstr) {
    File f = null;
    try {
      // A string that already parses as a URL is returned unchanged.
      new URL(urlstr);
      return urlstr;
    } catch (MalformedURLException mue) {

      if (_DEBUG) {
        System.out.println("invalid URL: "+urlstr);
      }
      // A leading "./" is dropped and the rest is taken relative to the working directory, so
      // "./lib/x.jar" run from /opt/ts becomes "file:/opt/ts/lib/x.jar".
      if (urlstr.startsWith("./")) {
        f = new File(urlstr.substring(2));
      } else {
        f = new File(urlstr);
      }

      String filestr = f.getAbsolutePath();
      // Backslashes become slashes: C:\ts\lib gives "file:/C:/ts/lib", while a path already
      // starting with "/" only gets "file:" in front.
      filestr = filestr.replace('\\','/');
      urlstr = (filestr.startsWith("/") ? "file:" : "file:/")+filestr; 
      // URLClassLoader treats a URL ending in "/" as a directory and any other URL as a jar file.
      if (f.isDirectory()) {
        urlstr+="/";
      }
      // A missing path is only reported; its URL is still returned and added to the class path.
      if (!f.exists()) {
        System.out.println("TSRunner: ClassPath file "+urlstr+" does not exist.");
      }
      return urlstr;
    }
  }

  /**
   * Invoke the "main" method on the given class.
   */
  void invokeMain(Class class_, String[] args_) {
    Method mainMethod=null;
    try {
      // The parameter type is String[], taken from the class of the arguments array.
      Class[] argList = 
        {args_.getClass()};
      mainMethod = 
        class_.getMethod("main",argList);

    } catch (NoSuchMethodException nsme) {
      System.out.println("No main method in "+class_.getName());
      System.out.println(nsme);
      System.exit(1);
    }
    try {
      if (_DEBUG) {
        System.out.print("Invoke TSServer ");
        for (int i = 0; i < args_.length; i++) {
          System.out.print(args_[i]+" ");
        }
        System.out.println("");
      }

      // main is static, so the receiver is null; the array is wrapped in Object[] so it is passed
      // as the single String[] argument.
      mainMethod.invoke(null, new Object[] {args_});
      if (_DEBUG) {
        System.out.println("TSServer returned.");
      }

    } catch (Throwable e) {
      // InvocationTargetExceptions will wrap actual target
      // exception. We need to extract that to report the correct
      // info to the user
      System.out.println(e);
      // Exceptions thrown inside TSServer.main arrive wrapped, so the underlying exception is
      // unwrapped and printed.
      if (e instanceof InvocationTargetException) {
        Throwable e1 = ((InvocationTargetException)e).getTargetException();
        System.out.println("TSServer exited with exception "+e1);
      } else {
        System.out.println(e);
      }
    }
  }

  public static void main(String[] args_) {
    ArrayList passArgs = new ArrayList(args_.length);
    int passN = 0;
    int currentArg = 0;
    try {
      while (currentArg < args_.length) {
        String current = args_[currentArg++];
        // -D turns on debug here and is also forwarded to TSServer, while -Drunner affects only
        // the runner and is not forwarded.
        if (current.equals("-D")) {
          _DEBUG = true;
          passArgs.add(passN++,current);
        }
        else if (current.equals("-Drunner")) {
          _DEBUG = true;
        } else if (current.equals("-c")) {
          // If -c is the last argument, reading the next one throws, and the handler below returns
          // before the server starts.
          passArgs.add(passN++,current);
          // the next arg is the cfg file
          _configFile = args_[currentArg];
          passArgs.add(passN++,args_[currentArg++]);

        } else {
          passArgs.add(passN++,current);
        }
      }
    } catch (Exception e) {
      System.out.println("Error processing command line. Option: "+currentArg);
      e.printStackTrace();
      return;
    }
    String[] newArgs = new String[passArgs.size()];
    passArgs.toArray(newArgs);
    TSRunner runner = new TSRunner(newArgs);
    // start the runner in a new thread
    Thread t = new Thread(runner, "Runner");
    t.start();
    try {
      // Blocks until run finishes, that is until TSServer's main returns or fails.
      t.join();
    } catch (InterruptedException ie) {
      System.out.println("Thread was interrupted");
    } catch (Exception ie) {
      System.out.println(ie);
    }
  }

}
