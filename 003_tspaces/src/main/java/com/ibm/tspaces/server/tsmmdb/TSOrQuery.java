/*
 * Answers the union of two subqueries. apply runs the left query and then the right one, so both
 * take their own locks. It appends each right-hand result whose GUID is not already in the left
 * result. config, satisfiedBy and size are passed on to both sides.
 */
package com.ibm.tspaces.server.tsmmdb;


import com.ibm.tspaces.Tuple;

import java.util.Enumeration;
import java.util.Vector;

public class TSOrQuery implements TSQuery
{
    TSQuery _lhs, _rhs;

    public TSOrQuery(TSQuery lhs_, TSQuery rhs_)
    {
        _lhs = lhs_;
        _rhs = rhs_;
    }

    public TSOrQuery(TSQuery lhs_, TSQuery rhs_, boolean single_)
    {
        this(lhs_, rhs_);
    }

    public Vector apply() throws TSMMDBException, LMAbortedException
    {
        // The left result vector is the one returned, and the right-hand results are appended to
        // it in place.
        Vector finalSet = _lhs.apply();
        Vector rhsResult = _rhs.apply();
        Enumeration e = rhsResult.elements();
        while (e.hasMoreElements())
        {
            ResultTuple rt = (ResultTuple)e.nextElement();
            if (!QueryPlan.locateGUID(finalSet, rt))
                finalSet.addElement(rt);
        }
        return finalSet;
    }

    public void config(TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException
    {
        _lhs.config(db_, clientID_, lockMode_);
        _rhs.config(db_, clientID_, lockMode_);
    }

    public boolean satisfiedBy(ResultTuple rt_, Tuple xmlTuple_) throws TSMMDBException
    {
        return _lhs.satisfiedBy(rt_, xmlTuple_) || _rhs.satisfiedBy(rt_, xmlTuple_);
    }

    /**
     * This is an upper estimate, since a tuple matched by both sides is counted twice.
     */
    public int size() throws TSMMDBException
    {
        return _lhs.size()+_rhs.size();
    }
}
