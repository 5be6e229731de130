package com.ibm.tspaces.tsrunner;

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

/**
 * Holds a ".cfg" file as sections of attribute/value pairs. Section names and most attribute names
 * are stored lowercased, so lookups are case-insensitive; values keep their case.
 */
public class Configuration {
    
    protected static final String COMMENT_CHAR       = "#";
    protected static final String SECTION_START_CHAR = "[";
    protected static final String SECTION_END_CHAR   = "]";
    protected static final String ASSIGN_CHAR = "=";
    
    // include files are parsed but not written back out
    protected static final String INCLUDE_CHAR = "%";
    protected static final String INCLUDE_PREFIX = "%include ";
    
    /**
     * Maps each lowercased section name to a Hashtable of attribute name to value. Values are
     * never null; an attribute given without "=" maps to "".
     */
    protected Hashtable sections = null; // of section name mapped to a section
    protected String configFileName = null;
    protected File configFile = null;
    
    /**
     * The section that attribute lines are added to while parsing. It stays set across %include,
     * so an included file continues in the includer's current section, and the includer continues
     * in whatever section the included file last opened.
     */
    protected Hashtable currentSection = null;
    
    public Configuration(String configFileName)
        throws ConfigException {
        this.configFileName = configFileName;
        sections = new Hashtable();
        readFile(configFileName, sections);
    }

    public Configuration(DataInputStream in)
        throws ConfigException {
        configFileName = null;
        sections = new Hashtable();
        // A configuration read this way has no file name, so the name in error messages is left
        // out.
        readReader(new BufferedReader(new InputStreamReader(in)), null, sections);
    }

    /** Create an empty configuration
     */
    public Configuration() {
        sections = new Hashtable();
    }
    
    /** Read config from a file (new or included)
     */
    private void readFile(String configFileName, Hashtable sections)
        throws ConfigException {
        try {
            File configFile = new File(configFileName);
            BufferedReader brin = 
            new BufferedReader(new FileReader(configFile));
            // Included files go through here too and merge into the same sections table. Later
            // values for the same section/attribute replace earlier ones.
            readReader(brin, configFileName, sections);
        } catch (IOException ie) {
            throw new ConfigException(
            "Trouble reading configuration from file \"" +
            configFileName + "\"");
        }
    }
    
    private void readReader(BufferedReader brin, String fileName, Hashtable sections)
        throws ConfigException {
        
        int lineCount = 0;
        
        try {
            String line = null;
            do {
                line = brin.readLine();
                if (line != null) {
                    // Line numbers start at 0, so the first line of the file is reported as line
                    // 0.
                    parseLine(line, lineCount++);
                }
            } while (line != null);
        } catch (IOException ie) {
            if (fileName == null) {
                throw new ConfigException(
                "Trouble reading configuration at line " + lineCount);
            } else {
                throw new ConfigException(
                    "Trouble reading configuration from file \"" +
                    fileName + "\" at line " + lineCount);
            }
        }
    }
    
    /** Return the value specified for a given attribute in a given section
     *
     *
     *
     */
    public synchronized String getValue(String section, String attribute)
        throws ConfigException {
        
        // Both names are lowercased before lookup to match how parseLine stores sections and "name
        // = value" keys.
        section = section.toLowerCase();
        if (sections.containsKey(section)) {
            Hashtable secTable = (Hashtable)sections.get(section);
            attribute = attribute.toLowerCase();
            if (secTable.containsKey(attribute)) {
                return (String)secTable.get(attribute);
            } else {
                throw new ConfigException("Attribute \"" + attribute + "\"" +
                                          " not found in section \"" + section + "\"" +
                                          " of the configuration");
            }
        } else {
            throw new ConfigException("Section \"" + section + "\" not found in the configuration");
        }
    }
    
    /** Return the string value specified for a given attribute in a given section.
     *
     * If the attribute does not exist an exception wil be thrown
     * with information about the missing section/attribute
     * @param section the section containing the attribute
     * @param attribute the attribute for which a value should be returned
     * @throws ConfigException raised if section/attribut is not found
     * @return the value for the section/attribute
     *
     */
    public synchronized String getStringValue(String section, String attribute)
        throws ConfigException {
        
        return getValue(section, attribute);
    }
    
