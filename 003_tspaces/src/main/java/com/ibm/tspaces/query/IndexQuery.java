package com.ibm.tspaces.query;

/**
 * This represents a query on an index.
 * Queries on multiple values of the index
 * can be requested by searching on a Range object.
 */

public class IndexQuery implements Query {

  /**
   * Fixed serial version; changing it breaks deserialization of IndexQuery objects sent to or from
   * the server.
   */
  static final long serialVersionUID = -5429930457598079582L;

  /** The name of the index. */
  String _indexName;
  
  /** The values in the index to search for. */
  Object _searchValue;

  /**
   * Constructs a search query for the index.
   * @param indexName_ The name of the index.
   * @param searchValue_ Either a single object or an instance of Range for several values.
   */
  public IndexQuery(String indexName_, Object searchValue_) {
    _indexName = indexName_;
    // Held by reference, not copied; a Range here asks for several values, any other object for
    // one exact value.
    _searchValue = searchValue_;
  }
  
  /**
   * Get the name of the index.
   * @return the name of the index.
   */
  public String getIndex() {
    return _indexName;
  }

  /**
   * Get the value of the index to search for.
   * @return the value to search the index for.
   */
  public Object getValue() {
    return _searchValue;
  }

	/**
	 * Get a print string. 
	 */
	public String toString() {
  	return new StringBuffer("IndexQuery: ").append(_indexName).append("=").append(_searchValue).toString();
	}

}
