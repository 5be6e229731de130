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
 * This <CODE>FileContents</CODE> class is used to read/write files.
 * The contents are streamed in chunks; on the receiving side they
 * are written to a file obtained from the server's file store.
 */

class FileContents implements Externalizable {

	/**
	 * CHUNK sizes the sender's read buffer and the receiver's buffer alike. writeExternal never
	 * sends a chunk longer than CHUNK, and readExternal can only hold a chunk of that size.
	 */
	final static int CHUNK = 8192;
	/**
	 * Only the file bytes go into the stream. _URL and _FileName are not written, so a received
	 * copy knows only the name that getFile gives it.
	 */
	URL _URL;
	String _FileName = null;
	
	private transient Object _FileStore;
	private File _OFile = null;


/**
 * Create an empty FileContents.
 */

public FileContents()
{
}

/**
 * Create a FileContents for the given URL.
 * @param url the URL for the file
 */

public FileContents(URL url) {
	this._URL = url;
}

/**
 * Convert a String to a Java class.  Acts as a
 * cover for the RuntimeException ClassNotFoundException, making 
 * the need to use try/catch clauses unnecessary for code which
 * may get a ClassNotFoundException but should never see the catch
 * case.<br>
 *
 * @param  className java.lang.String name of the class to be loaded.
 * @return   The class object
 * @throws NoClassDefFoundError if the class is unobtainable<br>
 */
static Class loadClass(String className)
{
  try
	{
	  return Class.forName(className);
	}
	catch (ClassNotFoundException cnfe)
	{
		throw new NoClassDefFoundError(cnfe.getMessage());
	}
}

/**
 * Method finish
 * <p>This method finishes file processing at the server.
 * Pass in the expected retention period.
 * @param expTime retention period
 */

void finish(long expTime) {

	// Method.invoke takes Object arguments, so the long is boxed here.
	Long expiredTime = new Long(expTime);

	if (_FileStore != null) {
		try
		{
			Debug.out("URLCopy.finish(): ");

			Class fsClass = Class.forName("com.ibm.tspaces.server.TSFileStore");
			// The signature looked up is finish(File, Long), with a boxed Long, so the store's
			// method must declare Long and not long.
			Method m_finish =
				fsClass.getMethod(
					"finish",
					fileClass!=null?fileClass:(fileClass = loadClass("java.io.File")),
					longClass!=null?longClass:(longClass=loadClass("java.lang.Long")));
			// Any failure in lookup or invocation is only logged, and the caller is not told.
			m_finish.invoke(_FileStore, new Object[] { _OFile, expiredTime });

		} catch (Exception fse)
		{
			Debug.out(fse);
			fse.printStackTrace();
		} 
	} // end if

} // end finish

static Class fileClass;
static Class longClass;
static Class stringClass;
/**
 * Obtain a new file from the server's file store.
 * @return the new file, or null if no file store is available
 */
private File getFile()
{
	// Cleared first, so a failed lookup leaves finish and getURL doing nothing instead of using an
	// earlier store.
	_FileStore = null;
	File ofile = null;

	// this method is called from server uploading.
	try
	{
		// Get a File Store Instance
		Class fsClass = Class.forName("com.ibm.tspaces.server.TSFileStore");
		Method m_getInstance = fsClass.getMethod("getInstance", null);
		if (m_getInstance != null)
		{
			// getInstance is static, so it is invoked with a null target and no arguments.
			_FileStore = m_getInstance.invoke(null, null);
			if (_FileStore != null)
			{
				Debug.out("_FileStore=" + _FileStore);

				Method m_newFile = fsClass.getMethod("newFile", null);
				ofile = (File) m_newFile.invoke(_FileStore, null);
			}

		}
		Debug.out("ofile=" + ofile);

	} catch (ClassNotFoundException cnfe)
	{
		Debug.out(cnfe);
	} catch (NoSuchMethodException nsme)
	{
		Debug.out(nsme);
	} catch (InvocationTargetException ite)
	{
		Debug.out(ite);
		// The store method's own exception is wrapped, so it is logged as well as the wrapper.
		Debug.out(ite.getTargetException());
	} catch (IllegalAccessException iae)
	{
		Debug.out(iae);
	}

	return ofile;
}

