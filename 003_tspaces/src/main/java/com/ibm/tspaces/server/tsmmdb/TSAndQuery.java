package com.ibm.tspaces.server.tsmmdb;


import com.ibm.tspaces.Tuple;

import java.util.Enumeration;
import java.util.Vector;

public class TSAndQuery implements TSQuery{
  TSQuery _lhs;
  TSQuery _rhs;
  boolean _single = false;

  public TSAndQuery(TSQuery lhs_, TSQuery rhs_){
    _lhs = lhs_;
    _rhs = rhs_;
  }
  /**
   * For a single result the left side, which must not be single itself, is
   * applied and the first of its results that the right side satisfies is
   * kept; the right side may be single, for it is only tested.
   */
  public TSAndQuery(TSQuery lhs_, TSQuery rhs_, boolean single_){
    this(lhs_, rhs_);
    _single = single_;
  }
  /** Generate a Vector of tuples which satisfy both _lhs and _rhs.
    * The smaller side is applied first and its results are
    * filtered by the other side.
    **/
  public Vector apply() throws TSMMDBException,LMAbortedException{
    TSQuery first;
    TSQuery second;

    // Applying the smaller side first keeps the set that has to be filtered as small as possible.
    if(_single || _lhs.size() <= _rhs.size()){
      first = _lhs;
      second = _rhs;
    }
    else{
      first = _rhs;
      second = _lhs;
    }
    // first.apply() must return a Vector, never null, otherwise the loop below fails.
    Vector initialResult = first.apply();
    Vector finalSet = new Vector();
    for(Enumeration e = initialResult.elements();
                              e.hasMoreElements();)
    {
      ResultTuple rt = (ResultTuple)e.nextElement();
      if(second.satisfiedBy(rt, null)) {
          finalSet.addElement(rt);
          if (_single) break;
      }
    }
    return finalSet;
  }

  public void config(TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException {
    _lhs.config(db_,clientID_,lockMode_);
    _rhs.config(db_,clientID_,lockMode_);
  }

  public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_) throws TSMMDBException{
    return (_lhs.satisfiedBy(rt_, xmlTuple_) && _rhs.satisfiedBy(rt_, xmlTuple_));
  }
  /**
   * The estimated size of an AND is the smaller of its two sides' estimates.
   */
  public int size() throws TSMMDBException{
    int s1 = _lhs.size();
    int s2 = _rhs.size();
    if(s1 < s2){
      return s1;
    }
    else{
      return s2;
    }
  }
}
