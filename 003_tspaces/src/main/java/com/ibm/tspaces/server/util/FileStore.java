/*
 * Manages a directory of numbered files named prefix + N + '.' + suffix, where N comes from a
 * persistent counter kept as one int at the start of the state file 'prefix.stt'. A caller gets a
 * File from newFile, which marks it open, writes it, and then calls closeFile, which adds its
 * length to the running store size. Open files are hidden from elements and therefore from count,
 * length and dumpFiles. full() compares the size to maxStoreSize, and waitUntilNotFull blocks
 * writers until remove frees space and notifies them.
 */
package com.ibm.tspaces.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class FileStore  {

    /**
     * Default limit in bytes; a limit of 0 or less passed to the constructor turns off the full()
     * check.
     */
    protected final long DEFAULTMAXSIZE = 10000000L;
    private static final String STATESUFFIX = "stt";

    private String fileNamePrefix = null;
    protected String fileNameSuffix = null;
    protected int    filecount = 0;
    /**
     * Sum of the lengths of files registered through closeFile, less those removed. It starts at 0
     * and is not computed from disk at construction, so files already in the directory are not
     * counted.
     */
    private long  storeSize    = 0L;

    protected String pathName  = null;

    private RandomAccessFile stateFile = null;
    /**
     * Files handed out by newFile and not yet closed or removed, keyed by File.getName().
     */
    private Hashtable openFiles = null;
    private Stack reusableFiles = null;
    protected long maxStoreSize = DEFAULTMAXSIZE;

    public 
	FileStore(String pathName, 
		  String prefix,
		  String suffix,
		  long maxStoreSize) throws FileStoreException {

	this.pathName = pathName;
	this.fileNamePrefix = prefix;
	this.fileNameSuffix = suffix;
	this.maxStoreSize = maxStoreSize;
	openFiles = new Hashtable();
	reusableFiles = new Stack();

	// A plain file occupying the directory path is deleted and replaced by a directory.
	File dir = new File(pathName);
	if (dir.exists()) {
	    if (!dir.isDirectory()) {
		dir.delete(); // delete file with directory name
		dir.mkdir();
	    }
	}
	else {
	    dir.mkdir();        
	}

	String stateFileName 
	    = pathName
	    + "/"
	    + prefix
	    + "."
	    + FileStore.STATESUFFIX;

	try {
	    File sFile = new File(stateFileName);
	    stateFile = new RandomAccessFile(sFile,"rw");

	    // A new or empty state file is seeded with counter 0, so getFileNumber always finds an int
	    // at offset 0.
	    if (sFile.length() == 0) {
		try {
		stateFile.writeInt(0);
		} catch (IOException e) {
		    throw new FileStoreException(
			"Can't initialize FileStore state file"
			+ " \""
			+ stateFileName
			+ "\"" );
		}
	    }

	    if (!sFile.canRead()) {
		throw new FileStoreException(
			"Can't read from FileStore state file"
			+ " \""
			+ stateFileName
			+ "\"" );
	    }

	    if (!sFile.canWrite()) {
		throw new FileStoreException(
			"Can't write to FileStore state file"
			+ " \""
			+ stateFileName
			+ "\"" );
	    }
	}
	catch (IOException ie) {
	    throw new FileStoreException(
		"Trouble with FileStore file \""
		+ stateFileName
		+ "\""
		+ ie.getMessage());
	}
    }

    /**
     * Deletes every closed file, then resets the counter and the size. Open files are left alone,
     * and their presence is reported by throwing only after everything else has been cleared.
     */
    public void clear() throws FileStoreException   {

	Enumeration e = elements();
	while (e.hasMoreElements()) {
	    File file = (File)e.nextElement();
	    remove(file);
	}

	resetCount();
	storeSize = 0L;  // reset length

	if (openFiles.elements().hasMoreElements()) {
	    throw new FileStoreException(
		"Clearing FileStore with files still open.");
	} 
    }

    public void close() throws IOException {
	stateFile.close();
    }

    /**
     * Call once per file from newFile when writing is finished: the file's length at that moment
     * is added to storeSize. A file not registered as open throws.
     */
    public synchronized void closeFile(File file)  throws FileStoreException {
	String name = file.getName();
	if (openFiles.containsKey(name)) {
	    openFiles.remove(name);
	    storeSize += file.length();
	} else {
	    throw new FileStoreException(
		"Trying to close unopen FileStore File \""
		+ file.getAbsolutePath()
		+ "\"");
	}
    }

    public int count() {
	Enumeration e = elements();
	int i = 0;
	while (e.hasMoreElements()) {
	    e.nextElement();
	    i++;
	}
	return i;
    }

    public void dumpFiles(PrintWriter out) throws FileStoreException {
	dumpFiles(out, elements());
    }

    /**
     * Copies each file line by line to out. The reader is closed and out is flushed for each file
     * even when reading fails, and an IOException stops the dump and is rewrapped.
     */
    public void dumpFiles(PrintWriter out,Enumeration e) throws FileStoreException {
        try {
	    while (e.hasMoreElements()) {
	        File file = (File)e.nextElement();
		String line;
		BufferedReader br = null;

		try {

		    br = new BufferedReader(new FileReader(file));

		    while((line=br.readLine()) != null) {
			out.println(line);
		    } 
		}
		finally {
		    out.flush();
		    if (br != null) {
			br.close();
		    }
		    br  = null;
		}
        	
            }
        }
        catch (IOException ie) {
	    throw new FileStoreException(
		"Trouble dumping Files. "
	    	+ ie.getMessage());
            
        }
    }

    /**
     * Rescans the directory on each call. A name is listed only if it starts with the prefix, ends
     * with the suffix and is not open, so 'prefix.stt' is left out unless the suffix also ends
     * that name.
     */
    public Enumeration elements()  {
	File dir = new File(pathName);
	String[] fileNames = dir.list();

	Vector temp = new Vector();
	for (int i = 0; i < fileNames.length; i++) {
	    if 
	    ( fileNames[i].startsWith(fileNamePrefix)
	      && fileNames[i].endsWith(fileNameSuffix)
	      && !openFiles.containsKey(fileNames[i])) {

		temp.addElement(new File(pathName,fileNames[i]));
	    }
	}

	return temp.elements();
    }

    private String extension(String fileName) {

	String suffix = "";

	int start = fileName.lastIndexOf(".");
	if (start != -1) {
	    suffix = fileName.substring(start + 1).toLowerCase();
	} else {
	    suffix = "";
	}
	return suffix;
    }


    /**
     * Full when the closed-file total reaches the limit, for example limit 1000 and size 1000;
     * with a limit of 0 or less it never reports full.
     */
    public synchronized boolean full() {
	return 
	    storeSize >= maxStoreSize
	    && maxStoreSize > 0;
    }

    /**
     * Reads the counter without changing it, which gives the number the next generated file name
     * will use.
     */
    public synchronized int getFileIndex() throws FileStoreException {


 	try {
	    stateFile.seek(0);
	    int count = stateFile.readInt();

	    return count;

	} catch (IOException e) {
	    throw new FileStoreException("IO Exception in FileStore:getFileIndex");
	}

    }


    /**
     * Reads, increments and writes back the counter and returns the value before the increment: a
     * stored 5 yields 5 and leaves 6, so numbering carries across restarts.
     */
    protected synchronized int getFileNumber()  throws FileStoreException {


 	try {
	    stateFile.seek(0);
	    int count = stateFile.readInt();
	    count++;
	    stateFile.seek(0);
	    stateFile.writeInt(count);

	    return count-1;

	} catch (IOException ie) {
	    throw new FileStoreException(
		"Trouble getting SOIF file number. "
		+ ie.getMessage());
	}



    }


    protected  synchronized Hashtable getOpenFiles() {

	return openFiles;
    }

    public String getPathName() {
	return pathName;
    }

    public long getStoreSize() {
	return storeSize;
    }

    /**
     * Sums the current on-disk lengths of closed files. This can differ from storeSize, which
     * changes only in closeFile, remove and clear.
     */
    public long length() {
	long sum = 0;

	Enumeration e = elements();
	while (e.hasMoreElements()) {
	    File file = (File)e.nextElement();
	    sum += file.length();
	}
	return sum;
    }


    /**
     * Demonstration: writes two files, shows that a file still open is left out of length and
     * dumpFiles, closes it, then clears the store.
     */
    public static  void main(String [] args)
    {
	String testDir = ".";
	try {
	    FileStore store = new FileStore(testDir,"summary","dan",1000000L);

	    File file1 = store.newFile();
	    File file2 = store.newFile();
	    PrintWriter ps1 = new PrintWriter(new FileOutputStream(file1));
	    PrintWriter ps2 = new PrintWriter(new FileOutputStream(file2));

	    ps1.print("this is to file 1");
	    store.closeFile(file1);
	    ps1.flush();
	    ps1.close();
	    ps1 = null;

	    ps2.print("this is to file 2");
	    ps2.flush();
	    ps2.close();
	    ps2 = null;

	    synchronized(store) {

	        System.out.println("The total file size is : "+store.length());
	        System.out.println("\nThe stored files are: ");

	        PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
	        store.dumpFiles(pw);
	    }

	    // Close the open files so that dump files works

	    store.closeFile(file2); 
	    System.out.println("After closing file2");


	    synchronized(store) {
	        System.out.println("The total amount of files is : "+store.length());
	        System.out.println("\nThe stored files are: ");

	        PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
	        store.dumpFiles(pw);

	    }

	    System.out.println("\t*** Clearing the collection");

	    store.clear();

	    synchronized(store) {
	        System.out.println("The total amount of files is : "+store.length());
	        System.out.println("\nThe stored files are: ");
	        PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
	        store.dumpFiles(pw);
	    }

	} catch (Exception e) {
	    System.out.println("Caught exception " + e.getMessage());
	    e.printStackTrace(System.out);
	}

	System.out.println("\nAll done.");
    }

    /**
     * Marks the returned File as open before any data is written, so it stays out of elements
     * until closeFile. The file itself is not created on disk here.
     */
    public synchronized File newFile() throws FileStoreException {

	File temp = null;
	if (reusableFiles.empty() ) {
	    temp = new File(pathName,nextFileName());
	}  
	else {
	    temp = (File)reusableFiles.pop();
	}

	getOpenFiles().put(temp.getName(),temp);

	return temp;
    }

    /**
     *  Create a new file with the given name and register it
     *  as open.
     */

    public synchronized File newFile(String fileName) 
	throws FileStoreException 
    {

	// The name is used as given, without prefix, suffix or counter, so after closing it shows in
	// elements only if it matches both.
	File temp = new File(pathName,fileName);
	getOpenFiles().put(temp.getName(),temp);

	return temp;
    }

    /**
     * Draws the next counter value; prefix 'summary', suffix 'dan' and counter 5 give
     * 'summary5.dan'.
     */
    private String nextFileName() throws FileStoreException {

	return    this.fileNamePrefix 
	    + this.getFileNumber()
	    + "."
	    + this.fileNameSuffix;

    }

    /**
     * An open file is only unregistered, because its length was never added; a closed one has its
     * current length subtracted from storeSize before deletion.
     */
    public synchronized void remove(File file) 
	throws FileStoreException 
    {

	if (file == null) return;

	if (openFiles.containsKey(file.getName())){
	    openFiles.remove(file.getName());
	} else {
	    storeSize -= file.length();
	}

	try {
	    // When deletion fails, the file is truncated to zero length instead, so its content no
	    // longer counts in length().
	    if (!file.delete()) {
		System.out.println("FileStore.remove("+file+") failed. File set to 0 length");
		FileWriter dummy = new FileWriter(file);
		dummy.write("");
		dummy.close();
	    }
	} catch (Exception e) {
	    throw new FileStoreException(
		"Trouble removing file \"" 
		+ file.getAbsolutePath()
		+ "\"."
		+ e.getMessage());
	} finally {
	    // Runs even when removal fails, waking waitUntilNotFull callers whenever the size is below
	    // the limit.
	    if (!full()) { notifyAll();	}
	}
    }

    /**
     * Sets the counter back to 0, so later generated names are numbered from 0 again.
     */
    private synchronized void resetCount() throws FileStoreException {
 	try {
	    stateFile.seek(0);
	    stateFile.writeInt(0);

	} catch (IOException ie) {
	    throw new FileStoreException(
		"Trouble resetting file count."
		+ ie.getMessage());
	}
    }

    /**
     * Loops on full() because wakeups come from notifyAll in remove; an interrupt is ignored and
     * the wait resumes.
     */
    public synchronized void waitUntilNotFull() {
	while(full()) {
	    try {
		wait();
	    } catch (InterruptedException e) {}
	}
    }
}
