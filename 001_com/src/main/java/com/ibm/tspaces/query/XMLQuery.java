package com.ibm.tspaces.query;

/**
 * A query on the XML documents of a space, in the path language the server
 * evaluates, e.g. "/TEST//LASTNAME".
 */
public class XMLQuery implements Query {

  static final long serialVersionUID = -2580937129087314440L;

  /**
   * Kept as given. It is not parsed or checked here.
   */
  private String _query;

  public XMLQuery(String query) {
    _query = query;
  }

  public String getQuery() {
    return _query;
  }

  public String toString() {
    return "XMLQuery(" + _query + ")";
  }
}
