/*
 * Turns a client query tuple into a tree of internal TSQuery objects, then runs it against the
 * database. The constructor first checks which of two named indexes exist. It then picks a shape
 * from the tuple's fields and may wrap the result in an index-driven query. convert maps each
 * client query type to its internal counterpart, recursing through And and Or nodes and passing
 * down the _single flag. apply hands the database, client ID and lock mode to the built query
 * before running it, and returns null instead of an empty result.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.OrQuery;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;
import com.ibm.tspaces.xtuples.TSXQuery;

import java.util.Enumeration;
import java.util.Vector;

public class QueryPlan implements TSLogTypes
{

  //----------------------------------------------------------------------------------------
  // INSTANCE VARIABLES
  //----------------------------------------------------------------------------------------
  TSQuery _query;
  String _clientID;
  /**
   * Given to the query through config on each apply call.
   */
  int _lockMode;
  private static String _className = "com.ibm.tspaces.server.tsmmdb.QueryPlan";
  /**
   * Passed to every node that convert builds. It is cleared when the plan is an AND of several
   * field queries.
   */
  boolean _single;
  private static TSLogger _logger = TSLogger.getLogger();

  public QueryPlan(TSMMDB db_, String clientID_, SuperTuple queryTuple_, int lockMode_, boolean single_) throws TSMMDBException
  {
    //
    // save info
    //
    _clientID = clientID_;

    boolean sIndex = false;
    boolean fifoIndex = false;
    String structure = "";
    Range range = null;
    boolean isMQ = false;
    TSQuery newQuery = null;

    _lockMode = lockMode_;
    _single = single_;

    //
    // automatically check for these indexes
    //
    try
    {

	//
        // does this index exist
        //
        if ( db_._indexManager.getIndex( "Structure Index" ) != null )
        {
          // Only used later as the key if a match query gets wrapped in the Structure Index.
          sIndex = true;
          structure = queryTuple_.structureName();
        }

        if ( db_._indexManager.getIndex( "TimeStamp Index" ) != null )
        {
          fifoIndex = true;
          // A range with both bounds null, used as the key when the whole plan is wrapped in the
          // TimeStamp Index.
          range = new Range( null, null );
        }

        //
        // test to see if this query is a MatchQuery.
        //
        if ( queryTuple_.numberOfFields() != 0 )
        {
          // One field that is not a Query makes the whole tuple a match query. For example, ("a",
          // someQuery) counts as one because field 0 is a String. An empty tuple also counts as a
          // match query.
          for ( int i = 0; i < queryTuple_.numberOfFields(); i++ )
          {
            if ( !
                 ( queryTuple_.getField( i ).getValue() instanceof
                 Query ) )
            {
              isMQ = true;
              break;
            }
          }
        }
        else
          isMQ = true;

        //
        // parse the query tuple into a query
        //

        if ( isMQ )
        {
          //
          // then convert this MatchQuery to a TSMatchQuery
          //
          newQuery = new TSMatchQuery( queryTuple_, single_ );
        }
        else if ( queryTuple_.numberOfFields() == 1 && ( 
            queryTuple_.getField( 0 ).getValue() instanceof Query ) )
        {
          // convert the Query object to an internal TSQuery object
          newQuery = convert( ( ( Query ) queryTuple_.getField( 0 ).getValue() ) );
        }
        else if ( queryTuple_.numberOfFields() == 2 &&
                  ( queryTuple_.getField( 0 ).getValue() instanceof IndexQuery ) &&
                  ( queryTuple_.getField( 1 ).getValue() instanceof MatchQuery ) &&
                  sIndex == false && fifoIndex == false )
        {
          // Taken only when neither index exists. With either index present, an IndexQuery plus
          // MatchQuery pair falls through to the AND branch below.
          IndexQuery iq = ( IndexQuery ) queryTuple_.getField( 0 ).getValue();
          MatchQuery mq = ( MatchQuery ) queryTuple_.getField( 1 ).getValue();
          TSQuery tsmq = convert( mq );
          newQuery = new TSIndexMatchQuery( iq.getIndex(), iq.getValue(), tsmq, single_ );
        }
        else
        {
          //
          // all fields are Query objects
          //
          _single = false;
          // Folds the fields from the left. For three fields the result is And(And(q1, q2), q3).
          // Each field must be a Query, or the cast throws.
          TSQuery q1 = convert( ( Query ) queryTuple_.getField( 0 ).getValue() );
          TSQuery q2 = convert( ( Query ) queryTuple_.getField( 1 ).getValue() );
          TSAndQuery tempAndQuery = new TSAndQuery( q1, q2 );
          // iterate thru all the fields

          for ( int i = 2; i < queryTuple_.numberOfFields(); i++ )
          {
            TSQuery qx = convert( ( Query ) queryTuple_.getField( i ).getValue() );
            tempAndQuery = new TSAndQuery( tempAndQuery, qx );
          }
          newQuery = tempAndQuery;

        }

        // The TimeStamp wrapper takes precedence over the Structure wrapper. The Structure wrapper
        // applies only to non-empty match queries.
        if ( fifoIndex )
          _query = new TSIndexMatchQuery( "TimeStamp Index", range, newQuery, single_ );
        else if ( sIndex && isMQ && queryTuple_.numberOfFields() != 0 )
          _query = new TSIndexMatchQuery( "Structure Index", structure, newQuery, single_ );
        else
          _query = newQuery;

    }
    catch ( TupleSpaceException tse )
    {
      // Tuple access failures are logged and rethrown as a TSMMDBException with the original as
      // cause.
      _logger.exception( 4612L, _className, "<init>", tse );
      throw new TSMMDBException( "QueryPlanExc", tse );
    }
  }

  public TSQuery getTSQuery()
  {
    return _query;
  }


  //
  // returns Vector of ResultTuple objects, or null if not found
  //
  public Vector apply( TSMMDB db_ ) throws TSMMDBException {
    if ( TSLogger.traceOn ) _logger.text( 532484L, _className, "apply", "query " + _query );

    // Must run before apply each time, because the same query object receives the database, client
    // and lock mode here.
    _query.config( db_, _clientID, _lockMode );
    Vector result = _query.apply();
    // An empty vector becomes null, so callers test only for null when nothing matched.
    return (result != null && result.isEmpty() ? null : result);
  }


  public static boolean locateGUID( Vector vect_, ResultTuple resultTuple_ )
  {
	 // Linear scan comparing MMTIDs with equals. It returns true at the first match and false for
	 // an empty vector.
	 for (Enumeration e = vect_.elements(); e.hasMoreElements(); )
	 {
		 if ( ((ResultTuple)e.nextElement()).getMMTID().equals( resultTuple_.getMMTID() ) )
		     return true;
	 }

	return false;
  }

  public TSQuery convert( Query clientQ ) throws TSMMDBException
  {
    // _single is an instance field changed during recursion, so it is saved for restoring.
    boolean save_single = _single;
    if ( clientQ instanceof AndQuery )
    {
      AndQuery and = ( AndQuery ) clientQ;

      // The left side of an AND is always converted with _single false. The right side and the AND
      // node itself get the restored value.
      _single = false;
      TSQuery lhs = convert( and.getLhs() );
      _single = save_single;
      TSQuery rhs = convert( and.getRhs() );
      return new TSAndQuery( lhs, rhs, _single );
    }
    else if ( clientQ instanceof MatchQuery )
    {
      MatchQuery mq = ( MatchQuery ) clientQ;
      return new TSMatchQuery( mq.getTuple(), _single );
    }
    else if ( clientQ instanceof IndexQuery )
    {
      IndexQuery iq = ( IndexQuery ) clientQ;
      return new TSIndexQuery( iq.getIndex(), iq.getValue(), _single );
    }
    else if ( clientQ instanceof OrQuery )
    {
      OrQuery or = ( OrQuery ) clientQ;

      // Unlike AND, both sides of an OR inherit the current _single value.
      TSQuery lhs = convert( or.getLhs() );
      TSQuery rhs = convert( or.getRhs() );
      return new TSOrQuery( lhs, rhs, _single );
    }
    else if ( clientQ instanceof XMLQuery)
    {
      XMLQuery xq = ( XMLQuery ) clientQ;
      return new TSXQuery( xq, _single );
    }

    // Reached for null or any other Query type. The message is only traced, and the exception
    // carries the query itself.
    String msg = "QueryPlan.convert() Invalid Query: " + clientQ;
    if ( TSLogger.traceOn ) _logger.text( 532484L, _className, "convert", msg );
    throw new TSMMDBException( "QueryPlanInvalidQ", clientQ );
  }


  public String toString()
  {
    StringBuffer sb = new StringBuffer( 512 );
    sb.append( "| --- QUERY PLAN --- | " );
    sb.append( "Client ID(" + _clientID + ")  " );
    sb.append( "TS QUERY(" + _query + ")\n" );
    return sb.toString();
  }

}
