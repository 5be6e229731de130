package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Range;

import java.util.Vector;

/**
 * Query returning every unexpired entry the named index holds for a search value or Range, with no
 * template filtering.
 */
public class TSIndexQuery implements TSQuery
{
    String _indexName;
    Object _searchValue;
    SuperTuple _tuple;
    TTreeRoot _index = null;
    TSMMDB _db = null;
    String _clientID = null;
    boolean _single = false;
    int _lockMode = 1;
    
    // Set once the index has been looked up
    private boolean _configured = false;

    public TSIndexQuery(String indexName_, Object searchValue_)
    {
        _indexName = indexName_;
        _searchValue = searchValue_;
        _index = null;
        _db = null;
    }

    public TSIndexQuery(String indexName_, Object searchValue_, boolean single_)
    {
        this(indexName_, searchValue_);
        _single = single_;
    }

    /**
     * A client ID of "-1" leaves the index unset, so apply() will then throw and satisfiedBy()
     * looks the index up lazily on first use.
     */
    public void config(TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException
    {
      _db = db_;
      _lockMode = lockMode_;

      // Skip the index lookup for client ID "-1"
      if (clientID_ == null || !clientID_.equals("-1")) {
   
        Object indexObj = db_._indexManager.getIndex(_indexName);
        _index = null;
        if (indexObj != null && indexObj instanceof TTreeRoot)
            _index = (TTreeRoot)indexObj;

        if (_index == null)  
          throw new TSMMDBException("Index not found : "+_indexName);

        _clientID = clientID_;
        _configured = true;
      }
    }

    public int size() throws TSMMDBException
    {
        // Avoid dividing by zero when the index holds no values
        if (_index != null && _index._vals == 0)
          return 1;      
    
        if (_index == null || _index._vals == 0)
            throw new TSMMDBException("Query not configured");
    
        // Estimated result size is items per distinct value, e.g. 120 items over 40 values gives
        // 3; the result is never below 1.
        int retval = _index._itemCount / _index._vals;
        if (retval < 1) retval = 1;
        return retval;
    }
    
    /*
     * 1. Lock the DB for reads
     * 2. Build a collection of candidates
     * 3. Return the collection
     */
    public Vector apply() throws TSMMDBException, LMAbortedException
    {
        if (_index == null)
            throw new TSMMDBException("Query not configured");
        
        Vector finalSet = new Vector();
        ScanBlock scanBlock = null;
        try{
        	// An index exception leaves scanBlock null, so an empty Vector is returned after the
        	// lock is taken.
        	scanBlock = _index.openScanBlock(_searchValue);
        } catch (TSMMDBIndexException e){
        	if (Debug.ON) Debug.out(e);
        } catch (TupleSpaceException e){
        	throw new TSMMDBException("Problem opening ScanBlock"+e.getMessage());
        } 
        ResultTuple currentlyScannedTuple = null;
        
        // Takes the intention lock on the space before scanning, and a lock on each match; these
        // calls may throw LMAbortedException.
        _db.lockSpace(_clientID, _db.getSpace(), _lockMode + 2);
        while(scanBlock != null){	
	        currentlyScannedTuple = scanBlock.getNextTuple();
	        if(currentlyScannedTuple == null){
	        	break;
	        }
          
          // Expired tuples stay in the index and are skipped here.
          if (currentlyScannedTuple.getValue().isExpired()) continue;
          if (!_db.lockTuple(_clientID, _db.getSpace(),
                             currentlyScannedTuple.getValue().getTupleID(), _lockMode)) continue;

          if (Debug.ON) Debug.out("TSIndexQuery: Candidate: "+
                                    currentlyScannedTuple.getValue());
	        finalSet.addElement(currentlyScannedTuple);
            if (_single)
                break;
        }
        return finalSet;
    }
        
    /**
     * Apply this query to a tuple.  Return true if the tuple satisfies the query.
     */
    public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_)
    {
       Object targetValue = null;
       try{

      // Looks the index up lazily when config() skipped it, because test() needs the index key spec.
      if (!_configured) {
        Object indexObj = _db._indexManager.getIndex(_indexName);
        _index = null;
        if (indexObj != null && indexObj instanceof TTreeRoot)
          _index = (TTreeRoot)indexObj;
        _configured = true;
      }

      // Special support for structure name index
      if (_indexName.equals("Structure Index")) {
        targetValue = rt_.getValue().structureName();
        return test(targetValue);
      }

      // Special support for time stamp index
      if (_indexName.equals("TimeStamp Index")) {
        targetValue = new Long(rt_.getValue().getTimeStamp());
        return test(targetValue);
      }

       SuperTuple t = rt_.getValue();
       for (int i = 0; i < t.numberOfFields(); i++)
       {
        // Every field with the index's name is tested, so a tuple matches if any one of them
        // passes.
        if (_indexName.equals(t.getField(i).getName())) {
                targetValue = t.getField(i).getValue();

                if (test(targetValue)) {
                  return true;
                }
        }

       }

       return false;
    }
    catch (TupleSpaceException tse){
      if (Debug.ON) Debug.out(tse);
      return false; 
    }
    }

    /**
     * Test if value equals search value, or falls in range.
     */
    private boolean test(Object targetValue)
    {
      boolean retval = false;

      if (!(_searchValue instanceof Range))
      {
        // 0 means equal ('==').
        int compare = _index._keySpec.compare(_searchValue, targetValue);
        retval = (compare == 0);
      }
      else
      {
        Range range = (Range)_searchValue;
        int withinLower;
        if (range.getLower() == null)
          withinLower = -1;
        else
          withinLower = _index._keySpec.compare(range.getLower(),targetValue);
        int withinUpper;
        if (range.getUpper() == null)
          withinUpper = 1;
        else
          withinUpper = _index._keySpec.compare(range.getUpper(),targetValue);

        // -1 means the lower bound is below the value (within the lower bound)
        // 1 means the upper bound is above the value (within the upper bound)
        retval = (withinLower == -1) && (withinUpper == 1);
      }
      return retval;
    }

}
