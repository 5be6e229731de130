/*
 * Runs transactions against two tuple spaces. A tuple is written outside any transaction. The
 * first transaction writes to one space, enlists a second space while the transaction is open,
 * writes there, removes the earlier tuple and commits. A second transaction then writes once more
 * and commits.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

public class newTransTest
{
   newTransTest()
   {
   }
   
   public static void main(String[] args)
   {
      try {
         Transaction trans = new Transaction();
         TupleSpace ts = new TupleSpace("testing");
         TupleSpace x  = new TupleSpace("test");
         trans.addTupleSpace(ts);
         ts.write(new Tuple(new Field("standalone", "before")));
         trans.beginTrans();
         ts.write(new Tuple(new Field("trans", "inside transaction")));
         // Dynamically add another tuple space.
         trans.addTupleSpace(x);
         x.write(new Tuple(new Field("trans", "inside transaction ts=x")));
         ts.take(new Tuple(new Field("standalone", "before")));
         trans.commitTrans();
         trans.beginTrans();
         ts.write(new Tuple(new Field("trans", "transaction 2")));
         trans.commitTrans();
      } catch (TupleSpaceException tse) {
          System.out.println(tse.getMessage());
      }
   }
}
