/*
 * Exercises TupleSpace read, write and update from clients sharing the non-persistent space
 * "tstUpdate". Each client picks a random numeric name. For count rounds it reads a tuple (key,
 * owner, visits, other) with a random key and either writes a new one it owns or updates the match
 * by tuple ID. It increments visits if it is the owner and other if not. Updates that hit a
 * transaction deadlock are retried; with -t each round runs in a transaction that is aborted,
 * ending the run, after a server error. A count of 0 instead empties the space.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Transaction;
import com.ibm.tspaces.TransactionDeadlockException;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceServerException;

public class tstUpdate
{
    static String server = "localhost";
    static int port = 8200;
    /**
     * Number of rounds; a bare numeric argument replaces both this and range.
     */
    static int count = 100;
    /**
     * Keys are drawn from 0 to range inclusive, so the default gives 101 possible keys.
     */
    static int range = count;
    static String myName;
    static boolean verbose = true;
    static boolean useTransaction = false;
    /**
     * Expiry set on newly written tuples; updated tuples get twice this value.
     */
    final static long EXPIRE_TIME = 60000L;

    /**
     * Class objects for the String and Integer wildcard fields, looked up on first use.
     */
    static Class stringClass, integerClass;

    public static void main(String argv[]) throws Exception
    {
        int writes = 0, updates = 0, updateOther = 0, reads = 0;
        boolean error = false;

        try
        {
            // Parsing stops at the first bad argument: a non-numeric word or -h without a host
            // throws. The catch logs it, and later arguments are ignored while earlier ones keep
            // their effect.
            for (int i = 0; i < argv.length; i++)
            {
                if (argv[i].equals("-D"))
                    Debug.setDebugOn(true);
                else if (argv[i].equals("-h"))
                    server = argv[++i];
                else if (argv[i].equals("-t"))
                    useTransaction = true;
                else
                {
                    count = Integer.parseInt(argv[i]);
                    range = count;
                }
            }
        } catch (Exception e)
            {
            Debug.out(e);
    }

        // Ownership is decided by comparing this name with field 1, so two clients that draw the
        // same number treat each other's tuples as their own.
        myName = createRandomName();

        Transaction trans = null;

        // Name of this client
        Debug.out("Name: " + myName);

        ConfigTuple config = new ConfigTuple();
        config.setOption("Persistence", Boolean.FALSE);

        TupleSpace ts = new TupleSpace("tstUpdate", server, port, config);

        if (count == 0)//if 0 sent, delete all tuples for space so as to not have as many accumlate
        {
            // Counts every tuple with an empty template before deleting them, so the log shows how
            // many were removed.
            int c = ts.countN(new Tuple());
            Debug.out(" Deleted Tuples: " + c);
            ts.deleteAll();
            TupleSpace.cleanup(server, ts.getPort());
            return;
        }

        if(useTransaction)
        {
            // One Transaction is created and tied to the space once; each round then begins it
            // again and ends it with a commit or an abort.
            trans = new Transaction();
            trans.addTupleSpace(ts);
        }

        for (int i = 0; i < count; i++)
        {
            if(useTransaction)
                trans.beginTrans();

            // Read with a random key and wildcards for owner, visits and other
            // Key will be between 0 and range (default 100) inclusive

            Integer key = randomIntegerInRange(range);

            reads++;
            if(reads % 100 == 0)
                System.out.print(" Read=" + reads + " ");

            // Look for this key
            Tuple template = new Tuple( key, new Field(stringClass != null ? stringClass : (stringClass =  classForName("java.lang.String"))),
                                        new Field(integerClass != null ? integerClass : (integerClass =  classForName("java.lang.Integer"))),
                                        new Field(integerClass != null ? integerClass : (integerClass =  classForName("java.lang.Integer"))));

            // read leaves the match in the space, so other clients can read and update the same
            // tuple in the same period; null means no match.
            Tuple preExistingKey = ts.read(template);

            if(preExistingKey == null)
            {
                // there is no tuple with my key, so
                // create a new Tuple.  Even though there may be other Tuspace.write() from
                // other processes.  Then, whomever gets it first, wins! Us or them

                Integer visits = new Integer(1);
                Integer other = new Integer(0);
                writes++;
                // Two clients that miss the same key can both write, which leaves two tuples with
                // that key.
                Tuple newTuple = new Tuple(key, myName, visits, other);
                newTuple.setExpire(EXPIRE_TIME);
                ts.write(newTuple);
                Debug.out("Wrote: " + newTuple);

            }
            else
            {
            // Found a Tuple that matched template and
            // got all of its fields

            Debug.out("Match: " + preExistingKey);

            // pull out name of owner
            String ownersName = (String) preExistingKey.getField(1).getValue();

            Integer visits = (Integer) preExistingKey.getField(2).getValue();

            Integer other = (Integer) preExistingKey.getField(3).getValue();

            // The update targets this ID, so it replaces the very tuple that was read even when
            // the key is duplicated.
            TupleID id = preExistingKey.getTupleID();
            boolean retry = false;

            if (ownersName.equals(myName))
            {
                // I created this, so I update by incrementing visits
                visits = new Integer(visits.intValue() + 1);
                updates++;
                Tuple updatedTuple = new Tuple(key, myName, visits, other);
                updatedTuple.setExpire(EXPIRE_TIME*2);
                // A deadlock repeats the same update. A server exception sets error and ends
                // the retries.
                do
                {
                    try
                    {
                        ts.update(id, updatedTuple);
                        Debug.out("Updated: " + updatedTuple);
                        retry = false;
                    }
                    catch(TransactionDeadlockException tde)
                    {
                        Debug.out(0, tde.getMessage());
                        if(useTransaction)
                        {
                            Debug.out(0, "Transaction Deadlock is OK, ignore it");
                        }

                        retry = true;
                    }
                    catch(TupleSpaceServerException tsse)
                    {
                        Debug.out(0, tsse.getMessage());
                        Debug.out(" May be OK if someone else simply deleted the Tuple>");
                        error = true;
                        retry = false;
                    }
                } while (retry);
            }
            else
            {
                // I did not create this, so I update, by incrementing other field

                other = new Integer(other.intValue() + 1);
                updateOther++;
                // Keeps the original owner's name and visits so only other grows; the retry loop
                // below follows the same deadlock and server-error rules as the owner branch.
                Tuple updatedTuple = new Tuple(key, ownersName, visits, other);
                updatedTuple.setExpire(EXPIRE_TIME*2);
                do
                {
                    try
                    {
                        ts.update(id, updatedTuple);
                        Debug.out("Updated Other: " + updatedTuple);
                        retry = false;
                    }
                    catch(TransactionDeadlockException tde)
                    {
                        Debug.out(0, tde.getMessage());
                        if(useTransaction)
                        {
                            Debug.out(0, "Transaction Deadlock is OK, ignore it");
                        }

                        retry = true;
                    }
                    catch(TupleSpaceServerException tsse)
                    {
                        Debug.out(0, tsse.getMessage());
                        Debug.out(" May be OK if someone else simply deleted the Tuple>");
                        error = true;
                        retry = false;
                    }
                } while (retry);
            }

            }

            // error takes effect only with -t: the round is aborted, the flag is cleared and the
            // loop ends. Without -t the flag is never checked and the run continues.
            if (useTransaction)
            {
                if (error)
                {
                    // abort the transaction on error and stop the run

                    trans.abortTrans();
                    error = false;
                    Debug.out(0, "Ending early because of error.");
                    break;
                }
                else
                {
                    trans.commitTrans();
                }

            }

            // verbose is not changed by any argument, so a dot is printed for every completed
            // round.
            if (verbose)
            {
                System.out.print(".");
                System.out.flush();
            }

          }
        Debug.out(0, " " );
        Debug.out(0, " Reads: " + reads);
        Debug.out(0, " Writes: " + writes);
        Debug.out(0, " Updates: " + updates);
        Debug.out(0, " Update Other: " + updateOther);

        // The count covers tuples from all clients, since the space is shared.
        int c = ts.countN(new Tuple());
        Debug.out(0, " Total Tuples: " + c);
        TupleSpace.cleanup(server, ts.getPort());

    }

    /**
     * Math.random() gives [0, range) and rint rounds to nearest, so the result is 0 to range
     * inclusive. With range 100, 99.6 gives 100 and 0.4 gives 0, so both ends get half the chance
     * of inner values.
     */
    private static Integer randomIntegerInRange(int range)
    {
        double dbl = Math.random() * range;
        return new Integer((int) Math.rint(dbl));
    }

    private static String createRandomName() //creates a random integer and returns its string version for the program's name
    {
        // With 10000 there are 10001 possible names, so clients can collide.
        Integer tmp = randomIntegerInRange(10000);
        return tmp.toString();
    }

    /**
     * Wraps the checked lookup failure in NoClassDefFoundError so the template code needs no try
     * block.
     */
    static Class classForName(String className)
    {
        try { return Class.forName(className); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
