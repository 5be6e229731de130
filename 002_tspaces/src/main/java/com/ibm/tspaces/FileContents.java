package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/**
  * A FileContents instance represents the contents of a file,
  * given by a URL.  When written out, the bytes of the file
  * are sent in chunks; when read in, they are stored in a new
  * file obtained from the server's file store, if there is one.
  */

class FileContents implements Externalizable
{
  /**
   * Wire format is repeated int length plus that many bytes, ending with -1; the reader's buffer
   * is the same CHUNK size, so no chunk may exceed it.
   */
  static final int CHUNK = 8192;
  URL _URL;
  String _FileName = null;
  /**
   * Set only on the receiving side by getFile; finish and getURL do nothing while it is null.
   */
  private transient Object _FileStore;
  private File _OFile = null;


  /**
   * Constructs a FileContents from the passed
   * URL.
   *
   * @param urlin the URL of the file
   *
   */
  public FileContents(URL urlin) {
    _URL = urlin;
  }

  /**
   * Default constructor.
   */
  public FileContents() {
  }

  /**
   * Get the short filename
   * associated with this FileContents.
   *
   * @return file name
   */
  public String getFileName() {
    return _FileName;
  }

  /**
   * Write the contents of the file to the passed
   * ObjectOutput stream.
   *
   * @param objout ObjectOuput to write the serialized file to.
   */
  public void writeExternal(ObjectOutput  objout) throws IOException {
    if (Debug.ON)
      Debug.out("writeExternal: " + _URL);

    BufferedInputStream bis;
    try {
        bis = new BufferedInputStream(_URL.openStream(), CHUNK);
    }  catch (Exception ioe) {
        Debug.out(0, "Failure " + ioe.getMessage() + " URL: " + _URL);
        if (Debug.ON) {
            Debug.out(ioe);
        }
        // Only the end marker is sent when the URL cannot be opened, so the reader stays in step
        // and receives an empty file.
        objout.writeInt(-1);
        return;
    }
    try {
    byte[] buffer = new byte[CHUNK];
    int len = 0;
    int total = 0;

    // Each chunk is preceded by its length.
    while ((len = bis.read(buffer)) != -1) {
         objout.writeInt(len);
         objout.write(buffer, 0, len);
         total += len;
    }
    objout.writeInt(-1);  // Special code to indicate we are done.
    if (Debug.ON)
        Debug.out("Total len="+total);
    // Flushed before the input is closed so every chunk is sent.
    objout.flush();
    bis.close();
    } catch (IOException ioe) { Debug.out(ioe); throw ioe; }
  }

  /**
   * Read the contents of the file from the passed
   * ObjectInput stream.
   *
   * @param objin The ObjectIntput to read the file contents from.
   */
  public void readExternal(ObjectInput  objin) throws IOException, ClassNotFoundException {
        String server_fn = null;
        // The target file is chosen before any bytes are read; with no file store the bytes are
        // still read and dropped.
        _OFile = getFile();
        BufferedOutputStream bos = null;

        // Store the file under the name given by the file store.
        if (_OFile != null && Debug.ON)
              Debug.out("readExternal: " + _OFile.getPath());

        IOException saveioe = null;
        if (_OFile != null) {
            server_fn = _OFile.getPath();
            _FileName = _OFile.getName();
            FileOutputStream fout = new FileOutputStream (server_fn);
            bos = new BufferedOutputStream(fout);
        }

        byte[] buffer = new byte[CHUNK];
        int len = 0;
        int total = 0;

        // Only the -1 marker ends the loop; a length of zero reads nothing and continues.
        while (len != -1) {
            len = objin.readInt();             // Special code is -1.
            if (len > 0) {
                // readFully blocks until all len bytes arrive.
                objin.readFully(buffer, 0, len);
                total += len;
                if (bos != null) {
                    try {
                        bos.write(buffer, 0, len);
                    } catch (IOException ioe) {
                        Debug.out(0, "Output error in file " + _FileName);
                        Debug.out(ioe);
                        bos = null;
                        // Keep reading so the stream stays in step.
                        saveioe = ioe;
                    } 
                }
            }
        }
        if (Debug.ON)
            Debug.out("Total len="+total);
        if (bos != null)
            bos.close();
        // After a write error the rest of the stream is still consumed, then the first error is
        // thrown.
        if (saveioe != null)
            throw saveioe;
  }

  /**
   * Get a new File from the server's file store, which is
   * looked up by reflection.
   *
   * @return File, or null if no file store is available
   */
  private File getFile() {

    // Cleared first so a failed lookup leaves finish and getURL with nothing to do.
    _FileStore = null;
    File ofile = null;

    try {
    // Looked up by name so this class still loads where the server classes are absent; that case
    // yields null.
    Class fsClass = Class.forName("com.ibm.tspaces.server.TSFileStore");
    Method m_getInstance  = fsClass.getMethod("getInstance", (Class[]) null); 
    if (m_getInstance != null) {
        // getInstance is static, so it is invoked with a null target.
        _FileStore = m_getInstance.invoke(null, (Object[]) null);
        if (_FileStore != null) {
            Debug.out("_FileStore=" + _FileStore);
            Method m_newFile = fsClass.getMethod("newFile", (Class[]) null);
            ofile = (File)m_newFile.invoke(_FileStore, (Object[]) null);
        }
    }
    Debug.out("ofile="+ofile);
    return ofile;

    } catch (ClassNotFoundException cnfe) {
       Debug.out(cnfe);
    } catch (NoSuchMethodException nsme) {
       Debug.out(nsme);
    } catch (InvocationTargetException ite) {
       Debug.out(ite);
       Debug.out(ite.getTargetException());
    } catch (IllegalAccessException iae) {
       Debug.out(iae);
    }
    return null;
  }

  /**
   * Hands the received file to the file store together with
   * the retention period.  Does nothing if no file store was found.
   *
   */
  void finish(long retention) {
  // Reflection errors are logged and printed, never thrown to the caller.
  Long retentionPeriod = new Long(retention);
  if (_FileStore != null)
       try {
           // The file store is reached by reflection.
           Debug.out("URLCopy.finish(): ");
           Class fsClass = Class.forName("com.ibm.tspaces.server.TSFileStore");
           Method m_finish  = fsClass.getMethod("finish", new Class[] { File.class, Long.class } ); 
           m_finish.invoke(_FileStore, new Object [] { _OFile, retentionPeriod} );
       } catch (Exception fse) {
           Debug.out(fse);
           fse.printStackTrace();
       }
  }

  /**
   * Returns null without a file store or when the lookup fails; the store is asked by short file
   * name.
   */
  public URL getURL() {
       URL returnURL = null;
       if (_FileStore != null) {
         try {
           Class fsClass = Class.forName("com.ibm.tspaces.server.TSFileStore");
           Method m_getURL  = fsClass.getMethod("getURL", new Class[] { String.class } ); 
           returnURL = (URL)m_getURL.invoke(_FileStore, new Object [] { _FileName } );
         } catch (Exception fse) {
           Debug.out(fse);
           fse.printStackTrace();
         }
       }
       return returnURL;
  }
}
