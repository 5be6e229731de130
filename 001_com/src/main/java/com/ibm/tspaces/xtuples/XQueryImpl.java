package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Evaluates XML path queries over tuples stored as element trees that are linked by parent IDs.
 */
public class XQueryImpl implements TSLogTypes
{
  TSDB db;
  String clientID;
  private Vector descTable;
  private boolean privateSet = false;
  private Hashtable setHash = null;
  private SuperTuple _origTuple = null;

  private static final String _className = "com.ibm.tspaces.xtuples.XQueryImpl";
  private static final TSLogger _log = TSLogger.getLogger();

  public XQueryImpl(TSDB tsdb, String clientID_)
  {
    db = tsdb;
    clientID = clientID_;
    descTable = new Vector();
  }

  /**
   * Evaluates the path from its last subpath backwards. It seeds candidates by index lookup,
   * filters them up the tree, and returns one clone per originating tuple with matched IDs
   * recorded in its XML fields.
   */
  public Vector processQuery(TSXQuery xq) throws XTupleException
  {
    if (TSLogger.traceOn)
    {
      _log.text(532481L, _className, "processQuery", "xql query: "+xq);
    }

    SubPath currSubpath = null;
    Stack leftover = new Stack();
    Stack path = xq.getPath();
    Vector result = new Vector();

    // Searches for the following pattern:
    //    - a likely starting point
    //    - a wildcard or nested subexpression
    if(path.empty() == true)
    {
      _log.text(12289L, _className, "processQuery", "path expression is empty. "+xq);
      return result;
    }
    SubPath pathnode = null;
    
      pathnode = (SubPath)path.peek();
    
    // Trailing wildcard or tagless subpaths cannot seed an index lookup. They are set aside on the
    // leftover stack until a tagged subpath is on top.
    while (pathnode.isWild() == true ||
	   pathnode.getTagName() == null)
    {

      if (pathnode.isDescendant() == true)
      {
	// A descendant step needs a named step after it.
	_log.text(12289L, _className, "processQuery", "Error: Descendant is not followed by a non-null Tag subpath");
	throw new XTupleException("XTUP008");
      }
      else
      {
	// have a wildcard so put onto leftver stack and loop again
	leftover.push(path.pop());
	_log.text(1056769L, _className, "processQuery", "pushing subpath node onto leftover stack");
      }

      if (path.empty() == true)
	break;

	pathnode = (SubPath)path.peek();
      
    } // while

    // Nothing tagged is left to seed the lookup, so the query is rejected whether or not it is
    // anchored.
    if (path.empty() == true)
    {
      if(TSLogger.traceOn)
      _log.text(1056769L, _className, "processQuery", "All subpath nodes on leftover stack");
      if (xq.isAnchored() == true)
      {
        // we must have a tag in the leftover path.
	throw new XTupleException("XTUP008");
      }
      else
      {
        throw new XTupleException("XTUP008");
      }
    }
    currSubpath = (SubPath)path.pop();
    String currTag   = currSubpath.getTagName();
    String currValue = currSubpath.getTagValue();

    _log.text(1056769L, _className, "processQuery", "Current subpath: -->"+currSubpath.toString());

    // Create the seed query tuple.
    XMLTuple template = new XMLTuple();
    try
    {
      // The seed lookup matches the element name, plus its content when the subpath gives a value.
      if (currValue == null)
      {
	template.add(new IndexQuery("tupleName",currTag));
      }
      else
      {
	template.add(new AndQuery(new IndexQuery("tupleName",currTag),
				  new IndexQuery("tupleContent",currValue)));
      }
    }
    catch (Exception e)
    {
        _log.exception(12801L, _className,"processQuery", e);
	throw new XTupleException("XTUP004",e);
    }
    // Lets do the look-up step.
    Tuple solnSet;
    solnSet=xq.getTupleSet();
 
    if(solnSet==null)
    try
    {
      solnSet = db.scanTuple(clientID, template);
      if (TSLogger.traceOn) _log.text(1056769L, _className, "processQuery", "Scanning for foothold tuple: "+template+"\n"+"Found: "+solnSet);
    }
    catch (TupleSpaceException tse)
    {
        _log.exception(12801L, _className,"processQuery", tse);
	throw new XTupleException("XTUP004",tse);
    }
     else
    {
	 // With a tuple set from the query, lookups stay inside that set: parents are found by ID
	 // through setHash, and every result is built from the query's original tuple.
	 privateSet = true;
	 createPrivateHash(solnSet);
	 _origTuple =xq.getOrigTuple();
    }
    if (TSLogger.traceOn) _log.text(532481L, _className, "processQuery", "SolnSet: "+solnSet);
    // No foothold gives null, while an empty path gives an empty vector. Callers see both.
    if (solnSet == null) return null; // no foothold tuples so return null.

    // Foreach tuple, place a reduced state record into hash table.
    Enumeration candE = solnSet.fields();
    Hashtable solnTable = new Hashtable();
    XMLTuple tPtr;
    XTuple currX = null;
    QueryState state;
    while (candE.hasMoreElements()) {
      tPtr = (XMLTuple)((Field)candE.nextElement()).getValue();
      if (TSLogger.traceOn)
      _log.text(532481L, _className, "processQuery", "Candidate: "+tPtr.getTupleID());

      if (!checkOneTuple(currSubpath, tPtr))
      {
	// Test tags and attributes and delete candidate if condition false.
	if (TSLogger.traceOn)
	_log.text(532481L, _className, "processQuery", "Candidate eliminated: "+tPtr.getTupleID());			
	continue;
      }
      try
      {
	currX=(XTuple)tPtr.getField("tupleData").getValue();
      }
      catch (TupleSpaceException tse)
      {
	  _log.exception(12801L, _className,"processQuery", tse);
	  throw new XTupleException("XTUP004",tse);
      }
      if (currX != null)
      {
	// A foothold with a parent starts with the parent as its only candidate. In the private set
	// that parent may be absent from setHash.
	if (currX.getParentID() != null) {
	  if (TSLogger.traceOn)
	  _log.text(270337L, _className, "processQuery", "Inserting parent querystate, currX: "+currX+";"+currX.getParentID());
	  if (privateSet) {
	   TupleID parid = currX.getParentID();
	   SuperTuple parent = (SuperTuple) setHash.get(parid.getID());
	   if (parent != null)
	     state = new QueryState(false, false, false, parent, tPtr.getTupleID().getID());
	   else
	     state = new QueryState(false, false, false, tPtr.getTupleID().getID());
	   
	  }
	  else
	  {
		state = new QueryState(false,false,false,currX.getParentTuple(),tPtr.getTupleID().getID());
	  }
       }
       else {
	  if (TSLogger.traceOn) 
	  _log.text(270337L, _className, "processQuery", "Inserting querystate, currX: "+currX+";"+currX.getParentID());
	  // A foothold at the root starts at the top with no candidates.
	  state = new QueryState(false,true,false,tPtr.getTupleID().getID());
       }
      }
      else
      {
       	_log.text(12289L, _className, "processQuery", "Error, failed to get current XTuple object, skipping..");
	continue;
      }
      if (TSLogger.traceOn) _log.text(1056769L, _className, "processQuery", "Query state : "+state);
      // States are keyed by the foothold's tuple ID string. filterTuples and the final filter
      // remove them by this key.
      solnTable.put(tPtr.getTupleID().getID(),state);
    } // while !empty

    // The solnTable contains a collection of QueryState's for evaluation, starting with foothold tuples
    // and generated by backtracing with the query.
     if (TSLogger.traceOn) _log.text(532481L, _className, "processQuery", "Initial Solution Table.\n"+solnTable);
    // The path stack pops from the last subpath toward the first, so each step tests the current
    // candidates and then climbs one level toward the root.
    while (path.isEmpty() == false) 
    {
      currSubpath = (SubPath) path.pop();
      if (TSLogger.traceOn) _log.text(270337L, _className, "processQuery", "currSubpath="+currSubpath);
      filterTuples(currSubpath, solnTable);
      if (TSLogger.traceOn) _log.text(270337L, _className, "processQuery", "Current Solution Table.\n"+solnTable);
    }
    
    // filter step to remove tuples from tuple list if not top of path and anchored and not at top
    candE = solnTable.elements();
    while( candE.hasMoreElements() )
    {
      QueryState qs = (QueryState)candE.nextElement();
      // A state survives only if it reached a root. Anchored queries need this in every case;
      // unanchored ones need it when no candidates are left.
      if ( (xq.isAnchored() || qs.tuples.isEmpty()) && !qs.atTop )
      {
	if (TSLogger.traceOn)
	_log.text(532481L, _className, "processQuery", "remove query state tuple: "+qs.solnTupleID);
	solnTable.remove(qs.solnTupleID);
      }
    }
    
    // If after all the processing there are tuples in the tuble map, these contain the relevant elements
    // of the originating input tuple(s).
    // Look up the set of tuples, get the appropriate field value, set the field, and done! (have result)
    candE = solnTable.keys();
    Hashtable candidates = new Hashtable();
    
    while (candE.hasMoreElements())
    {
      try
      {
	String keyid=(String)candE.nextElement();
      if (privateSet){
        tPtr = (XMLTuple)setHash.get(keyid);
	}
	else
	{
	  TupleID tids[] = new TupleID[1];
	  tids[0]= new TupleID(keyid);
	  SuperTuple[] t = db.readTuplesById(clientID,tids);
	  tPtr = (XMLTuple)t[0];
	  
	}
      if (TSLogger.traceOn)  _log.text(532481L, _className, "processQuery", "Candidate: "+tPtr);
      TupleID tidMatch = tPtr.getTupleID();

      // Trace back through tree from the acquired document match to find the relevant source tuple.s
      currX = (XTuple) tPtr.getField("tupleData").getValue();
      // Climb from the matching element to its root tuple, which holds origTupleID.
      while (currX.getParentID() != null)
      {
       if (privateSet)
	  {
	    TupleID parId = currX.getParentID();	
	      tPtr = (XMLTuple) setHash.get(parId.getID());
	  }
	 else
	   tPtr = (XMLTuple) currX.getParentTuple();
	 
	 currX = (XTuple) tPtr.getField("tupleData").getValue();
      }

      Field orig = tPtr.getField("origTupleID");
      String origID = (String) orig.getValue();
      SuperTuple origTuple = null;
      SuperTuple newTuple=null;
      boolean duplicate = false;
     
      // Results are grouped by originating tuple: one clone per origTupleID, with every match
      // inside that origin appended to its XML fields. Example: matches 7 and 9 in the same origin
      // give one result tuple whose XML fields list both IDs.
      if (candidates.containsKey(origID))
      {
       newTuple = (SuperTuple) candidates.get(origID); 
       duplicate = true;
      }
      else
      {
        TupleID tid = new TupleID(origID);
	
	if(privateSet)
	{
	  origTuple = _origTuple;
	}
	 else
	{
	  TupleID tids[] = new TupleID[1];
	  tids[0]=tid;
	  SuperTuple[] t = db.readTuplesById(clientID,tids);
          origTuple = t[0];
	}
        newTuple = (SuperTuple)origTuple.clone();
	// The clone keeps the originating tuple ID, so callers can relate the result to the stored
	// tuple.
	newTuple.setTupleID(origTuple.getTupleID());
      }

      // Record the matching tuple ID in each XML field of the result tuple.
      Vector v = null;
      for (int i=0;i < newTuple.numberOfFields(); i++)
      {
	XMLField xmlField = null;
        Field  f  = newTuple.getField(i);
        if (f instanceof XMLField)
        {
	  xmlField = (XMLField) f;
          if (duplicate) 
	  {
           v = xmlField.getQueryResult();
           if (v == null) v = new Vector();
	  }
          else
	  { 
	    // The first match copies the field, so the query result is not set on the field of the
	    // tuple it was cloned from. Later matches append to this copy.
	    xmlField = new XMLField(xmlField);
	    v = new Vector();
          }
	  v.addElement(tidMatch);
	  xmlField.setQueryResult(v);
          if (!duplicate) newTuple.setField(i, xmlField);
        }
      }	
      if (!duplicate)
      {
       if (TSLogger.traceOn) _log.text(270337L, _className, "processQuery","QueryResult: "+newTuple);
      candidates.put(origID, newTuple);
      result.addElement(newTuple);
      }
      else
      {
	if (TSLogger.traceOn) _log.text(270337L, _className, "processQuery","QueryResultModified: "+newTuple);
      }
      }catch (Exception tse2)
      {
	  _log.exception(12801L, _className,"processQuery", tse2);
	  throw new XTupleException("XTUP004",tse2);
      }
    } // while
   
    SuperTuple rTuple = null;
    // The leftover subpaths are only traced and do not filter the result.
    while (leftover.isEmpty() == false) 
    {
      currSubpath = (SubPath) leftover.pop();
      if (TSLogger.traceOn)  _log.text(532481L, _className, "processQuery","going into leftover stack");
      if (TSLogger.traceOn)  _log.text(532481L, _className, "processQuery","SubPath="+currSubpath);
    }

    return result;
  } // processQuery

