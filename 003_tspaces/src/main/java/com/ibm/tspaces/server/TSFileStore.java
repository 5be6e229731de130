/*
 * Keeps a directory of cached files and serves them over HTTP under /filestore/. The lifetime of
 * each file is tracked by a tuple of the form (name, creation time, retention) in a dedicated
 * space. The constructor creates that space and, if none exists, writes a default ACL for the
 * admin user. finish() closes a written file and records its tuple. processGET serves or deletes
 * files by URL. run() first removes cached files that have no tuple, then repeatedly deletes
 * expired files and the tuples of files that are gone. The single instance is published through a
 * static field that shutdown() clears.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.server.tsmmdb.LMAbortedException;
import com.ibm.tspaces.server.http.ContentLengthToken;
import com.ibm.tspaces.server.http.ContentTypeToken;
import com.ibm.tspaces.server.http.EntityBodyToken;
import com.ibm.tspaces.server.http.FullResponse;
import com.ibm.tspaces.server.http.HTTPMessage;
import com.ibm.tspaces.server.http.MIMEType;
import com.ibm.tspaces.server.http.URIReqProcessor;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;
import com.ibm.tspaces.server.util.FileStore;
import com.ibm.tspaces.server.util.FileStoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Date;
import java.util.Enumeration;

public class TSFileStore extends FileStore implements URIReqProcessor,
                                                      Runnable,
                                                      AclFactory.DefaultPermissions
 {
    protected static final String DEFAULT_FILE_PREFIX = "file";
    protected static final String DEFAULT_FILE_TYPE = "bin";
    /**
     * Passed to the FileStore superclass as the store size, 10,240,000 units.
     */
    protected static final int DEFAULT_FILESTORE_SIZE = 10240000; // 10 Megs
    protected static final String FILESTORE_TSNAME = "TSFileStore";
    /**
     * Set by the constructor and cleared by shutdown(), so getInstance() returns null before
     * construction and after shutdown.
     */
    public static TSFileStore _TSFileStore = null;
    protected String _hostName = null;
    protected int _httpPort = 0;
    protected TS _FileStoreTS = null;
    protected TSServer _TSServer = null;
    protected String _CachePath = null;
    /**
     * Check interval in minutes; run() converts it to milliseconds for sleeping.
     */
    protected long _CkInterval = 60;// minutes
    /**
     * A configuration error is only logged. If it happens before the admin user is read, adminusr
     * stays null; if it happens before the interval is read, the 60-minute default stays.
     */
    public TSFileStore(TSServer tsserver, String cachePath, Configuration config)
            throws FileStoreException, LMAbortedException {
        super(cachePath, DEFAULT_FILE_PREFIX, DEFAULT_FILE_TYPE,
                DEFAULT_FILESTORE_SIZE);
        String adminusr = null;
        try {
            adminusr = config.getStringValue("AccessControl", "AdminUser",
                    "sysadmin");
            _CkInterval = (long) config.getIntValue("FileStore",
                    "CacheExpireCheck", (int) _CkInterval); // minutes
        } catch (ConfigException ce) {
            Debug.out(ce);
        }
        _TSServer = tsserver;
        _TSFileStore = this;
        _CachePath = cachePath;
        Debug.out(new StringBuffer("TSFileStore=").append(cachePath)
                .toString());
        try {
            // The file-store space is created inside a transaction keyed "FileStore", which is
            // committed immediately after.
            TSServer.getTransMgr().beginTrans("FileStore");
            _FileStoreTS = TS.makeTS(tsserver, FILESTORE_TSNAME, null, null,
                    false, null, "FileStore");
            TSServer.getTransMgr().commitTrans("FileStore");
            // Looks in the admin space for an ACL tuple naming this space, with any Acl value.
            Tuple template = new Tuple("ACL", FILESTORE_TSNAME, new Field(
                    Acl.class));
            SuperTuple _tupleResult = _TSServer
                    .admin()
                    .command("Read", template, null, null, "SuperUser");
            // create a default ACL for the file store if none exists yet
            if (_tupleResult == null) {
                try {
                    // The admin user gets read, write and admin permission and is also the ACL
                    // owner.
                    Permission[] pArray = { AclFactory.DefaultPermissions.P_READ,
                            AclFactory.DefaultPermissions.P_WRITE,
                            AclFactory.DefaultPermissions.P_ADMIN };
                    Principal adminP = AclFactory.createPrincipal(adminusr);
                    AclEntry e1 = AclFactory.createAclEntry(adminP, pArray);
                    Acl aclFileStore = AclFactory.createAcl(FILESTORE_TSNAME,
                            adminP);
                    aclFileStore.addEntry(adminP, e1);
                    Tuple aclFileStoreTuple = new Tuple("ACL", FILESTORE_TSNAME,
                            (Serializable) aclFileStore);
                    _TSServer.admin().command("Write", aclFileStoreTuple, null,
                            null, "SuperUser");

                } catch (NotOwnerException e) {
                    Debug.out(0, "TSFileStore: ", e);
                }
            }
        } catch (TupleSpaceException tse) {
            Debug.out(0, tse);
        }
    }
    /**
     * Records the file's tuple as (name, current time in ms, retention), the triple that run()
     * later reads. run() treats the retention as milliseconds added to the creation time.
     */
    public synchronized void finish(File file, Long retention)
            throws FileStoreException, LMAbortedException {
        super.closeFile(file);
        Debug.out("closeFile: ");
        String name = file.getName();
        Long currentTime = new Long((new Date()).getTime());
        try {
            Tuple fileTuple = new Tuple(name, currentTime, retention); // create
                                                                       // tuple
                                                                       // to
                                                                       // write
            _FileStoreTS.command("Write", fileTuple, null, null, "SuperUser");
        } catch (TupleSpaceException tse) {
            Debug.out(0, tse);
        }
    }
    /**
     * Stops serving files; the cache cleaner ends when its thread is interrupted.
     */
    public void shutdown() {
        _TSFileStore = null;
    }

    public static TSFileStore getInstance() {
        return _TSFileStore;
    }
    public URL getURL(String filename) {
        URL url = null;
        try {
            String urlstr = new StringBuffer("http://").append(_hostName)
                    .append(":").append(_httpPort).toString();
            urlstr = new StringBuffer(String.valueOf(urlstr)).append(
                    "/filestore/").append(filename).toString();
            url = new URL(urlstr);
        } catch (MalformedURLException mfe) {
            Debug.out(0, mfe);
        }
        return url;
    }
    	/**
    	 * Every path returns false. The URI must start with /filestore/ and contain no "..". A
    	 * name ending in /delete removes that file. A missing file gets a 404. Any other name is
    	 * streamed as octet-stream with its length in the header. An IOException or
    	 * FileStoreException is only logged, with no response written.
    	 */
    	public boolean processGET(PrintStream out, String uri, HTTPMessage httpMessage, InetAddress clientAddress) {
		boolean retValue = false;
		if (TSLogger.traceOn) {
			Debug.out(new StringBuffer("TSFileStore.process: uri=").append(uri).toString());
		}
		try {
			if (!uri.startsWith("/filestore/")) {
				// Invalid URL
				String errmsg = new StringBuffer("Invalid URL: ").append(uri).toString();
				Debug.out(0,
						new StringBuffer("TSFileStore: URL must start with /filestore/: ").append(uri).toString());
				returnError(out, errmsg);
				return false;
			}
			if (uri.indexOf("..") >= 0) {
				// indication of somebody trying to sneak into other directories
				// above the filestore directory - reject
				String errmsg = new StringBuffer("Invalid URL: ").append(uri).toString();
				Debug.out(0,
						new StringBuffer("TSFileStore: Suspicious request for file: ").append(uri).toString());
				returnError(out, errmsg);
				return false;
			}
			String fileName = uri.substring("/filestore/".length());
			// check for delete request
			if (fileName.endsWith("/delete")) {
				// Removes the seven characters of "/delete", so "file12.bin/delete" becomes
				// "file12.bin".
				fileName = fileName.substring(0, fileName.length() - 7);
				Debug.out(new StringBuffer("TSFileStore.delete: ").append(fileName).toString());
				File deleteit = newFile(fileName);
				remove(deleteit);
				// Checks whether the file still exists only to log the outcome; the client gets
				// the same plain response either way.
				if (deleteit.exists()) {
					Debug.out(new StringBuffer("TSFileStore: Unable to delete ").append(deleteit).toString());
				} else {
					Debug.out(new StringBuffer("TSFileStore: Deleted file: ").append(deleteit).toString());
				}
				FullResponse fr = new FullResponse();
				out.println(fr.toString());
				return false;
			}
			Debug.out(new StringBuffer("TSFileStore.process: ").append(fileName).toString());
			File file = newFile(fileName);
			if (!file.exists()) {
				FullResponse nf = new FullResponse("404");
				out.println(nf.toString());
				return false;
			}
			FullResponse fr = new FullResponse();
			// Headers are written before the body, and the content length comes from the file size
			// on disk.
			fr.addHeader(new ContentTypeToken(new MIMEType("application", "octet-stream")));
			fr.addHeader(new ContentLengthToken(file.length()));
			out.println(fr.toString());
			Debug.out(fr.toString());
			sendFile(out, file);
			retValue = false;
		} catch (IOException e) {
			Debug.out(0, e);
		} catch (FileStoreException e) {
			Debug.out(0, e);
		}
		return retValue;
	}
    public boolean processHEAD(PrintStream out, String uri,
            HTTPMessage httpMessage, InetAddress clientAddr) {
        // HEAD, POST and every other method get 501 with no body.
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
        return false;
    }
    public boolean processOther(PrintStream out, String uri,
            HTTPMessage httpMessage, InetAddress clientAddr) {
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
        return false;
    }
    public boolean processPOST(PrintStream out, String uri,
            HTTPMessage httpMessage, InetAddress clientAddr) {
        FullResponse fr = new FullResponse("501");
        out.println(fr.toString());
        return false;
    }
    /**
     * Sends the message as an HTML body; the content length is the message's character count.
     */
    private void returnError(PrintStream out, String errmsg) {
        FullResponse fr = new FullResponse();
        fr.addHeader(new ContentTypeToken(new MIMEType("text", "html")));
        Debug.out(new StringBuffer("returnError: ").append(errmsg).toString());
        fr.addHeader(new ContentLengthToken(errmsg.length()));
        fr.addBody(new EntityBodyToken(errmsg));
        out.println(fr.toString());
    }

    /**
     * Does nothing if the space was not created in the constructor.
     */
    public void run() {

        File filedir = new File(_CachePath);
        if (_FileStoreTS == null) {
            Debug.out("FileStore Component not started");
            return;
        }
        // remove cached files that have no tuple describing them
        try {
            Field f1 = new Field(Long.class);
            String[] files = filedir.list();
            for (int i = 0; i < files.length; i++) {
                String fn = files[i];
                // Only names with the "file" prefix and "bin" suffix are checked, so other files
                // in the directory are never deleted.
                if (fn.startsWith(DEFAULT_FILE_PREFIX)
                        && fn.endsWith(DEFAULT_FILE_TYPE)) {
                    Tuple template = new Tuple(fn, f1, f1);
                    Tuple found = (Tuple) _FileStoreTS.command("Read", template, 
                            null, null, "SuperUser");

                    // A file with no tuple in the space is treated as an orphan and deleted.
                    if (found == null) {
                        File del = new File(filedir, fn);
                        Debug
                                .out(
                                        0,
                                        new StringBuffer(
                                                "TSFileStore deleting file ")
                                                .append(del).toString());
                        del.delete();
                    }
                }
            }
        } catch (Exception e) {
            Debug.out(e);
            e.printStackTrace();
        }
        do {
            try {
                if (Debug.ON)
                    Debug.out("TSFileStore.run()");
                Field f1 = new Field(Long.class);
                long currentTime = (new Date()).getTime();
                // Matches every tuple of a string and two Longs; the Scan result is a tuple whose
                // fields each hold one matching tuple.
                Tuple template = new Tuple(new Field(String.class), f1, f1);
                Tuple tupleResult = (Tuple) _FileStoreTS.command("Scan", template, null,
                null, "SuperUser");
               
                if (Debug.ON)
                    Debug.out(new StringBuffer("tupleResult=").append(
                            tupleResult).toString());
                Enumeration e = tupleResult.fields();
                Tuple tfile;
                while (e.hasMoreElements()) {
                    Field f = (Field) e.nextElement();
                    tfile = (Tuple) f.getValue();
                    String fn = (String) tfile.getField(0).getValue();
                    if (Debug.ON)
                        Debug.out(fn);
                    File check = new File(filedir, fn);
                    if (check.exists()) {
                        Long create = (Long) tfile.getField(1).getValue();
                        Long retain = (Long) tfile.getField(2).getValue();
                        // Example: created at 1,000,000 ms with retention 3,600,000 ms gives
                        // expiry 4,600,000 ms; the file is deleted on the first pass after that
                        // time.
                        long expire = create.longValue() + retain.longValue();
                        if (expire < currentTime) {
                            Debug
                                    .out(
                                            0,
                                            new StringBuffer(
                                                    "TSFileStore Deleting expired file ")
                                                    .append(check).toString());
                            check.delete();
                            if (check.exists())
                                Debug
                                        .out(
                                                0,
                                                new StringBuffer(
                                                        "TSFileStore Delete failed for ")
                                                        .append(check)
                                                        .toString());
                        }
                    }
                    // The tuple is deleted whether the file was just removed, failed earlier, or
                    // was already missing.
                    if (!check.exists()) {
                        template = new Tuple(fn, f1, f1);
                        if (Debug.ON)
                            Debug
                                    .out(
                                            new StringBuffer(
                                                    "Deleting Tuple for ")
                                                    .append(check).toString());
                        _FileStoreTS.command("Delete", template, null, null,
                                "SuperUser");
                    }
                }
                // With the default 60 minutes this sleeps 60 × 60 × 1000 = 3,600,000 ms.
                Thread.sleep((_CkInterval * 60L) * 1000L);
            } catch (TupleSpaceException tse) {
                Debug.out(0, tse);
                TSLogger.getLogger().exception(8704L, this, "run", tse);
            } catch (InterruptedException e) {
                return;
            }
        } while (true);
    }
    /**
     * Copies the file in 8,192-byte chunks and flushes the output but leaves it open; only the
     * input stream is closed.
     */
    private void sendFile(OutputStream out, File file) throws IOException 
    {
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        BufferedOutputStream bos = new BufferedOutputStream(out);
        byte[] buffer = new byte[8192];
        int len = 0;
        int total = 0; 
        while ((len = bis.read(buffer)) != -1) 
        {
            total += len;
            bos.write(buffer, 0, len);
        }
        Debug.out(new StringBuffer("Total len=").append(total).toString());
        bos.flush();
        bis.close();
    }
    /**
     * Host and port are used only by getURL.
     */
    public void setHost(String hostName_) {
        _hostName = hostName_;
    }
    public void setPort(int httpPort_) {
        _httpPort = httpPort_;
    }
}
