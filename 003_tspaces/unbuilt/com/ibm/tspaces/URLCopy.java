/*
 * Carries a file between tuple-space clients. The object is built from a local path or URL and
 * written into a tuple. Custom writeObject and readObject flip _OnServer on each read. On the
 * server side the object takes its server file name and URL from FileContents and calls finish,
 * while a client that reads the tuple back sees an object marked as a copy. That client calls
 * copyToLocal to fetch the bytes from the server URL into a local directory and may ask the server
 * to delete its file. main runs this round trip against a server.
 */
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

public class URLCopy implements Serializable {

    static final long serialVersionUID = -5525918728057193819L;
    
    /**
     * _OriginalURL is the source. _ServerURL is set only by the server-side read and survives the
     * trip back to clients. _CopyURL is the local file written by copyToLocal.
     */
    URL       		_OriginalURL;
    URL 		_ServerURL;
    URL			_CopyURL;
    
    /**
     * Toggled by every readObject: false on the client that built the object, true after the
     * server reads it, false again on a client that reads it back.
     */
    boolean		_OnServer;
    boolean		_IsCopy;
    
    String 		_FileOnServer;
    
    String 		_Directory = "c://tmp//";
    String 		_FileName;
    
    /**
     * Handed to FileContents.finish when the server reads the object; 3600*24 gives 86400 unless
     * setRetention changes it before the write.
     */
    long		_Retain = (long)3600*24;
    	
    /**
     * Built in each constructor and dropped by writeObject once the object is on the server, so
     * clients reading it back do not receive it.
     */
    FileContents	_FileContents = null;
    
    static final int	CHUNK = (int) 8192;
    static Class urlCopyClass;
    
    public URLCopy(String inputFile) throws MalformedURLException {
    
	String errmsg;
	File tmpfile = null;
    
	Debug.out(inputFile);
    
	_OnServer = false;    		    	

   	// create file object and check that the file exists
	tmpfile = new File(inputFile);
	if (!tmpfile.exists()) {
	    errmsg = new StringBuffer("File ").append(inputFile).append(" does not exist").toString();
	    throw new MalformedURLException(errmsg);
	}

	//This is the filename to be used later on for pulling/putting from the
	//server side.
	_FileName = tmpfile.getName();
	Debug.out(new StringBuffer("_FileName=").append(_FileName).toString());
	if (_FileName.indexOf(File.separatorChar) > 0) {
	    _FileName = _FileName.substring(_FileName.indexOf(File.separatorChar));
	    Debug.out(new StringBuffer("_FileName=").append(_FileName).toString());
	}
	// Save the original URL
	String absPath = tmpfile.getAbsolutePath().replace('\\', '/');

	// A path without a leading slash gets file:/ prepended, so C:\tmp\a.txt becomes
	// file:/C:/tmp/a.txt, while /home/u/a.txt gives file:/home/u/a.txt.
	_OriginalURL = new java.net.URL(new StringBuffer(absPath.startsWith("/") ? "file:" : "file:/").append(absPath).toString());
	Debug.out(new StringBuffer("_OriginalURL=").append(_OriginalURL).toString());

	// Create _FileContents object
	_FileContents = new FileContents(_OriginalURL);
    }

    public URLCopy(java.net.URL inputURL) throws MalformedURLException {
    
	String errmsg;
    	    	
	_OriginalURL = inputURL;
    	 
	_OnServer = false;
    	
	
	String fn = inputURL.getFile(); 
	int slash=fn.lastIndexOf('/');
	if (slash >= 0)
	    _FileName = fn.substring(slash + 1);
	else
	    _FileName = fn;
	
	if (Debug.ON)
	    Debug.out(new StringBuffer("URLCopy: Filename=").append(_FileName).toString());
    	
	_FileContents = new FileContents(inputURL);
	// Just check if local file exists.
	if ( inputURL.getProtocol().equals("file") )  {
	    try {
	    // create file object
	    	File tmpfile = new File(fn);
	    	if (!tmpfile.exists()) {
		    errmsg = new StringBuffer("File ").append(fn).append(" does not exist").toString();
		    throw new MalformedURLException(errmsg);
	    	}
	    } catch (java.io.IOException ioe) {
		// MalformedURLException is itself an IOException, so the one thrown above lands here and
		// is rethrown with the same message.
		throw new MalformedURLException(ioe.getMessage());
            }
	}

    }
    
    public void copyToLocal(String localdirectory) {
    	copyToLocal( localdirectory, true);
    }
    	