    /** return a string value for a given section/attribute or the given default value if it doesn't exist
     *
     *
     *
     */
    public synchronized String getStringValue(String section, String attribute, String defaultValue) {
        
        String value = null;
        try {
            value = getValue(section, attribute);
        } catch (ConfigException ce) {
            // return the default value
            return defaultValue;
        }
        return value;
    }
    
    /** return a boolean value for a given section/attribute or false if it doesn't exist
     *
     *
     *
     */
    public synchronized boolean getBooleanValue(String section, String attribute) {
        
        boolean retValue = false;
        String flag = null;
        
        try {
            flag = getValue(section, attribute);
            if (flag != null) {
                // Only "true" in any case gives true. Any other text, including "yes" or "1",
                // gives false.
                retValue = Boolean.valueOf(flag).booleanValue();
            }
        } catch (ConfigException ce) {
            retValue = false;
        }
        return retValue;
    }
    
    /** return a boolean value for a given section/attribute or a given default value if it doesn't exist
     *
     *
     *
     */
    
    public synchronized boolean getBooleanValue(String section, String attribute, boolean defaultValue) {
        
        // Missing section or attribute gives defaultValue. A value that is present but not "true"
        // still gives false, not the default.
        boolean retValue = defaultValue;
        String flag = null;
        
        try {
            flag = getValue(section, attribute);
            if (flag != null) {
                retValue = Boolean.valueOf(flag).booleanValue();
            }
        } catch (ConfigException ce) {
            retValue = defaultValue;
        }
        return retValue;
        
    }
    
    /** return an int value for a given section/attribute or throw an exception
     *  if the value is not an integer, or if it doesn't exist.
     * The exception will contain an appropriate message to show the value encountered.
     * @param section the section from which an integer value should be returned
     * @param attribute the attribute from which an integer value should be returned
     * @throws ConfigException
     * @return the integer value of the section/attribute
     *
     */
    public synchronized int getIntValue(String section, String attribute)
        throws ConfigException {
        
        int retValue = 0;
        String value = null;
        
        try {
            // A missing section or attribute propagates as ConfigException. Only a parse failure
            // is rewrapped with the offending value.
            value = getValue(section, attribute);
            if (value != null) {
                retValue = Integer.parseInt(value);
            }
        } catch (NumberFormatException nfe) {
            throw new ConfigException("The value \"" + value + "\" specified for " +
                                      "attribute \"" + attribute + "\" in section \"" +
                                      section + "\" of the configuration is not a proper " +
                                      "integer.");
        }
        
        return retValue;
    }
    
    /**
     * A missing section or attribute gives defaultValue. A value that is present but not an
     * integer still throws.
     */
    public synchronized int getIntValue(String section, String attribute, int defaultValue)
        throws ConfigException {
        
        int retValue = defaultValue;
        String value = null;
        
        try {
            value = getValue(section, attribute);
            if (value != null) {
                retValue = Integer.parseInt(value);
            }
        } catch (NumberFormatException nfe) {
            throw new ConfigException("The value \"" + value + "\" specified for " +
                                      "attribute \"" + attribute + "\" in section \"" +
                                      section + "\" of the configuration is not a proper " +
                                      "integer.");
        } catch (ConfigException ce) {
            retValue = defaultValue;
        }
        
        return retValue;
    }
    
    
    /** Set the value for an attribute of an existing section.
     *
     *
     *
     */
    public synchronized void setValue(String section, String attribute, String value)
        throws ConfigException {
        
        // Only existing sections can be set. The attribute name is lowercased so getValue can find
        // it again.
        section = section.toLowerCase();
        if (sections.containsKey(section)) {
            Hashtable secTable = (Hashtable)sections.get(section);
            secTable.put(attribute.toLowerCase(), value);
        } else {
            throw new ConfigException("Section \"" + section + "\" not found");
        }
    }
    
    /** Returns the set (Enumeration) of attribute names for a given section.
     *
     *
     *
     */
    public synchronized Enumeration getAttributes(String sectionName) {
        // getSection creates the section if absent, so asking for an unknown section adds an empty
        // one and returns no attributes.
        Hashtable section = getSection(sectionName.toLowerCase());
        return section.keys();
    }
    
    /** Returns the set of sections (Enumeration) in the configuration.
     *
     *
     *
     */
    public synchronized Enumeration getSections() {
        return sections.keys();
    }
    
