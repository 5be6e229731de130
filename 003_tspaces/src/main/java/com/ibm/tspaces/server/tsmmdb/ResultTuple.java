package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;

/** Instances of this class define the results of a match operation. **/
public class ResultTuple{
  /** The MMTupleID of this tuple. **/
  MMTupleID _mmTID;
  /** The SuperTuple that is identified by the ID of this ResultTuple. **/
  SuperTuple _tuple;

  /** Construct a ResultTuple with the given MMTupleID tid_
    * and SuperTuple tuple_.
    **/
  public ResultTuple(MMTupleID tupleID_, SuperTuple tuple_){
    // Just pairs an ID with its tuple; neither value is checked for null.
    _mmTID = tupleID_;
    _tuple = tuple_;
  }

  /** Returns the MMTupleID of this ResultTuple **/
  public MMTupleID getMMTID() { return _mmTID; }

  /** Returns the SuperTuple that is identified by the ID
    * of this ResultTuple.
    **/
  public SuperTuple getValue() { return _tuple; }

  /** Replaces the SuperTuple of this ResultTuple, e.g. by a query's result form. **/
  public void setValue(SuperTuple tuple_) { _tuple = tuple_; }

}