    public void copyToLocal(String localdirectory, boolean keep) {
    
	// write file to local directory
	String  outfn;
	
	// The separator is added only when the directory lacks one, so c:/tmp and a.txt give c:/tmp
	// plus a separator plus a.txt.
	if (localdirectory.endsWith(File.separator) )
	    outfn = new StringBuffer(String.valueOf(localdirectory)).append(_FileName).toString();
	else
	    outfn = new StringBuffer(String.valueOf(localdirectory)).append(File.separator).append(_FileName).toString();

	URL serverurl = getServerURL(); 
	
	// _ServerURL is set only by a server-side read, so an object that never went through the
	// server returns here.
	if (serverurl == null) { 
	    Debug.out("copyToLocal: File not on Server");
	    return;
	}

	if (Debug.ON)
	    Debug.out(new StringBuffer("copyToLocal: ").append(serverurl).toString());

	// The substring strips _FileName from outfn, leaving the directory. The canonical parent of
	// outfn must be that directory, so a name that resolves elsewhere, for instance through ..
	// segments, is skipped without writing.
	if (!isInDirectory(outfn, outfn.substring(0, outfn.length() - _FileName.length()))) {
	    Debug.out(new StringBuffer("copyToLocal: File name not within local directory: ").append(_FileName).toString());
	    return;
	}
    	
	// Read from server and write to local
	try {
	    // If an IOException occurs the streams are not closed.
	    FileOutputStream fout = new FileOutputStream(outfn) ;
    		BufferedOutputStream bos = new BufferedOutputStream(fout);
    		BufferedInputStream bis = new BufferedInputStream(serverurl.openStream());

    		// read from the server
    		byte [] buffer = new byte [CHUNK];
    		int len = 0, total = 0;
    		// Copies in CHUNK-sized reads until end of stream; total is only logged.
    		while ( (len = bis.read(buffer, 0, CHUNK))!= -1 ) {

    	    	    bos.write(buffer,0,len);
    	    	    total += len;
		}
    
		Debug.out(new StringBuffer("Total len=").append(total).toString());

    		bis.close();
    		bos.close();
    	
	} catch (java.io.IOException ioe) {
    		Debug.out(ioe);
    		ioe.printStackTrace();
    		// On a failed copy, _CopyURL is left unset, so getURL behaves as it did before the
    		// call.
    		return;
	}

    	// Remember the local copy
    	try {  _CopyURL = new java.net.URL(new StringBuffer("file:/").append(outfn).toString());
    	Debug.out(new StringBuffer("_CopyURL=").append(_CopyURL).toString());
    	} catch (java.net.MalformedURLException ioe) {
    	    Debug.out(ioe);
    	}

    	// With keep true the method ends here, and _ServerURL stays set.
    	if (keep)
    	    return;

    	// here we need to do the delete of the file on the server.
    	try {
    	    // Deletion is requested by opening the server URL with /delete appended and closing
    	    // the response unread. Only on success is _ServerURL cleared, which turns isCopyOK
    	    // false and makes a later copyToLocal return early.
    	    java.net.URL  deleteURL = new java.net.URL(new StringBuffer(String.valueOf(getServerURL().toString())).append("/delete").toString());
    
    	    BufferedInputStream bis = new BufferedInputStream(deleteURL.openStream());
    	    bis.close() ;	    	    		
    	    _ServerURL = null;
    	} catch (MalformedURLException mue) {
    	    Debug.out(mue);
    	} catch (IOException ioe) {
    	    Debug.out(ioe);
    	}
    	    	
    } 	

    /**
     * Both sides are compared in canonical form, so relative parts resolve before the check; any
     * IOException counts as outside.
     */
    private static boolean isInDirectory(String path, String directory) {
	try {
	    File parent = new File(path).getCanonicalFile().getParentFile();
	    return parent != null && parent.equals(new File(directory).getCanonicalFile());
	} catch (IOException ioe) {
	    Debug.out(ioe);
	    return false;
	}
    }

    /**
     * Equality rests only on the original URL, so an object read back from the server equals the
     * one that was written.
     */
    public boolean equals(Object obj) {
	if ( (obj instanceof URLCopy) &&
		(getOriginalURL().equals(((URLCopy)obj).getOriginalURL()))
	    )
	    return true;
	else 
	    return false;
    }  
    
    public String getFileName() {
    	return _FileName;
    }
    
    public URL getOriginalURL() {
    	return _OriginalURL;
    }

    public URL getServerURL() {
    	return _ServerURL;
    }

    /**
     * An object read back from the server returns _CopyURL, which is null until copyToLocal
     * succeeds; otherwise the local copy wins over the original once it exists.
     */
    public java.net.URL getURL() {
    	if (_IsCopy)
    	    return _CopyURL;
    	else if (_CopyURL == null) 
    	    return _OriginalURL;
    	else
    	    return _CopyURL;
    		 	
    }
    
    public boolean isCopyOK() {
        if (_ServerURL != null) 
    	    return true;
    	else 
    	    return false;
    }

