package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

//======================================================================
/**
 * An instance of URLCopy may contain a link to any file accessable via a
 * valid URL.  When an instance of URLCopy is transferred from the client
 * to the Tuple Space Server, both the link and a copy of the file are
 * sent to the server and stored.  The link to the original file remains
 * in the URLCopy contained on the client.  If the original file or any
 * persistent copies of the file are deleted, then a copy of the file still
 * exists within the Tuple Space Server.
 * Therefore, most applications should caputure a local persistent copy
 * of the file using copyToLocal().
 * <p>
 * Example:
 * <pre>
 *      Field f = new Field(Class.forName("com.ibm.tspaces.URLCopy"));
 *      Tuple t = ts.read("URLFile", f);
 *      URLCopy copy = (URLCopy) t.getField(1).getValue();
 *      copy.copyToLocal("c:/tmp");
 * </pre>
 * </p>
 * The local file name is generated from the URLcopy object.
 *
 */
//======================================================================
public class URLCopy implements Serializable {

/**
 * _OnServer flips on each deserialization, so the same class tracks which side of the
 * client/server hop an instance is on.
 */
static final long serialVersionUID = -5525918728057193819L;

// Links to files:
// original URL: The user-provided value representing the file.  May be
//               a URL link or local filestore.
URL _OriginalURL;

// server URL: used internally to represent where the file is being
//             stored on the server.  All clients connect to the server
//             to retrieve the file value.
URL _ServerURL;

// copy URL: the user should set this to the final location of the file
//           on the client side after retrieving it from the server.
URL _CopyURL;

// These boolean values define the state of the URLCopy object.
// _OnServer: stores the state of the client in relation to the file: En
//            route to the server; original location on the server; final
//            location on the client.
// _IsCopy:   indicates if this file represents a copy or the original.
boolean _OnServer;
/**
 * This is set true only in readObject on the client side, and writeObject clears it again before
 * sending.
 */
boolean _IsCopy;

// Name of the file being passed to/from the server.
String _FileOnServer;

// Local file location:  the current location of the file on the client.
String _Directory = "c://tmp//";

// Name of the file transmitted/received from/to the server.
String _FileName;

// Time element specifying time to retain the URL value on the server.
// The default value is one day.  Time is specified in seconds.
long _Retain = 86400;

// Object used to copy the file contents to the server and field values.
FileContents _FileContents = null;

// Needed when dealing with streams
static final int CHUNK = 8192;

//======================================================================
// Creates a URLCopy object for the provided file path.  The file must
// exist on the client.
//
// @param filePath the String representing the path to the file
//        on the client.
//======================================================================
public URLCopy(String filePath) throws MalformedURLException {
  File f = null;

  // Rejects a missing file before any URL is built. MalformedURLException is used so that both
  // constructors throw the same type.
  Debug.out(filePath);
  _OnServer = false;
  f = new File(filePath);
  if (! f.exists()) {
    String errmsg = "File " + filePath + " does not exist";
    throw new MalformedURLException( errmsg );
  }
    _FileName = f.getName();
    Debug.out("_FileName=" + _FileName);

    // Strip off path prefix
    if (_FileName.indexOf(java.io.File.separatorChar) > 0) {
      _FileName = _FileName.substring(_FileName.indexOf(java.io.File.separatorChar));
      Debug.out("_FileName="+_FileName);
    }

  String absPath = f.getAbsolutePath().replace('\\','/');
  Debug.out("absPath="+absPath);

  if (absPath.startsWith("/")) {
    _OriginalURL = new URL("file:"+absPath);
  } else {
      _OriginalURL = new URL("file:/"+absPath);
    }
  Debug.out("_OriginalURL="+_OriginalURL);

    // Create the special copy/update object to move the file to the
    // server.
    _FileContents = new FileContents(_OriginalURL);

}  // URLCopy(String)

//======================================================================
// Creates a URLCopy object for the provided URL.  The provided URL is
// used as the original URL value.  For "file" URLs the file must exist.
//
// @param url the URL located on the client where it was originally
// created.
//======================================================================
public URLCopy(URL url) throws MalformedURLException {
  _OriginalURL = url;
  _OnServer = false;

    // The file name is whatever follows the last '/' of the URL path. A path ending in '/' gives
    // an empty name.
    String fn = url.getFile();
    int slash = fn.lastIndexOf('/');
    if (slash >= 0)
      _FileName = fn.substring(slash + 1);
    else
      _FileName = fn;
    if (Debug.ON) Debug.out("URLCopy: Filename=" + _FileName);

    // Create the special copy/update object to move the file to the
    // server.
    _FileContents = new FileContents(url);

    // Test for valid filepath;
    if (url.getProtocol().equals("file")) {
      // The existence check runs only for file URLs and uses the URL path with escaped
      // characters such as %20 decoded.
      try {
        File f = new File(URLDecoder.decode(fn.replace("+", "%2B"), "UTF-8"));
        if (! f.exists()) {
          String errmsg = "File " + fn + " does not exist";
          throw new MalformedURLException( errmsg );
        }
      } catch (IOException ioe) {
        throw new MalformedURLException(ioe.getMessage());
      }
    }
}  // URLCopy(URL)

//======================================================================
// Retrieves the local URL value associated with this object.  If copy
// of a file is located on the client, it returns the location of that
// file, else the original URL is returned.
//
// @return the current, local URL value.
//======================================================================
public URL getURL() {

    // A client-side copy returns _CopyURL even while it is still null, that is, before copyToLocal
    // has succeeded.
    if (_IsCopy)
      return _CopyURL;
    if (_CopyURL == null)
      return _OriginalURL;
    return _CopyURL;
}  // getURL


//======================================================================
// Retrieves the URL value associated with the original contructor.
//
// @return the original URL passed into the constructor.
//======================================================================
public URL getOriginalURL() {
  return _OriginalURL;
}  // getOriginalURL


//======================================================================
// Determines if the file was successfully copied to the server.
// Provided to allow applications to act upon the transfer success or failure
// if desired.
//
// @return a boolean indicating the status of the file copy.
//======================================================================
public boolean isCopyOK() {
  // _ServerURL is filled in only when the server deserializes the file contents, and it is cleared
  // after a deleting copyToLocal.
  return (_ServerURL != null);
}  //isCopyOK

//======================================================================
// Retrieves the URL value associated with the server.  Can be used
// to copy the file directly from the server.  If the isCopyOK method
// returned false, then this value is NULL.
//
// @return the URL to the server copy of the file data.
//======================================================================
public URL getServerURL() {
  return _ServerURL;
}  // getServerURL


//======================================================================
// Returns the file name associated with the contained link.  This can
// be used on the server side to determine the name for the file on the
// server.
//
// @return the name of the file contained in the URL.
//======================================================================
public String getFileName() {
  return _FileName;
}  // getFileName

//======================================================================
// Sets the retention period for how long the server should keep a copy
// of the original file.
//
// @param retentionPeriod the period of time for the server keep a
// copy of the original file.  The time is specified in seconds.  Default
// value is 1 day (86400 seconds).
//======================================================================
public void setRetention(long retentionPeriod) {
  // The value is in seconds and is passed to FileContents.finish when the server receives the
  // object. It takes effect only if set before the write.
  _Retain = retentionPeriod;
}

//======================================================================
//  Copies the file from the server to a local file on the client.
//  The server's copy of the file is kept.
//
//  @param directory the local directory to store the copy of the file
//                   that currently exists on the server.
//======================================================================
public void copyToLocal (String directory) {

  copyToLocal(directory, true);
}

//======================================================================
// Copies the file from the server to a local file on the client.
// Optionally, after the copy is made, the file can be deleted from the
// server
// to save vital resources.  <br>
// This method will fail if the file has expired on the server.
//
// @param directory the local directory to store a copy of the file that
//                     currently exists.
// @param keepOnServer false to delete the file from the server after copying
//======================================================================
public void copyToLocal(String directory, boolean keepOnServer) {

      String fn;   // Fully-qualified local filename.
      String dirPrefix;

      // Create local filename;
      if (directory.endsWith(java.io.File.separator))
        dirPrefix = directory;
      else
        dirPrefix = directory + java.io.File.separator;
      fn = dirPrefix + _FileName;

      // The name comes from the server-stored object, so a name like "../x" could point outside
      // the target directory. Such names are refused, and nothing is written.
      if (!isInsideDirectory(dirPrefix, fn)) {
        Debug.out("copyToLocal: Invalid file name " + _FileName);
        return;
      }

      URL url = getServerURL();
      if (url == null) {
        Debug.out("copyToLocal: File not on Server");
        return;
      }
      if (Debug.ON) Debug.out("copyToLocal: " + url);

      // First get the usual streams
      try {
        // An IOException anywhere in the copy is logged and the method returns, so _CopyURL is
        // not set and the server copy is kept.
        FileOutputStream fout = new FileOutputStream(fn);
        BufferedOutputStream bos = new BufferedOutputStream(fout);

        BufferedInputStream bis = new BufferedInputStream(url.openStream());

        // Copy the file one chunk at a time
        byte[] buffer = new byte[CHUNK];
        int len = 0, total = 0;

        while ((len=bis.read(buffer, 0, CHUNK)) != -1) {
          bos.write(buffer, 0, len);
          total += len;
        }
        Debug.out("Total len=" + total);

        // and then close streams
        bis.close();
        // Streams are closed only on success. If read or write fails, both stay open.
        bos.close();
      } catch (IOException ioe) {
        Debug.out(ioe);
    ioe.printStackTrace();
        return;
      }

      // Now set the _CopyURL value to point to the new file.
      try {
        // The URL keeps the platform separators from fn. On Windows, "c:/tmp\a.txt" becomes
        // "file:/c:/tmp\a.txt".
        String newurl = fn.startsWith("/") ? "file:" + fn : "file:/" + fn;
        _CopyURL = new URL(newurl);
        Debug.out("_CopyURL="+_CopyURL);
      } catch (MalformedURLException mue) {
        Debug.out(mue);
      }

      if (keepOnServer)
        return;

      // Delete the file if desired.
      try {
        // Deletion is requested by fetching the server URL with "/delete" appended. _ServerURL is
        // cleared only if that request succeeds.
        URL deleteURL = new URL(getServerURL().toString() + "/delete");
        BufferedInputStream bis2 = new BufferedInputStream(deleteURL.openStream());
        bis2.close();

        // Note - we should NULL this out
        _ServerURL = null;
      } catch (MalformedURLException mue) {
        Debug.out(mue);
      } catch (IOException ioe) {
        Debug.out(ioe);
      }

} // copy to local

//======================================================================
// Determines whether the given file lies within the given directory.
//======================================================================
private static boolean isInsideDirectory(String directory, String file) {
  try {
    // Canonical paths resolve ".." and links before the prefix test. The trailing separator stops
    // "/tmp2/x" from matching base "/tmp". The length test rejects the directory itself.
    String basePath = new File(directory).getCanonicalPath();
    if (!basePath.endsWith(File.separator))
      basePath = basePath + File.separator;
    String filePath = new File(file).getCanonicalPath();
    return filePath.startsWith(basePath) && filePath.length() > basePath.length();
  } catch (IOException ioe) {
    Debug.out(ioe);
    return false;
  }
}


//======================================================================
// Used to compare this URLCopy object to another object, first by type,
// then by the base OriginalURL supplied by the client.
//
// @param other the other object to be compared to this URLCopy object
// @return boolean indicating if the object is equal to that specified
//======================================================================
public boolean equals(Object other) {
  // Only the original URL is compared, so a copy read back from the server equals the instance
  // that was written. hashCode is not overridden to match.
  if ((other instanceof URLCopy) &&
      (this.getOriginalURL().equals(((URLCopy)other).getOriginalURL())))
    return true;
  return false;
}


//======================================================================
// Used to create a string representation of this URLCopy object.
// Displays enclosed URLs, the file's location and packaging status.
//
// @return the String representing the URLCopy object and its values.
//======================================================================
public String toString() {
  StringBuffer out = new StringBuffer("URLCopy: ");
  out.append("OriginalURL="+_OriginalURL);
        out.append("; ServerURL="+_ServerURL);
        out.append("; CopyURL="+_CopyURL);
        out.append("; FileName="+_FileName);
        out.append("; OnServer="+_OnServer);
        out.append("; IsCopy="+_IsCopy);
        out.append(";");

  return out.toString();
}  // toString


//======================================================================
// Special serialization method.  This handles the proper storage and
// retrieval of data that is relative to the TupleSpace.
//======================================================================
private void writeObject(ObjectOutputStream objout) throws IOException {

  // An object leaving the server drops its file payload. An object leaving the client drops any
  // local copy state, so the receiver starts fresh.
  if (_OnServer == true) {
      _FileContents = null;
  } else {
    _IsCopy = false;
    _CopyURL = null;

    if (_OriginalURL.getProtocol().equalsIgnoreCase("http")) {
    }
  }


  try {
    objout.defaultWriteObject();
  } catch (IOException ioe) {
    Debug.out(ioe);
    throw ioe;
  }

}  // writeObject


//======================================================================
// Special de-serialization method.  This handles the proper storage and
// retrieval of data that is relative to the TupleSpace.
//======================================================================
private void readObject(ObjectInputStream objin)
    throws IOException, ClassNotFoundException {


  try {
    // Restores fields first; the side-dependent state below depends on the restored _OnServer.
    objin.defaultReadObject();

  } catch (IOException ioe) {
    throw ioe;
  } catch (ClassNotFoundException cnfe) {
    throw cnfe;
  }

  try {

    // Toggling assumes strict alternation: a client writes with false and the server reads true,
    // then the server writes with true and the client reads false.
    if (_OnServer == false) {
      _OnServer = true;
    } else {
      _OnServer = false;
    }

    if (Debug.ON) Debug.out("URLCopy.readObject: _OnServer = "+ _OnServer);
    if (_OnServer == true) {
      // This code path is on the server; means that we link to the
      /// server's directory, and the server's machine.
      if (_FileContents == null) {
        if (Debug.ON) Debug.out("URLCOPY.readObject: FileContest object is null: "+ this);
      } else {
        _FileOnServer = _FileContents.getFileName();
        _ServerURL    = _FileContents.getURL();
        // The file contents are read off the stream inside FileContents. This finishes that
        // transfer on the server and applies the retention period in seconds.
        _FileContents.finish(_Retain);
        if (Debug.ON) Debug.out(_FileOnServer);
      }
    } else {
      // This code is executing on the client in a call back.
      _IsCopy  = true;
      _CopyURL = null;
    }
  } catch (Exception e) {
    Debug.out(e);
  }

}  // readObject



//======================================================================
// Test driver: writes URLCopy tuples to a tuple space server, reads them
// back and copies the files to the local disk.
//======================================================================
public static void main(String[] argv) {

  try {
        String filestr = "";
        String urlstr  = "";

        String tsServerName = "localhost";


        Debug.setDebugOn(false);
        if (argv.length == 0) {
          System.out.println("Usage: " + URLCopy.class.getName() +
                  " [-D] [-h tsHost] filename");
        }
        for (int i=0; i<argv.length; i++) {

      if (argv[i].equals("-D")) {
        Debug.setDebugOn(true);
      } else if (argv [i].equals("-h")) {
        // A "-h" with no following argument throws ArrayIndexOutOfBoundsException, which the outer
        // catch logs.
        i++;
        tsServerName = argv[i];
      } else {
        filestr = argv[i];
      }
     }  // for (arguments)
  Debug.out(0,"Host=" + tsServerName);
  if (filestr.length() != 0)
          Debug.out(0,"File/URL=" + filestr);
    else {
          Debug.out(0,"Filename or URL not specified");
          System.exit(1);
        }


  String fn = filestr;

  URLCopy     copy1       = null;
  URLCopy     copy2       = null;

  TupleSpace  ts = new TupleSpace ("test", tsServerName);


  // Clears the "test" space so that the reads below see only tuples from this run.
  ts.deleteAll();

    URL url1 = null;
    try {

      if (fn.startsWith("http:") || fn.startsWith("file:")) {
        urlstr = fn;
        url1 = new URL (urlstr);
        copy1       = new URLCopy(url1);
        // Two separate instances of the same file give two separate server copies. Writing copy1
        // twice sends its file twice.
        copy2       = new URLCopy(url1);
      } else {
        copy1       = new URLCopy(fn);
        copy2       = new URLCopy(fn);
      }

     } catch (Exception e) {
        Debug.out(e);
     }

      if (copy1 == null) {
        Debug.out(0,"URLCOPY is null");
        System.exit(1);
      }

      // A 120-second retention means the copies must happen within two minutes of the writes.
      copy1.setRetention(120);
      copy2.setRetention(120);

      long starttime = System.currentTimeMillis();
      Debug.out("Write to Server: " + copy1);
      ts.write("File1", copy1);
      Debug.out("Write to Server: " + copy2);
      ts.write("File2", copy2);
      Debug.out("Write to Server: " + copy1);
      ts.write("File3", copy1);
      long totaltime = System.currentTimeMillis() - starttime;
      Debug.out("Write Time : " + totaltime);

      starttime = System.currentTimeMillis();

      Debug.out("Main:  Client ts.read()");

      Debug.out("*** Read Tuples and Check file Status ***");

      Tuple t1 = ts.read("File1", new Field(URLCopy.class));
      Debug.out(t1);
      Tuple t2 = ts.read("File2", new Field(URLCopy.class));
      Debug.out(t2);
      Tuple t3 = ts.read("File3", new Field(URLCopy.class));
      Debug.out(t3);

      URLCopy clientCopy1 = (URLCopy) t1.getField(1).getValue();
      URLCopy clientCopy2 = (URLCopy) t2.getField(1).getValue();

      Debug.out("isCopyOK() = " + clientCopy1.isCopyOK());

      boolean  keep = true;
      clientCopy1.copyToLocal(System.getProperty("java.io.tmpdir"), keep);
      Debug.out( "Copied and kept at server: " + clientCopy1);
      URL urlS1 = clientCopy1.getServerURL();  // on server, could be null
      URL urlL1 = clientCopy1.getURL();        // on client, after copy
      Debug.out("getServerURL = " + urlS1 +"; getURL = " + urlL1);

    keep = false;
      clientCopy2.copyToLocal(System.getProperty("java.io.tmpdir"), keep);
      Debug.out( "Copied and deleted from server: " + clientCopy2);
      URL urlS2 = clientCopy2.getServerURL();
      URL urlL2 = clientCopy2.getURL();
      Debug.out("getServerURL = " + urlS2 +"; getURL = " + urlL2);

      // True when the original URLs match, even though clientCopy1 has been through the server.
      boolean eqTest = clientCopy1.equals(copy1);

      totaltime = System.currentTimeMillis() - starttime;
      Debug.out("Read Time : " + totaltime);

      Debug.out(0,"Equals test: compare copy to original returns: "
                  + ((eqTest) ? "true" : "false"));

  } catch (Exception e) {
    Debug.out(0,e);
  }

}  // test main()

}