  ///////////////////
  //Helper functions
  ///////////////////

  // Takes one subpath and the set of possible tuples.
  // Side-effects the tuple structure.
  private void filterTuples(SubPath sp, Hashtable tuples)
  {
    Enumeration e;
    XMLTuple currTuple;
    XTuple currX = null;
    QueryState currState;

    if (TSLogger.traceOn) _log.text(270337L, _className, "filterTuples", "subpath: "+sp);
    // Foreach of the possible tuples, either get their enclosing
    // tuple, or if the enclosing tuple is null, then the child tuple
    // is an originating tuple and so passes the filter.
    e = tuples.elements();
    if (sp.isWild()) 
    {
      if (TSLogger.traceOn)  _log.text(270337L, _className, "filterTuples", "wildcard path");
      // Foreach of the candidate prospective tuples, climb up the
      // tree and add the immediate superior tuple to the set of
      // prospective tuples.  Additionally, if the superior tuple is
      // null, then that means that the immediate child is a top level
      // tuple.
      while (e.hasMoreElements()) 
      {
	currState = (QueryState)e.nextElement();
	// A wildcard replaces each candidate with its parent, whatever its tag. States in a gap are
	// left as they are.
	if (currState.pathgap == false) 
	{
	  // A state with no candidates left cannot climb further and is dropped from the table.
	  if (currState.tuples.isEmpty() == true)
	  {
            tuples.remove(currState.solnTupleID);
          }
          else
          {
            currState.atTop = false;
          }
	  Enumeration tupleE = ((Vector) currState.tuples.clone()).elements();
	  while (tupleE.hasMoreElements()) 
	  {
	    currTuple = (XMLTuple)tupleE.nextElement();
	    try
	    {
	      currX=(XTuple)currTuple.getField("tupleData").getValue();
	    }catch (TupleSpaceException tse)
	    {
	      _log.exception(12801L, _className,"filterTuples", tse);
	      currState.tuples.removeElement(currTuple);
 	      continue;
	    }
	    if (currX != null && currX.getParentID() != null)
	    {
	     if (privateSet)
		currState.tuples.addElement(setHash.get(currX.getParentID().getID()));
	     else
	        currState.tuples.addElement(currX.getParentTuple());
	    }
	    else 
	    {
	      currState.atTop = true;
	    }

	    currState.tuples.removeElement(currTuple);
	  } // while !empty
	} // if state is not a pathgap, remove slnX from corresponding tuple
	if (TSLogger.traceOn)  _log.text(532481L, _className, "filterTuples", "Wildcard/state: "+currState);
      } // while !empty

    } // if subpath
    else if (sp.isDescendant())
    {
      if (TSLogger.traceOn)  _log.text(270337L, _className, "filterTuples", "descendant path");
      // there may be 2+ following elements to the # op.

      // Foreach state,
      //   compare the superior
      // Set pathgap to be true.
      while (e.hasMoreElements()) 
      {
	currState = (QueryState)e.nextElement();
	if (TSLogger.traceOn)  _log.text(532481L, _className, "filterTuples", "descendant/state: "+currState);
	// The descendant step only marks the gap, so the next tag step searches the candidates and all
	// their ancestors.
	currState.pathgap = true;
	if (TSLogger.traceOn) _log.text(532481L, _className, "filterTuples", "descendant/state2: "+currState);
      }
    } // if subpath
    else 
    {
      if (TSLogger.traceOn)  _log.text(270337L, _className, "filterTuples", "evaluate path");
      while (e.hasMoreElements()) 
      {
	currState = (QueryState)e.nextElement();
	if (TSLogger.traceOn)  _log.text(532481L, _className, "filterTuples", "evaluate/state: "+currState);
	if (currState.pathgap == false) 
	{
	   if (currState.tuples.isEmpty()== true)
           {
               tuples.remove(currState.solnTupleID);
           }
           else
           {
	     currState.atTop = false;
	   }
	   Vector newtuples = new Vector();
	   // Removing the current element from a Vector shifts the rest down, so its enumeration skips
	   // the next one. This outer loop enumerates again until every candidate has been tested and
	   // removed.
	   while(currState.tuples.size()>0)
           {
	     Enumeration tupleE = currState.tuples.elements();
	     while (tupleE.hasMoreElements()) 
	     {
	       currTuple = (XMLTuple)tupleE.nextElement();
	       // (((subpath currSP) is (result #t)) if #f eliminate tuple from state set.
	       if (TSLogger.traceOn) _log.text(1056769L, _className, "filterTuples", "calling checkOneTuple : "+currTuple.getTupleID());
	       if (checkOneTuple(sp, currTuple)) 
	       {
		 try
		 {
		   currX=(XTuple)currTuple.getField("tupleData").getValue();
 		 }catch (TupleSpaceException tse)
		 {
		   _log.exception(12801L, _className,"filterTuples", tse);
		   currState.tuples.removeElement(currTuple);
		   break;
		 }
		 if(currX != null && currX.getParentID() == null)
		 {
		   currState.atTop = true;
		 }
		 else
		 {
		   if (privateSet)
		     newtuples.addElement(setHash.get(currX.getParentID().getID()));
		   else
		     newtuples.addElement(currX.getParentTuple());
		 }
	       }
	       currState.tuples.removeElement(currTuple);
	       if (TSLogger.traceOn) _log.text(1056769L, _className, "filterTuples", "evaluate/state1t: "+currState);
	     } // while !empty
	   } // while !empty
	  // Only the parents of passing candidates carry on to the next subpath.
	  currState.tuples = newtuples;
	  if (TSLogger.traceOn) _log.text(532481L, _className, "filterTuples", "evaluate/state2: "+currState);
	} 
	else 
	{
	  // A gap state follows a descendant step, so the tag may match the candidate or any of its
	  // ancestors. The gap is cleared here, and each matching level adds its own parent, or sets
	  // atTop at the root; these replace the candidates.
	  currState.pathgap = false;
	  Vector candidates = currState.tuples;
	  currState.tuples = new Vector();
	  if (candidates.isEmpty())
	    tuples.remove(currState.solnTupleID);
	  currState.atTop = false;
	  Enumeration tupleE = candidates.elements();
	  while (tupleE.hasMoreElements())
	    {
	      currTuple = (XMLTuple)tupleE.nextElement();
	      try
	      {
		currX=(XTuple)currTuple.getField("tupleData").getValue();
 	      }catch (TupleSpaceException tse)
	      {
		_log.exception(12801L, _className,"filterTuples", tse);
	        currState.tuples.removeElement(currTuple);
		continue;
	      }
	    // The walk starts at the candidate itself: the descendant step allows no level in between.
	    XMLTuple testTuple = currTuple;
	    
	    // Walk up the ancestors of the current tuple.
	    while ((currTuple = testTuple) != null)
            {
	      try
	      {
	       currX = (XTuple)currTuple.getField("tupleData").getValue();
              }catch (TupleSpaceException tse)
	      {
		_log.exception(12801L, _className,"filterTuples", tse);
	        currState.tuples.removeElement(currTuple);
		// The unreadable ancestor gives no parent to climb to, so its walk ends here.
		testTuple = null;
		continue;
	      }
	      if (checkOneTuple(sp, currTuple))
	      {
		    if(currX.getParentID() == null)
		    {
		      currState.atTop = true;
		    }
		    else
		    {
		      if (privateSet)
			currState.tuples.addElement(setHash.get(currX.getParentID().getID()));
		      else
			currState.tuples.addElement(currX.getParentTuple());
		    }
		  }
		 
		if (privateSet)
	  	{
		  TupleID parId = currX.getParentID();	
		  
		 if(parId != null)
		 {
		   testTuple = (XMLTuple) setHash.get(parId.getID());	
		   continue;
		 }  
		  testTuple = null;
		  continue;
		}	 
		testTuple = (XMLTuple) currX.getParentTuple();	
	      } // while currTuple != null
	    } // while !empty
	} // if otherwise
	if (TSLogger.traceOn) _log.text(532481L, _className, "filterTuples", "evaluate-end/state: "+currState);
      } // while !empty
    }
  } // filterTuples