    /**
     * Fills the static class cache lazily; a missing class becomes a NoClassDefFoundError.
     */
    static Class loadClass(String class_) {
    	try {
    	    return Class.forName(class_);
    	} catch (ClassNotFoundException cnf) {
    	    throw new NoClassDefFoundError(cnf.getMessage());	
    	}
    }
    public static void main(String argv[]) {


	try {
	    int i;
	    
	    String filestr= "";
	    String urlstr = "";
	    String tsServerName = "localhost";
    	    
    	     
	    Debug.setDebugOn(false);
    	    
	    // With no arguments the usage line is printed but filestr stays empty, so the run exits
	    // with status 1 below.
	    if (argv.length == 0) {
		System.out.println(new StringBuffer("Usage: ").append( ((urlCopyClass != null) ? urlCopyClass: (urlCopyClass = loadClass("com.ibm.tspaces.URLCopy"))).getName()).append(" [-D] [-h tsHost] filename").toString() );
	    }

	    // -D turns on debug output and -h takes the next argument as host. Any other argument
	    // becomes the file, and the last one wins.
	    for (i=0; i < argv.length; i++) {
		if ( argv[i].equals("-D") )
    	 	    Debug.setDebugOn(true);
    		else if ( argv[i].equals("-h") ) {
    		    i=i+1;
    		    tsServerName = argv[i];
    	    	} else   		    
    		    filestr = argv[i];
	    }
    	
	    Debug.out(0,new StringBuffer("Host=").append(tsServerName).toString());

	    if ( filestr.length() != 0 )
		Debug.out(0,new StringBuffer("File/URL=").append(filestr).toString());
	    else {
		Debug.out(0,"Filename or URL not specified");
		System.exit(1);
	    }
    	

	    // Works in a space named test, emptied first so the reads below find only these tuples.
	    TupleSpace ts = new TupleSpace("test", tsServerName);
    	
	    ts.deleteAll();
    	
	        URL   url1 = null, url2 = null;
    	    	
		URLCopy oc1 = null;
		URLCopy oc2 = null;
	
		try {	

		    // Strings starting with http: or file: go through the URL constructor; anything else
		    // is treated as a local path.
		    if ( filestr.startsWith("http:") || filestr.startsWith("file:") ) { 
    			urlstr = filestr;
    			url1 = new URL(urlstr);
    
    			oc1 = new URLCopy(url1);
    			oc2 = new URLCopy(url1);
                } else {
		    oc1 = new URLCopy(filestr);
    		    oc2 = new URLCopy(filestr);
                }
            } catch (Exception e) {
		Debug.out(e);
	    } 
    	
            // Construction errors above are only logged, so a null here means the file or URL was
            // rejected.
            if (oc1 == null) {
    		Debug.out(0, "URLCOPY is null");
    		System.exit(1);
            }


    	    long starttime = System.currentTimeMillis();
    	    
    	    // Retention must be set before the write, because the server reads _Retain when it
    	    // deserializes.
    	    oc1.setRetention(2*60);
    	    oc2.setRetention(2*60);
    	    
    	    Debug.out(new StringBuffer("Write to Server: ").append(oc1).toString());
	    ts.write("File1", oc1);
    	    Debug.out(new StringBuffer("Write to Server: ").append(oc2).toString());
	    ts.write("File2", oc2);
	    Debug.out(new StringBuffer("Write to Server: ").append(oc1).toString());
	    // oc1 is written twice, so File1 and File3 each carry their own server-side read of the
	    // same source.
	    ts.write("File3", oc1);

	    long totaltime = (System.currentTimeMillis() - starttime);
	    Debug.out(new StringBuffer("Write Time : ").append(totaltime).toString());

            starttime = System.currentTimeMillis();

	    Debug.out("Main:  Client ts.read()");

	    //Check file status at server
	    Debug.out("*** Read Tuples and Check file Status ***");
    	
	    Tuple  rtup = null;
	    Tuple  rtup2 = null;
	    Tuple  rtup3 = null;

	    // The second template field is typed by class, so it matches any URLCopy value.
	    rtup = ts.read("File1",new Field( (urlCopyClass != null) ? urlCopyClass: (urlCopyClass = loadClass("com.ibm.tspaces.URLCopy"))));
	    Debug.out(rtup);

	    rtup2 = ts.read("File2",new Field( (urlCopyClass != null) ? urlCopyClass: (urlCopyClass = loadClass("com.ibm.tspaces.URLCopy"))));
	    Debug.out(rtup2);
	    	
	    rtup3 = ts.read("File3",new Field( (urlCopyClass != null) ? urlCopyClass: (urlCopyClass = loadClass("com.ibm.tspaces.URLCopy"))));
	    Debug.out(rtup3);
    	
	    URLCopy oc3_dup = (URLCopy)rtup.getField(1).getValue();
	    URLCopy oc4 = (URLCopy) rtup2.getField(1).getValue();
	    URLCopy oc5 = (URLCopy) rtup3.getField(1).getValue();
	    	    	
	    Debug.out(new StringBuffer("isCopyOK() = ").append(oc3_dup.isCopyOK()).toString());
    	
	    // Copy to local
	    boolean keep = true;
	    // oc3_dup was read back from the server, so it carries the _ServerURL that copyToLocal
	    // needs.
	    oc3_dup.copyToLocal("c:/tmp",keep);	
	    Debug.out(new StringBuffer("Copied and kept at server: ").append(oc3_dup).toString());

	    // See the difference between getURL() and getServerURL() 
	    URL surl, lurl;
	    surl = oc3_dup.getServerURL();
	    lurl = oc3_dup.getURL();
	    Debug.out( new StringBuffer("getServerURL = ").append(surl).append("; getURL = ").append(lurl).toString()); 
    
	    keep = false;
	    // With keep false, oc4 also asks the server to delete its file, and on success its server
	    // URL is cleared.
	    oc4.copyToLocal("c:/tmp/", keep);
	    Debug.out(new StringBuffer("Copied and deleted from server: ").append(oc4).toString());

	    // We can also see if the ServerURL is null after the copy&delete
	    surl = oc4.getServerURL();
	    lurl = oc4.getURL();
	    Debug.out( new StringBuffer("getServerURL = ").append(surl).append("; getURL = ").append(lurl).toString()); 

	    totaltime = System.currentTimeMillis() - starttime;
	    Debug.out(new StringBuffer("Read Time : ").append(totaltime).toString());
    	
	    // This is expected to print true, since equals compares only the original URLs.
	    Debug.out(0, new StringBuffer("Equals test: compare copy to original returns: ").append(oc3_dup.equals(oc1)? "true": "false").toString()); 
    	    	
        } catch (Exception e) {
	     Debug.out(0,e);
        }
    }
    