    /** Saves the configuration data to its original file
     *
     *
     *
     */
    public synchronized void save()
        throws ConfigException {
        
        // Writes to the file this configuration was read from. %include lines and comments are not
        // written back, and included data is merged into this file.
        save(configFileName);
    }
    
    /** Saves data to a new file with the given name.
     *
     *
     *
     */
    public synchronized void save(String fileName)
        throws ConfigException {
        
        try {
            
            File configFile = new File(fileName);
            // An existing file is overwritten.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(configFile)));
            
            printOn(out);
            
        } catch (IOException ie) {
            throw new ConfigException("Trouble saving configuration to file \"" + fileName + "\"");
        }
    }
    
    /** Saves data to a new file named configFileName.update.
     *
     *
     *
     */
    public synchronized void saveUpdate()
        throws ConfigException {
        // Writes beside the original, e.g. "tspaces.cfg" becomes "tspaces.cfg.update".
        save(configFileName+".update");
    }
    
    /** Parses a line of the configuration.
     * It manipulates 'currentSection', which holds the section
     * that following attributes are added to.
     * line is not null terminated nor ends with '\n'
     */
    private void parseLine(String line, int lineNum)
        throws ConfigException {
        
        // Whitespace is trimmed first, so indented comments, sections and includes are recognised.
        line = line.trim();
        // comments and empty lines are ignored
        if (line.length() == 0 || line.startsWith(COMMENT_CHAR)) {
            // do nothing
        } else if (line.startsWith(INCLUDE_CHAR)) { // process an %include line
            // Only "%include " with a trailing space counts. The file name is the first
            // whitespace-separated token after it, so names containing spaces cannot be included.
            if (line.startsWith(INCLUDE_PREFIX)) {
                StringTokenizer st = new StringTokenizer(line);
                // skip the %include part
                st.nextToken();
                String fileName = null;
                if (st.hasMoreTokens()) {
                    fileName = st.nextToken();
                }
                // Add the data from the included file to the sections hashtable
                readFile(fileName, sections);
            } else {
                // other % directives are ignored
            }
        } else if (line.startsWith(SECTION_START_CHAR)) { // read a section
            // all attributes following this are in this section
            // look for "]"
            int index = line.indexOf(SECTION_END_CHAR);
            if (index > -1) { // found
                // line.charAt(index) should be "]"
                String sectionName = line.substring(1, index).toLowerCase();
                currentSection = getSection(sectionName);
            } else { // missing "]"; throw something
                throw new ConfigException("Missing ']' at line " + lineNum);
            }
        } else { // line should contain attribute
            if (currentSection != null) { // found current section--good
                String attribute = "";
                String value = "";
                // find  "="
                int index = line.indexOf(ASSIGN_CHAR);
                if (index > -1) { // found
                    // lookup in hashtable inside current group
                    // backslash before '=' leaves data in key (attribute)
                    int preIndex = index - 1;
                    // With "\=" the "=" becomes part of the key and the value stays empty. "a\=b"
                    // is stored as key "a=b" with value "", and the key is not lowercased.
                    if (preIndex >= 0 && line.charAt(preIndex) == '\\') {
                        attribute = line.substring(0, preIndex) + line.substring(index);
                    } else {
                        // Only the first "=" splits. "url = a=b" gives key "url" and value "a=b".
                        attribute = line.substring(0, index).toLowerCase();
                        // do NOT lowercase the value here
                        value = line.substring(index + 1, line.length());
                    }
                } else {
                    // attribute without a value
                    attribute = line;
                }
                // Key and value are trimmed, so "Port\t=\t8200" and "port=8200" give the same
                // entry.
                currentSection.put( attribute.trim(), value.trim() );
            } else { // no section; throw something
                throw new ConfigException("No section specified at line " + lineNum);
            }
        }
    }
    
    /** Return the Hashtable for a named section.
     * If it doesn't exist it will be added.
     */
    public Hashtable getSection(String sectionName) {
        
        // Names are used as given. Callers pass lowercased names to stay consistent with parsed
        // sections.
        if (sections.containsKey(sectionName)) {
            return (Hashtable) sections.get(sectionName);
        } else { // need to add new section
            Hashtable newSection = new Hashtable();
            sections.put(sectionName, newSection);
            return newSection;
        }
    }
    