  private boolean checkOneTuple(SubPath sp, XMLTuple t) 
  {
    boolean pass = true;
    String tagname, tagvalue;
    
    // Check tag first 
    if (sp.isWild() && t != null)
      pass = true;
    else 
    {
      try
      {
	  if ((tagname=sp.getTagName()) != null && !tagname.equals(t.getField("tupleName").getValue())) 
	pass = false;
	else 
	{
	    if ((tagvalue=sp.getTagValue()) != null && !tagvalue.equals(t.getField("tupleContent").getValue()))
		pass = false;
		else {
		// And check the attrs
		    XTuple currX = (XTuple)t.getField("tupleData").getValue();
	
	            if (!subsetAttr(sp.getAttributes(), currX.getAttributes())) pass = false;
		}
	    }
      }
      catch(TupleSpaceException tse)
      {
	  _log.exception(12801L, _className,"checkOneTuple", tse);
	  pass = false;
      }

    }
    if (TSLogger.traceOn)
    _log.text(532481L, _className, "checkOneTuple", "result/subpath: "+sp+" "+t.getTupleID()+" return: "+pass);
    return pass;
  }

  /**
   * Returns true when every name/value pair in subset appears with an equal value in domain. An
   * empty subset always passes. If domain repeats a name, the last value wins, and a null name or
   * value throws from Hashtable.
   */
  private boolean subsetAttr(Vector subset, Vector domain)
  {
	 Enumeration e;
	 String value;

	 // hash table of attrs for speed
	 e = domain.elements();
	 Hashtable attrs = new Hashtable();
	 while (e.hasMoreElements()) 
         {
	    TAttr taPtr = (TAttr)e.nextElement();
	    attrs.put(taPtr.getName(), taPtr.getValue());
	 }

	 e = subset.elements();
	 while (e.hasMoreElements()) 
         {
	     TAttr taPtr = (TAttr)e.nextElement();

	     // check to see if the element is in the domain/superset
	     if((value=(String)attrs.get(taPtr.getName())) == null ||
		 !value.equals(taPtr.getValue())) 
	         return false;
	 }
	 return true;
   }
  /**
   * Keys each tuple in the set by its ID string, the same key used for parent lookups. A repeated
   * ID keeps the last tuple.
   */
  private void createPrivateHash(Tuple solnSet)
  {
   setHash = new Hashtable();
   Enumeration e = solnSet.fields();
       while (e.hasMoreElements())
       {
	 XMLTuple xt = (XMLTuple)((Field)e.nextElement()).getValue();
	 TupleID id = xt.getTupleID();
	 setHash.put(id.getID(),xt);
       }
  }
  /**
   * Search state for one foothold tuple. tuples holds the current ancestor candidates, atTop
   * records that a root was reached, and pathgap marks a pending descendant step.
   */
  private class QueryState 
  {
    boolean pathgap;
    boolean atTop;
    boolean atBottom;
    String solnTupleID;

    Vector tuples;  // A vector of candidate tuples.

    public QueryState(boolean ascend, boolean top, boolean bottom,SuperTuple t, String tid) 
    {
      pathgap = ascend;
      atTop = top;
      atBottom = bottom;
      tuples = new Vector();
      tuples.addElement(t);
      solnTupleID = tid;
    }
    public QueryState(boolean ascend, boolean top, boolean bottom,String tid) 
    {
      pathgap = ascend;
      atTop = top;
      atBottom = bottom;
      tuples = new Vector();
      solnTupleID = tid;
    }
   
    public String toString() 
    {
      SuperTuple t;
      StringBuffer out = new StringBuffer();
      out.append("QueryState: gap "+pathgap+" top "+atTop+" ID: "+solnTupleID);
      out.append(" Tuples: ");
      Enumeration e = tuples.elements();
      while (e.hasMoreElements())
      {
	 t = (SuperTuple)e.nextElement();
	 out.append(" "+t.getTupleID().getID());
      }	
      return out.toString();
    }
  }

} // XQueryImpl
