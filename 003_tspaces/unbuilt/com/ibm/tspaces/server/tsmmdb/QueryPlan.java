/*
 * Turns a query tuple into a tree of TSQuery objects and runs it against a TSMMDB. The constructor
 * picks one plan from the tuple's shape. A plain match query goes through the Structure Index or
 * TimeStamp Index when one exists. A lone Query field is converted directly, an IndexQuery
 * followed by a MatchQuery becomes an index match, and any other all-Query tuple becomes a chain
 * of ANDs. convert maps each client Query type to its TSQuery counterpart, recursing through AND
 * and OR, and apply runs the stored plan.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.OrQuery;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.xtuples.TSXQuery;

import java.util.Enumeration;
import java.util.Vector;

/** A QueryPlan converts a query tuple into a TSQuery that can be
  * applied to a TSMMDB to answer the query.
  **/
public class QueryPlan {
  /** The TSQuery that encodes the whole construct. **/
  TSQuery _query = null;

  /** The clientID (if any) that is executing the operation
    * associated with this query.
    **/
  String _clientID;

  /** Construct a QueryPlan with the given query tuple. **/
  public QueryPlan(TSMMDB db_, String clientID_, SuperTuple queryTuple_, boolean single_) throws TSMMDBException {
    _clientID = clientID_;
    boolean sIndex = false;
    boolean fifoIndex = false;
    String structure = "";
    Range range = null;
    boolean isMQ = false;
    try {
        if(db_._indexManager.getIndex("Structure Index")!= null){
            sIndex = true;
            structure = queryTuple_.structureName();
        }
        if(db_._indexManager.getIndex("TimeStamp Index")!= null){
            fifoIndex = true;
            // Both bounds are null, so the scan over the TimeStamp index has no upper limit and
            // the match query filters the tuples it yields.
            range = new Range(null,null);
        }

        // isMQ becomes true as soon as one field is not a Query; for example ("a", someQuery)
        // takes the match path, and so does a tuple with no fields.
        if(queryTuple_.numberOfFields() != 0){
            // Check if this is a normal matchquery or just query
            for(int i = 0; i<queryTuple_.numberOfFields();i++){
                 if(!(queryTuple_.getField(i).getValue() instanceof Query)){
                     isMQ = true;
                     break;
                 }
            }
        }
        else
          isMQ = true;

        if(isMQ)
        {
          // When both indexes exist, the Structure Index wins and the tuple's structure name is
          // the lookup key.
          if(sIndex)
            _query = new TSIndexMatchQuery("Structure Index",
                structure,queryTuple_,single_);
          else if(fifoIndex)
            _query = new TSIndexMatchQuery("TimeStamp Index",
                range,queryTuple_,single_);
          else
            _query = new TSMatchQuery(queryTuple_,single_);
          return;
        }

        // Check if the SuperTuple is just a single query
        if((queryTuple_.numberOfFields() == 1)&&
            queryTuple_.getField(0).getValue() instanceof Query){
           _query = convert((Query)queryTuple_.getField(0).getValue());
           return;
        }

        //Check if this a an IndexMatch query
        if(queryTuple_.numberOfFields() == 2     &&
            queryTuple_.getField(0).getValue() instanceof IndexQuery  &&
            queryTuple_.getField(1).getValue() instanceof MatchQuery)
        {
            IndexQuery iq = (IndexQuery)queryTuple_.getField(0).getValue();
            MatchQuery mq = (MatchQuery)queryTuple_.getField(1).getValue();
            _query =
                new TSIndexMatchQuery(
                        iq.getIndex(),
                        iq.getValue(),
                        mq.getTuple(),single_);

            return;
        }

        // Only all-Query tuples of at least two fields reach here. Three fields q0, q1, q2 become
        // And(And(q0, q1), q2); single_ is not passed on, so every matching tuple is collected.
        TSQuery q1 = convert((Query)
                             (queryTuple_.getField(0).getValue()));
        TSQuery q2 = convert((Query)
                             queryTuple_.getField(1).getValue());
        TSAndQuery tempAndQuery = new TSAndQuery(q1,q2);
        for(int i = 2; i < queryTuple_.numberOfFields();i++){
            q2 = convert((Query)queryTuple_.getField(i).getValue());
            tempAndQuery = new TSAndQuery(tempAndQuery,q2);
        }
        _query = tempAndQuery;
        return;

    }
    catch (TupleSpaceException tse){
        // TupleSpaceException from the index lookup or field access is rethrown as TSMMDBException
        // with the original message appended.
        Debug.out(0,tse);
        throw new TSMMDBException("Trouble constructing queryPlan"
                    + tse.getMessage());
    }
  }

  public Vector apply(TSMMDB db_) throws TSMMDBException,LMAbortedException{
      if(Debug.ON)
        Debug.out("QueryPlan.apply: " + _query);
     _query.config(db_,_clientID);
     // An empty result is returned as null, so callers test only for null to detect no match; a
     // null result passes through unchanged.
     Vector result = _query.apply();
     if(result != null && result.isEmpty())
       return null;
     return result;
  }

  /**
   * Each operand of AND and OR is converted recursively and built without the single flag; any
   * Query of another type is logged and rejected with TSMMDBException.
   */
  public TSQuery convert(Query clientQ) throws TSMMDBException{
    if(clientQ instanceof AndQuery){
      AndQuery and = (AndQuery)clientQ;
      TSQuery lhs = convert(and.getLhs());
      TSQuery rhs = convert(and.getRhs());
      return new TSAndQuery(lhs,rhs);
    }
    if(clientQ instanceof MatchQuery){
      MatchQuery mq = (MatchQuery)clientQ;
      return new TSMatchQuery(mq.getTuple());
    }
    if(clientQ instanceof IndexQuery){
      IndexQuery iq = (IndexQuery)clientQ;
      return new TSIndexQuery(iq.getIndex(),iq.getValue());
    }
    if(clientQ instanceof OrQuery){
      OrQuery or = (OrQuery)clientQ;
      TSQuery lhs = convert(or.getLhs());
      TSQuery rhs = convert(or.getRhs());
      return new TSOrQuery(lhs,rhs);
    }
    if(clientQ instanceof XMLQuery){
      XMLQuery xq = (XMLQuery)clientQ;
      return new TSXQuery(xq);
    }
    else{
      String msg = "QueryPlan.convert() " +
            "Invalid Query: " + clientQ;
      Debug.out(0,msg);
      throw new TSMMDBException(msg);
    }
  }

  public TSQuery getTSQuery(){
      return this._query;
  }

  /**
   * Scans the vector in order and stops at the first entry whose ID equals the given tuple's ID.
   */
  public static boolean locateGUID(Vector vect_, ResultTuple resultTuple_){
      for(Enumeration e = vect_.elements(); e.hasMoreElements();){
          ResultTuple rt = (ResultTuple)e.nextElement();
          if(rt.getID().equals(resultTuple_.getID()))
            return true;
      }
      return false;
  }
}
