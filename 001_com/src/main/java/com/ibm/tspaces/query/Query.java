package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * The type of the query objects that may stand in a template's field or be
 * handed to read, take and the other commands instead of a template.
 */
public interface Query extends Serializable {
}