    /**
     * _OnServer is itself serialized, so the value written on one side decides the state after
     * this toggle on the other side.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    	try {
    	    ois.defaultReadObject();
    	} catch (IOException ioe) {
	    throw ioe;
	} catch (ClassNotFoundException cnfe) {
	    throw cnfe;
	}	    	    
	try {
    	     
	    if (_OnServer == false) {
		_OnServer = true;
	    } else {
		_OnServer = false;
	    }
    	    
	    if (Debug.ON)
		Debug.out(new StringBuffer("URLCopy.readObject: _OnServer = ").append(_OnServer).toString());
    	    
	    // On the server, the file name and URL are taken from _FileContents, and finish is called
	    // with _Retain. On a client, the object becomes a copy with no local file yet.
	    if (_OnServer)  {

		if (_FileContents == null) {
    		    if (Debug.ON)
	    		Debug.out(new StringBuffer("URLCOPY.readObject: FileContest object is null: ").append(this).toString());
		} else {	    	    
		    _FileOnServer = _FileContents.getFileName();
		    _ServerURL = _FileContents.getURL();
	    	    _FileContents.finish(_Retain);
	    	    if (Debug.ON)
	    	        Debug.out( _FileOnServer);
	    	}
	    } else {
		_IsCopy = true;
		_CopyURL = null;
	    }
        } catch (Exception e) {
	    // Errors after the fields are read are only logged, so the object is still returned in
	    // whatever state it reached.
	    Debug.out (e);
        }
    	
    }
    public void setRetention(long retention) {
    	_Retain = retention;	
    }
    
    public String toString() {
    	
	StringBuffer out = new StringBuffer("URLCopy: ");
	 
	out.append( new StringBuffer("OriginalURL=").append(_OriginalURL).toString() );
	out.append( new StringBuffer("; ServerURL=").append( _ServerURL).toString() );
	out.append( new StringBuffer("; CopyURL=").append( _CopyURL).toString() );
	out.append( new StringBuffer("; FileName=").append( _FileName).toString() );
	out.append( new StringBuffer("; OnServer=").append( _OnServer).toString() );
	out.append( new StringBuffer("; IsCopy=").append( _IsCopy).toString() );
	out.append(";");

	return out.toString();
    }
    /**
     * A server-side object drops _FileContents before writing. A client-side object clears its
     * copy markers, so the server never receives _IsCopy true or a local _CopyURL.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
    		    	
	if ( _OnServer ) {
        	_FileContents = null;
        } else {
       	    _IsCopy = false; 
	    _CopyURL = null;
	    if ( _OriginalURL.getProtocol().equalsIgnoreCase("http") )
		;
    	}
	
	try { 
    	    oos.defaultWriteObject();
    	} catch (IOException ioe) {
	    Debug.out(ioe);
	    throw ioe;
	}	    	    
    }    
}
