package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;

import java.util.Vector;

/**
 * Full-scan query that matches the template against every stored tuple in every partition.
 */
public class TSMatchQuery implements TSQuery
{
    SuperTuple _tuple;
    TSMMDB _db = null;
    String _clientID = null;
    boolean _single = false;
    int _lockMode = 1;
    
    public TSMatchQuery(SuperTuple tuple_)
    {
        _tuple = tuple_;
        _db = null;
    }
    
    public TSMatchQuery(SuperTuple tuple_, boolean single_)
    {
        _tuple = tuple_;
        _single = single_;
        _db = null;
    }
    
    /*
     * 1. Lock the DB for reads
     * 2. Build a collection of candidates
     * 3. Return the collection 
     */
    public Vector apply() throws TSMMDBException, LMAbortedException
    {
        if (_db == null)
            throw new TSMMDBException("Query not configured");
        
        MMTupleID id = new MMTupleID();
        Vector finalSet = new Vector();
        
      // Takes the intention lock on the space before scanning, and a lock on each match; these
      // calls may throw LMAbortedException.
      _db.lockSpace(_clientID, _db.getSpace(), _lockMode + 2);
        for (int i = 0; i < _db._partCount; i++)
        {
            int count = ((Partition)_db._partTable[i]).getCount();
            // Partition offsets run from 0 to 4095; empty slots are skipped and are not counted.
            for (int j = 0; j < 4096; j++)
            {
                id._partitionNumber = i;
                id._offset = j;
                SuperTuple target = ((Partition)_db._partTable[i]).fetchTuple(id);
                if (target == null)
                    continue;
        
                if (!target.isExpired() && _tuple.matches(target)
                    && _db.lockTuple(_clientID, _db.getSpace(), target.getTupleID(), _lockMode))
                {
                    // A fresh ID is needed because the loop keeps mutating id for later fetches.
                    MMTupleID newid = new MMTupleID();
                    newid._partitionNumber = i;
                    newid._offset = j;
                    finalSet.addElement(new ResultTuple(newid, target));
        
                    // if _single == true, don't continue if already found a match
                    if (_single)
                    {
                      return finalSet;
                    }
                }
        
                // Stops reading a partition once as many non-empty slots as its count have been
                // seen, so trailing empty slots are never fetched.
                if (--count == 0)
                    break; /* no more to read in this partition */
            }
        }
        
        return finalSet;
    }
    
    public void config(TSMMDB db_, String clientID_, int lockMode_)
    {
        _db = db_;
        _clientID = clientID_;
        _lockMode = lockMode_;
    }
    
    /**
     * Apply this query to a tuple.  Return true if the tuple satisfies the query.
     */
    public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_)
    {
        // Unlike apply(), expired tuples are not excluded here.
        return _tuple.matches(rt_.getValue());
    }
    
    public int size() throws TSMMDBException
    {
        if (_db == null)
            throw new TSMMDBException("Query not configured");
        
        return _db.getNumberOfTuples();
    }
    
}