    /** Prints the configuration data in the ".cfg" format.
     *
     *
     */
    public synchronized void printOn(PrintWriter out) {
        String sectionName, attribute, value;
        
        out.println(COMMENT_CHAR + " " + configFileName);
        
        Enumeration s = sections.keys();
        while (s.hasMoreElements()) { // print out each section
            sectionName = (String) s.nextElement();
            out.println(SECTION_START_CHAR + sectionName + SECTION_END_CHAR);
            
            // Reuses currentSection as the loop variable, so after printing it refers to the last
            // section printed.
            currentSection = (Hashtable) sections.get(sectionName);
            Enumeration a = currentSection.keys();
            while (a.hasMoreElements()) { // print out each attr/val pair for this section
                attribute = (String) a.nextElement();
                value = (String) currentSection.get(attribute);
                
                // Empty values are written as a bare name, which parses back to the same empty
                // value.
                if (value.equals("")) {
                    out.println(attribute); // may need to escape some characters (#, =)
                } else {
                    out.println(attribute + "\t" + ASSIGN_CHAR + "\t" + value);
                }
            }
        }
        out.flush();
    }
    
    /** Returns a representation of the config as a String (in .cfg format).
     * returns the config file data in a string
     *
     *
     *
     */
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        String sectionName, attribute, value;
        
        Enumeration s = sections.keys();
        while (s.hasMoreElements()) { // print out each section
            sectionName = (String) s.nextElement();
            sb.append(SECTION_START_CHAR + sectionName + SECTION_END_CHAR + "\n");
            
            currentSection = (Hashtable) sections.get(sectionName);
            Enumeration a = currentSection.keys();
            while (a.hasMoreElements()) { // print out each attr/val pair for this section
                attribute = (String) a.nextElement();
                value = (String) currentSection.get(attribute);
                
                if (value.equals("")) {
                    sb.append(attribute + "\n"); // may need to escape some characters (#, =)
                } else {
                    sb.append(attribute + "\t" + ASSIGN_CHAR + "\t" + value + "\n");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Emits one HTML table row per attribute. The section cell spans as many rows as the section
     * has attributes, and every cell links to baseURL.
     */
    public String toHTMLTable(String baseURL, String caption) {
        StringBuffer sb = new StringBuffer();
        String sectionName, attribute, value;
        
        sb.append("<table border>\n");
        sb.append("<caption> <STRONG>" + caption + " </STRONG> </caption>\n");
        sb.append("<th> Section </th>\n");
        sb.append("<th> Attribute </th>\n");
        sb.append("<th> Value </th><tr>\n");
        
        Enumeration s = sections.keys();
        while (s.hasMoreElements()) { // print out each section
            sectionName = (String) s.nextElement();
            // print the section and set rowspan
            Hashtable section = (Hashtable) sections.get(sectionName);
            int numAttributes = section.size();
            sb.append("<td rowspan="+numAttributes+">" +
            "<a href=\""+baseURL+"\">" + sectionName + "<a>" + "</td>\n");
            
            if (numAttributes == 0) {
                sb.append("<tr>\n");
            } else {
                currentSection = (Hashtable) sections.get(sectionName);
                Enumeration a = currentSection.keys();
                while (a.hasMoreElements()) { // print out each attr/val pair for this section
                    attribute = (String) a.nextElement();
                    value = (String) currentSection.get(attribute);
                    
                    if (value.equals("")) {
                        sb.append("<td columnspan=2><a href=\""+baseURL+"\">" + attribute + "<a>" +
                        "</td><tr>\n");
                    } else {
                        sb.append("<td><a href=\""+baseURL+"\">" + attribute + "<a>" +
                        "</td><td>" + "<a href=\""+baseURL+"\">" + value + "<a>" +
                        "</td><tr>\n");
                    }
                }
            }
        }
        sb.append("</table>\n");
        return sb.toString();
    }
    
    public static void main(String[]args) {
        try {
            Configuration config = new Configuration(
            "/GCS/Development/java/COM/ibm/almaden/gcs/util/configtest.cfg");
            config.printOn(new PrintWriter(System.out));
        } catch (Exception e) {
            System.out.println("Caught exception " + e.getMessage());
            e.printStackTrace(System.out);
        }
        System.out.println("\nAll done.");
    }
}
