/*
 * Holds an INI-style configuration as a two-level table: section names map to tables of attribute
 * names and string values, with section names and most attribute names lowercased when parsed.
 * Parsing runs from the constructors through readFile or readReader into parseLine, which tracks
 * the section being filled in a shared field, so lines take effect in order and a %include pulls
 * another file into the same tables mid-stream. Getters lowercase their arguments and either throw
 * ConfigException or fall back to a default when a section or attribute is missing. printOn, save
 * and toString write the tables back in a form parseLine reads again.
 */
package com.ibm.tspaces.server.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Configuration   {

    /**
     * Markers recognized by parseLine: '#' starts a comment, '[name]' opens a section, '=' splits
     * attribute from value, and '%' starts a directive, of which only '%include ' followed by a
     * file name is acted on.
     */
    protected static final String COMMENT_CHAR       = "#";
    protected static final String SECTION_START_CHAR = "[";
    protected static final String SECTION_END_CHAR   = "]";
    protected static final String ASSIGN_CHAR        = "=";
    protected static final String INCLUDE_CHAR       = "%";
    protected static final String INCLUDE_PREFIX     = "%include ";

    /**
     * Maps each section name to a Hashtable of attribute name to String value; an attribute given
     * without '=' is stored with the empty string as its value.
     */
    protected Hashtable sections = null;
    /**
     * Used by save(), by saveUpdate() and as the header of printOn; it stays null when the
     * configuration is built from a stream.
     */
    protected String configFileName = null;
    protected File configFile = null;

    /**
     * parseLine adds attributes to this section; each '[name]' line sets it, and printOn,
     * toHTMLTable and toString also reassign it as they walk the tables.
     */
    protected Hashtable currentSection = null;

    public Configuration() {
	sections = new Hashtable();
    }

    /**
     * Parses the named file at once, so any read or syntax problem surfaces as ConfigException
     * before the object can be used.
     */
    public Configuration(String configFileName) throws ConfigException {
	this.configFileName = configFileName;
	sections = new Hashtable();
	readFile(configFileName,sections);
    }

    /**
     * configFileName stays null, so read errors from this source carry no file name.
     */
    public Configuration(DataInputStream in) throws ConfigException {
	configFileName = null;
	sections = new Hashtable();
	readReader(new BufferedReader(new InputStreamReader(in)),null,sections);
    }

    public synchronized 
	Enumeration getAttributes(String sectionName) {

	// Goes through getSection, so an unknown section is created empty and registered, and the
	// result is an empty enumeration rather than an error.
	Hashtable section = getSection(sectionName.toLowerCase());

	return section.keys();
    }

    public 
	synchronized 
	boolean getBooleanValue(String section,
				String attribute) {

	boolean retValue = false;
	try {
	    String flag = getValue(section,attribute);

	    // Boolean.valueOf ignores case and treats every string except 'true' as false, so 'TRUE'
	    // gives true and 'yes' gives false; a missing entry also gives false.
	    if (flag != null)
		retValue = Boolean.valueOf(flag).booleanValue();
	}
	catch(ConfigException e) {
	    retValue = false;
	}

	return retValue;
    }

    /**
     * A missing section or attribute yields defaultValue, but a present value is still parsed
     * strictly, so 'yes' gives false even when defaultValue is true.
     */
    public 
	synchronized 
	boolean getBooleanValue(String section,
				String attribute,
				boolean defaultValue) {

	boolean retValue = defaultValue;
	try {
	    String flag = getValue(section,attribute);

	    if (flag != null)
		retValue = Boolean.valueOf(flag).booleanValue();
	}
	catch(ConfigException e) {
	    retValue = defaultValue;
	}

	return retValue;
    }

    /**
     * A missing section or attribute propagates from getValue as ConfigException, while a value
     * such as '12a' is wrapped in a ConfigException that names the value, attribute and section.
     */
    public
	synchronized
	int getIntValue(String section,
			String attribute) throws ConfigException {

	int retValue = 0;
	String value = null;
	try {
	    value = getValue(section,attribute);

	    if (value != null)
		retValue = Integer.parseInt(value);

	} catch (NumberFormatException e) {
	    throw new ConfigException("The value \"" 
				      + value
				      + "\"" 
				      + " specified for attribute \"" 
				      + attribute
				      + "\""
				      + " in section \""
				      + section
				      + "\" of the configuration" 
				      + " is not a proper integer."
				      );
	}

	return retValue;
    }

    /**
     * Only missing entries fall back to defaultValue; a present but non-numeric value still
     * throws, so a typo is not replaced by the default.
     */
    public 
	synchronized 
	int getIntValue(String section,
			String attribute,
			int defaultValue) throws ConfigException {

	int retValue = defaultValue;
	String value = null;
	try {
	    value = getValue(section,attribute);

	    if (value != null)
		retValue = Integer.parseInt(value);

	}  
	catch (NumberFormatException e) {
	    throw new ConfigException("The value \"" 
				      + value
				      + "\"" 
				      + " specified for attribute \"" 
				      + attribute
				      + "\""
				      + " in section \""
				      + section
				      + "\" of the configuration" 
				      + " is not a proper integer."
				      );
	}
	catch(ConfigException e) {
	    retValue = defaultValue;
	}

	return retValue;
    }

    /**
     * Uses the name exactly as given; parseLine and getAttributes lowercase it before calling. A
     * missing name is created and stored on demand, which is how a '[name]' line opens a new
     * section and a repeated header reopens an existing one.
     */
    public	
	Hashtable getSection(String sectionName) {

	if (sections.containsKey(sectionName)) {
	    return (Hashtable)sections.get(sectionName);
	}

	Hashtable newSection = new Hashtable();
	sections.put(sectionName,newSection);

	return newSection;
    }

    public 
	synchronized 
	Enumeration getSections() {


	return sections.keys();
    }

    public 
	synchronized 
	String getStringValue(String section ,
			      String attribute) throws ConfigException {

	return getValue(section,attribute);
    }

    /**
     * Only the ConfigException for a missing section or attribute is turned into defaultValue.
     */
    public 
	synchronized 
	String getStringValue(String section,
			      String attribute,
			      String defaultValue) {

	try {
	    return getValue(section,attribute);
	}
	catch(ConfigException e) {
	    return defaultValue;
	}
    }

    /**
     * Lowercases both names before the lookup, so 'Server'/'Port' finds an entry parsed from
     * '[SERVER]' and 'PORT = 80'. A missing section and a missing attribute throw with different
     * messages.
     */
    public synchronized 
	String getValue(String section,
			String attribute) 
	throws ConfigException { 

	section = section.toLowerCase();

	if (sections.containsKey(section)) {
	    Hashtable secTable 
		= (Hashtable)sections.get(section);

	    attribute = attribute.toLowerCase();

	    if (secTable.containsKey(attribute)) {

		return (String)secTable.get(attribute);
	    }

	    throw new ConfigException(
	  	"Attribute \"" 
		+ attribute
		+ "\" not found in section \""
		+ section
		+ "\" of the configuration");	
	}

	throw new ConfigException(
	 	"Section \"" 
		+ section
		+ "\" not found in the configuration" );	
    }

    /**
     * Writes a '#' header with the file name, then each section as '[name]' followed by
     * 'name\t=\tvalue' lines, or the bare name when the value is empty. The order follows
     * Hashtable enumeration rather than the source file, and the writer is flushed, not closed.
     */
    public synchronized
	void printOn(PrintWriter out) {

	out.println("# " + configFileName);

	Enumeration s = sections.keys();
	while(s.hasMoreElements()) {
	    String sectionName = (String)s.nextElement();
	    out.println(SECTION_START_CHAR
			+ sectionName
			+ SECTION_END_CHAR);

	    currentSection = (Hashtable)sections.get(sectionName);
	    Enumeration a = currentSection.keys();
	    while(a.hasMoreElements()) {
		String name = (String)a.nextElement();
		String value = (String)currentSection.get(name);
		// Empty values come from attribute lines without '=', so writing the bare name brings them
		// back the same way when the output is read.
		if (value.equals("")) {
		    out.println(name);
		} else {
		    out.println(name 
				+ "\t" 
				+ ASSIGN_CHAR 
				+ "\t" 
				+ value);
		}
	    }
	}

	out.flush();
    }

    public synchronized
	void save() throws ConfigException {
	save(configFileName);
    }

    /**
     * A new FileWriter truncates any existing file at fileName; an IOException while opening it
     * becomes ConfigException.
     */
    public synchronized
	void save(String fileName) throws ConfigException {

	try {
	    File configFile = new File(fileName);
	    PrintWriter out 
		= new PrintWriter(new BufferedWriter(new FileWriter(configFile)));

	    printOn(out);
	} catch (IOException e) {
	    throw new ConfigException(
		"Trouble saving configuration to"
		+ " file \"" 
		+ fileName
		+ "\"");

	} 
    }

    /**
     * Writes a copy beside the source file, so 'server.cfg' becomes 'server.cfg.update' and the
     * original is left as it was.
     */
    public synchronized
	void saveUpdate() throws ConfigException {

	save(configFileName + ".update");
    }

    /**
     * Updates only sections that already exist; the attribute name is lowercased so getValue finds
     * it, and any existing value is replaced.
     */
    public synchronized 
	void setValue(String section, 
		      String attribute, 
		      String value) 
	throws ConfigException {

	section = section.toLowerCase();

	if (sections.containsKey(section)) {
	    Hashtable secTable 
		= (Hashtable)sections.get(section);

	    secTable.put(attribute.toLowerCase(),value);
	} else {
	    throw new ConfigException(
	  	"Section \"" 
		+ section
		+ "\" not found");	
	}
    }

    /**
     * Builds an HTML table with one row per attribute, where each section cell spans as many rows
     * as the section has attributes. Every name and value is wrapped in a link to baseURL and
     * inserted as is.
     */
    public 
	String toHTMLTable(String baseURL, String caption) {

	StringBuffer sb = new StringBuffer();
	sb.append("<table border>\n");
	sb.append("<caption> <STRONG>" + caption + " </STRONG> </caption>\n");
	sb.append("<th> Section </th>\n");
	sb.append("<th> Attribute </th>\n");
	sb.append("<th> Value </th>" + "<tr>\n");

	Enumeration s = sections.keys();
	while(s.hasMoreElements()) {
	    String sectionName = (String)s.nextElement();

	    Hashtable section 
		= (Hashtable)sections.get(sectionName);

	    int numAttributes = section.size();

	    sb.append("<td rowspan=" 
		+ numAttributes 
		+ ">"
		+ "<a href=\"" 
		+ baseURL 
		+ "\">" 
		+ sectionName 
		+ "<a>" 
		+ "</td>\n");

	    // An empty section has no attribute cells, so its row is closed right after the section
	    // cell.
	    if (numAttributes == 0) {
		sb.append("<tr>\n");
		continue;
	    }

	    currentSection = (Hashtable)sections.get(sectionName);
	    Enumeration a = currentSection.keys();

	    while(a.hasMoreElements()) {
		String name = (String)a.nextElement();
		String value = (String)currentSection.get(name);

		if (value.equals("")) {
		    sb.append("<td columnspan=2>"
			+ "<a href=\""
			+ baseURL
			+ "\">"
			+ name
			+ "<a>"
			+ "</td><tr>\n");
		} else {
		    sb.append("<td>"
			+ "<a href=\""
			+ baseURL
			+ "\">"
			+ name
			+ "<a>"
			+ "</td><td>"
			+ "<a href=\""
			+ baseURL
			+ "\">"
			+ value
			+ "<a>"
			+ "</td><tr>\n"
			);
		}
	    }
	}

	sb.append("</table>\n");

	return sb.toString();
    }

    public synchronized 
	String toString() {
	StringBuffer sb = new StringBuffer();

	Enumeration s = sections.keys();
	while(s.hasMoreElements()) {
	    String sectionName = (String)s.nextElement();
	    sb.append(SECTION_START_CHAR 
		+ sectionName 
		+ SECTION_END_CHAR
		+ "\n");

	    currentSection = (Hashtable)sections.get(sectionName);
	    Enumeration a = currentSection.keys();
	    while(a.hasMoreElements()) {
		String name = (String)a.nextElement();
		String value = (String)currentSection.get(name);
		if (value.equals("")) {
		    sb.append(name
			+ "\n");
		} else {
		    sb.append(name 
			+ "\t" 
			+ ASSIGN_CHAR 
			+ "\t" 
			+ value 
			+ "\n");
		}
	    }
	}
	return sb.toString();
    }

    public static
	void main(String args[]) {

	try {
	    Configuration config = new Configuration("/GCS/Development/java/COM/ibm/almaden/gcs/util/configtest.cfg");
	    config.printOn(new PrintWriter(System.out));
	} catch (Exception e) {
	    System.out.println("Caught exception " + e.getMessage());
	    e.printStackTrace(System.out);
	}

	System.out.println("\nAll done.");
    }

    /**
     * Applies one line: blank and '#' lines are skipped, '%include name' reads that file into the
     * same sections, '[name]' switches currentSection, and anything else is an attribute of the
     * current section. lineNum appears only in error messages.
     */
    private 
	void parseLine(String line,int lineNum) 
	throws ConfigException {

	line = line.trim();

	if ( line.length() == 0 ||
	     line.startsWith(COMMENT_CHAR) ) {
	    // Empty line or comment -- nothing to do 
	    return;
	}

	if (line.startsWith(INCLUDE_CHAR)) {
	    // Lines that start with '%' but not '%include ' are ignored. The included file shares
	    // currentSection, so lines after the directive go on in whichever section the included
	    // file ended in.
	    if (line.startsWith(INCLUDE_PREFIX)) {

		StringTokenizer st = new StringTokenizer(line);
		st.nextToken();
		String fileName = null;
		if (st.hasMoreTokens()) {
		    fileName = st.nextToken();
		} 

		readFile(fileName,sections);
	    } 
	}
	else if (line.startsWith(SECTION_START_CHAR)) {
	    // Text after ']' is ignored; for example '[Server] x' opens section 'server'.
	    int index = line.indexOf(SECTION_END_CHAR);
	    if (index <= -1) {
		throw new ConfigException(
		    "Missing '"
		    + SECTION_END_CHAR
		    + "'"
		    + " at line "
		    + lineNum);
	    }

	    String sectionName 
		= line.substring(1,index).toLowerCase();

	    currentSection = getSection(sectionName);
	}
	else {
	    // Attribute lines before any section header are rejected.
	    if (currentSection == null) {
		throw new ConfigException(
		    "No section specified at line "
		    + lineNum);
	    }

	    String attribute = "";
	    String value = "";

	    int index = line.indexOf(ASSIGN_CHAR);
	    if (index > -1) {
		int preIndex = index-1;

		// Only the first '=' is examined. When a backslash precedes it, the backslash is dropped,
		// the whole line becomes the attribute name in its original case, and the value stays
		// empty: 'a\=b' stores attribute 'a=b' with value ''.
		if ( preIndex >= 0 
		     && line.charAt(preIndex) == '\\' ) {

		    /*
		     Special Case!!! Support the use an escaped
		     assignment character in the config file!!!
		     */

		    attribute = line.substring(0,preIndex)
			+ line.substring(index);
		} else {
		    // Otherwise the name is lowercased and everything after the first '=' is the value, so
		    // 'Key = x=y' stores 'key' -> 'x=y' after trimming.
		    attribute = line.substring(0,index).toLowerCase();
		    value     = line.substring(index+1,line.length());
		}
	    }
	    else {
		// A line without '=' is a flag: its name keeps its case and its value is empty.
		attribute = line;
	    }
	    currentSection.put(attribute.trim(),value.trim());
	}
    }

    /**
     * Opens the file and passes it to readReader; an IOException here, such as a missing file,
     * becomes ConfigException naming the file.
     */
    private 
	void readFile(String configFileName, 
		      Hashtable sections) 
    throws ConfigException {

	try {

	    File configFile = new File(configFileName);
	    BufferedReader brin 
		= new BufferedReader(new FileReader(configFile));
	    readReader(brin,configFileName,sections);

	} catch (IOException e) {

	    throw new ConfigException(
	    "Trouble reading configuration from file \"" 
		+ configFileName
		+ "\"");
	}
    }

    private 
	void readReader(BufferedReader brin, 
			String  fileName, 
			Hashtable sections) 
	throws ConfigException {

	int  lineCount = 0;
	try {
	    String line = null;
	    do {
		line = brin.readLine();
		if (line != null) {
		    parseLine(line,lineCount++);
		}
	    } while (line != null);

	} catch (IOException e) {
	    if (fileName == null) {
		throw new ConfigException(
		    "Trouble reading configuration"
		    + " at line "
		    + lineCount);
	    } else {
		throw new ConfigException(
		    "Trouble reading configuration from file \"" 
		    + fileName
		    + "\" at line "
		    + lineCount);
	    }
	}
    }
}
