package com.ibm.tspaces.test;

/**
 * A subclass of Objtst, stored by tstFieldPS under either class.
 */
public class Objtst2 extends Objtst {
}
