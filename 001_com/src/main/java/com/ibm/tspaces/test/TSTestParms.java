package com.ibm.tspaces.test;

/**
 * The parameters of a test program: the spaces, hosts, ports and
 * configuration that TSTest parses from the command line.
 */
public class TSTestParms extends TSTest {

    /**
     * @param testName_ the name of the test
     * @param usage_ the usage text, or null for the default one
     */
    public TSTestParms(String testName_, String usage_) {
        _testName = testName_;
        if (usage_ == null) {
            setUsageString();
        } else {
            _usageString = usage_;
        }
    }
}
