/*
 * Declares an empty test class with no members.
 */
package com.ibm.tspaces.test;

public class testclient
{
}