	/**
	 * Get the file name. 
	 * @return the name of the stored file
	 */
	public String getFileName() {
		return _FileName;
	}

	/**
	 * <p>
	 * Return the URL to retrieve the file.
	 * @return a URL
	 */

public URL getURL()
{
	URL returnURL = null;

	if (_FileStore != null)
	{

		try
		{
			Class fsClass = Class.forName("com.ibm.tspaces.server.TSFileStore");
			Method m_getURL =
				fsClass.getMethod("getURL", stringClass!=null?stringClass:(stringClass=loadClass("java.lang.String")));
			returnURL =
				(URL) m_getURL.invoke(_FileStore, new Object[] { _FileName });

		} catch (Exception fse)
		{
			Debug.out(fse);
			fse.printStackTrace();
		}
	} // end if

	return returnURL;
}



	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput objin)
		throws IOException, ClassNotFoundException {
		String server_fn = null;
		// With no file store, _OFile stays null and the chunks below are still read and dropped.
		// The input stays positioned just past this object.
		_OFile = getFile();
		BufferedOutputStream bos = null;
		if (_OFile != null) {
			if (Debug.ON) {
			Debug.out("readExternal: " + _OFile.getPath());
			}
		}
		else
		{
			Debug.out(0, "readExternal: TSFileStore not active");
		}
		IOException saveioe = null;
		if (_OFile != null) {
			server_fn = _OFile.getPath();
			// Only the last path component is kept. getURL passes this name, not the full path, to
			// the store.
			_FileName = _OFile.getName();
			FileOutputStream fout = new FileOutputStream(server_fn);
			bos = new BufferedOutputStream(fout);
		}

		// Get file contents from the stream
		// buffer arbitrarily sized at CHUNK = 8192 bytes
		byte[] buffer = new byte[CHUNK];
		int len = 0, total = 0;
		// The format is repeated (int length, bytes) pairs ended by a length of -1, as
		// writeExternal writes them. A length of 0 carries no bytes and is skipped.
		while (len != -1) {
			len = objin.readInt();
			// do not assume there is data if we get a 0 return using buffered input.
			if (len > 0) {
				objin.readFully(buffer, 0, len);
				total += len;
				if (bos != null) {
					try {
						bos.write(buffer, 0, len);
					} catch (IOException ioe) {
						Debug.out(0,
							"Output error in file " + _FileName);
						Debug.out(ioe);
						// keep reading the rest of the stream so that
						// it stays in sync; the error is thrown afterwards.
						bos = null;
						// After the first write failure bos is null, so only that first exception
						// is kept and rethrown.
						saveioe = ioe;
					} // end ioe
				} // end bos null check
			} // len > 0
		} // end while
		if (Debug.ON) {
			Debug.out("Total len=" + total);
		}
		// Close the output file; no more data will arrive.
		if (bos != null)
			bos.close();

		if (saveioe != null) {
			throw saveioe;
		}

	}




	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput objout) throws IOException
	{
		if (Debug.ON) Debug.out("writeExternal: " + _URL);

		// Send over the file, read through the URL.
		BufferedInputStream bis = null;
		try
		{
			bis = new BufferedInputStream(_URL.openStream(), CHUNK);
		} catch (Exception ioe) {
			    Debug.out(0, "Failure "+ioe.getMessage()+" URL: "+_URL);
		    if (Debug.ON) Debug.out(ioe);
		    // abort the transfer so that the error reaches the receiver.
		    throw new IOException("Failure "+ioe.getMessage()+" URL: "+_URL);
		}
		try {
		// buffer arbitrarily sized at CHUNK = 8192 bytes
		byte[] buffer = new byte[CHUNK];
		int len = 0, total = 0;
		// Each read returns between 1 and CHUNK bytes, so every length written fits the receiver's
		// buffer.
		while ((len = bis.read(buffer)) != -1)
		{
			objout.writeInt(len);
			objout.write(buffer, 0, len);
			total += len;
		}
		// indicate that there is no more data
		objout.writeInt(-1);
		if (Debug.ON) Debug.out("Total len=" + total);
		// Flushed so the -1 end marker reaches the peer before this method returns.
		objout.flush();
		bis.close();
		} catch (IOException ioe) {
		    Debug.out(ioe);
		    throw ioe;
		}
	}
}
