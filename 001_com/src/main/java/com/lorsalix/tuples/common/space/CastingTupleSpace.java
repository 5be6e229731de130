package com.lorsalix.tuples.common.space;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.SRITuplesException;
import com.lorsalix.tuples.common.tuple.PrefabTuple;
import com.lorsalix.tuples.common.tuple.TupleComparator;
import com.lorsalix.tuples.common.util.TupleSpaceUtil;
import com.lorsalix.tuples.common.util.TupleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A <code>CastingTupleSpace</code> extends {@link TupleSpace} by providing
 * convenience methods to work with the <code>Tuple</code>s more efficiently and
 * in the form of additional arguments and return types.
 *
 * <p> This class provides methods for easily working with
 * {@link PrefabTuple}s.
 *
 * <p> This class also provides {@link Tuple}-based methods that do more, such
 * as operate on multiple <code>Tuple</code>s from a {@link List}.
 *
 * <p> This class also provides tuple space
 * operations that manipulate <code>List</code>s of <code>Tuple</code>s as well
 * as operations that work with <code>Tuple</code>s in random order.
 */
public class CastingTupleSpace
    extends TupleSpace
{
    /**
     * This sorts by descending timestamp order (newest first, oldest last).
     */
    private static final TupleComparator sCmpTimestamp = new TupleComparator();

    /**
     * Connects to a space named "DefaultSpace" on the default host using the superclass's own port
     * and configuration.
     */
    public CastingTupleSpace()
        throws TupleSpaceException
    {
        super("DefaultSpace", TupleSpaceUtil.getDefaultHost());
    }

    /**
     * Delegates so that a named space on the default host gets the same port and configuration as
     * the two-argument form.
     */
    public CastingTupleSpace(String name)
        throws TupleSpaceException
    {
        this(name, TupleSpaceUtil.getDefaultHost());
    }

    public CastingTupleSpace(String name, String tsServer) throws
        TupleSpaceException
    {
        // Port 8200 is fixed here; every space built through this class connects on it, with the
        // shared default configuration.
        super(name, tsServer, 8200, TupleSpaceUtil.getDefaultConfig());
    }

    /**
     * Returns up to <tt>num</tt> <code>Tuple</code>s from the tuple space
     * in a random order.
     * <p/>
     * <p/> If the number of tuples that match the template is less than
     * <code>num</code>, all the matches will be included in the list.
     * <p/>
     * <p/> If it turns out that a tuple is no longer in the tuple space,
     * then that tuple will simply be skipped.
     * <p/>
     * <p/> This is the equivalent to <code>multiTake</code> except that the
     * order of the list will be random.
     *
     * @param template the pattern to look for.
     * @param num      maximum number of tuples to take.
     * @return the list of tuples in random order, empty if none.
     */
    public List randomTakeToList(SuperTuple template, int num)
        throws SRITuplesException
    {
        return (randomGetToList(template, num, true));
    }

    /**
     * Returns up to <tt>num</tt> <code>Tuple</code>s from the tuple space in
     * the form of a list of {@link PrefabTuple}s in a random order.
     * <p/>
     * <p/> If the number of tuples that match the template is less than
     * <code>num</code>, all the matches will be included in the list.
     * <p/>
     * <p/> If it turns out that a tuple is no longer in the tuple space,
     * then that tuple will simply be skipped.
     * <p/>
     * <p/> This is the equivalent to <code>multiTake</code> except that the
     * order of the list will be random and will return a list of prefab tuples.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @param num            maximum number of tuples to take.
     * @return the list of tuples in random order, empty if none.
     * @throws SRITuplesException on space-specific failure.
     */
    public List randomTakeToList(PrefabTuple prefabTemplate, int num)
        throws SRITuplesException
    {
        List tupleList = randomGetToList(prefabTemplate.getTuple(), num, true);
        return (convertListToPrefab(prefabTemplate, tupleList));
    }

    /**
     * Returns up to <tt>num</tt> <code>Tuple</code>s from the tuple space
     * in a random order.
     * <p/>
     * <p/> If the number of tuples that match the template is less than
     * <code>num</code>, all the matches will be included in the list.
     * <p/>
     * <p/> If it turns out that a tuple is no longer in the tuple space,
     * then that tuple will simply be skipped.
     * <p/>
     * <p/> This is the equivalent to <code>multiRead</code> except that the
     * order of the list will be random.
     *
     * @param template the pattern to look for.
     * @param num      maximum number of tuples to read.
     * @return the list of tuples in random order, empty if none.
     */
    public List randomReadToList(SuperTuple template, int num)
        throws SRITuplesException
    {
        return (randomGetToList(template, num, false));
    }

    /**
     * Returns up to <tt>num</tt> <code>Tuple</code>s from the tuple space in
     * the form of a list of {@link PrefabTuple}s in a random order.
     * <p/>
     * <p/> If the number of tuples that match the template is less than
     * <code>num</code>, all the matches will be included in the list.
     * <p/>
     * <p/> If it turns out that a tuple is no longer in the tuple space,
     * then that tuple will simply be skipped.
     * <p/>
     * <p/> This is the equivalent to <code>multiRead</code> except that the
     * order of the list will be random and will return a list of prefab tuples.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @param num            maximum number of tuples to read.
     * @return the list of tuples in random order, empty if none.
     * @throws SRITuplesException on space-specific failure.
     */
    public List randomReadToList(PrefabTuple prefabTemplate, int num)
        throws SRITuplesException
    {
        List tupleList = randomGetToList(prefabTemplate.getTuple(), num, false);
        return (convertListToPrefab(prefabTemplate, tupleList));
    }

    /**
     * Shared body of the random read and take methods. It first reads every match without removing
     * any, then reads or takes chosen tuples one at a time by exact pattern, so a tuple taken by
     * another client in between yields null and is skipped.
     */
    private List
    randomGetToList(SuperTuple tuple, int num, boolean useTake)
    {
        List result = new ArrayList();
        try {
            // A plain multiRead, never a take, even when useTake is set; removal happens per tuple
            // below, so only chosen tuples leave the space.
            List tupleList = getTupleList(tuple, null, false);
            Random rand = new Random();
            // Caps the count at the number of matches, so asking for 10 when 3 match returns at
            // most 3 and rand.nextInt never sees an empty list.
            if (num > tupleList.size()) {
                num = tupleList.size();
            }
            for (int i = 0; i < num; ++i) {
                Tuple oneTuple = (Tuple)
                    tupleList.remove(rand.nextInt(tupleList.size()));
                Tuple gotten;
                if (useTake) {
                    gotten = take(oneTuple);
                } else {
                    gotten = read(oneTuple);
                }
                if (gotten != null) {
                    result.add(gotten);
                } else if (num < tupleList.size()) {
                    ++num;
                }
            }
        } catch (TupleSpaceException e) {
            // just return empty or incomplete list
        }
        return (result);
    }

    /**
     * Returns a list of <code>Tuple</code>s from the tuple space.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     * <p/>
     * <p/> This is more flexible and safer than {@link #multiRead(SuperTuple)}
     * in that it allows you to choose how the list is sorted, which is not the
     * best way to do this (since the space must send all of the tuples to the
     * client, then sort, then truncate).
     *
     * @param template the pattern to look for.
     * @param cmp      a comparator that will sort by a specific field.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     */
    public List multiReadToList(SuperTuple template, TupleComparator cmp)
        throws TupleSpaceException, SRITuplesException
    {
        return (getTupleList(template, cmp, false));
    }

    /**
     * Returns a list of tuples from the tuple space.
     * <p/>
     * <p/> The list is not sorted.  The
     * {@link #multiReadToList(SuperTuple, TupleComparator)} method allows you
     * to sort
     * by specific fields based on your own {@link TupleComparator}.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     *
     * @param template the pattern to look for.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     */
    public List multiReadToList(SuperTuple template)
        throws TupleSpaceException, SRITuplesException
    {
        return (multiReadToList(template, null));
    }

    /**
     * Returns a list of <code>Tuple</code>s from the tuple space after removing
     * all of the matches.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     * <p/>
     * <p/> The method will simply return whatever it found.
     * <p/>
     * <p/> This is more flexible and safer than {@link #multiTake(SuperTuple)}
     * in that it allows you to choose how the list is sorted, which is not the
     * best way to do this (since the space must send all of the tuples to the
     * client, then sort, then truncate).
     *
     * @param template a pattern for the tuples to look for.
     * @param cmp      a comparator that will sort by a specific field.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     */
    public List multiTakeToList(SuperTuple template, TupleComparator cmp)
        throws TupleSpaceException, SRITuplesException
    {
        return (getTupleList(template, cmp, true));
    }

    /**
     * Returns a list of tuples from the tuple space after removing all matches.
     * <p/>
     * <p/> The list is not sorted.  The
     * {@link #multiTakeToList(SuperTuple, TupleComparator)} method
     * allows you to sort by specific fields based on your own
     * {@link TupleComparator}.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     * <p/>
     * <p/> The method will simply return whatever it found.
     *
     * @param template a pattern for the tuples to look for.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     */
    public List multiTakeToList(SuperTuple template)
        throws TupleSpaceException, SRITuplesException
    {
        return (multiTakeToList(template, null));
    }

    /**
     * Returns a list of <code>PrefabTuple</code>s from the tuple space.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     * <p/>
     * <p/> This is more flexible and safer than {@link #multiRead} in that it
     * allows you to choose how the list is sorted, which is not the best way
     * to do this (since the space must send all of the tuples to the
     * client, then sort, then truncate).
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @param cmp            a comparator that will sort by a specific field.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     * @throws SRITuplesException on space-specific failure.
     */
    public List multiReadToList(PrefabTuple prefabTemplate, TupleComparator cmp)
        throws TupleSpaceException, SRITuplesException
    {
        SuperTuple tuple = prefabTemplate.getTuple();
        List tupleList = getTupleList(tuple, cmp, false);
        return (convertListToPrefab(prefabTemplate, tupleList));
    }

    /**
     * Returns a list of <code>PrefabTuple</code>s from the tuple space.
     * <p/>
     * <p/> The list is not sorted.  The
     * {@link #multiReadToList(PrefabTuple, TupleComparator)} method allows
     * you to sort by specific fields based on your own
     * {@link TupleComparator}.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     * @throws SRITuplesException on space-specific failure.
     */
    public List multiReadToList(PrefabTuple prefabTemplate)
        throws TupleSpaceException, SRITuplesException
    {
        return (multiReadToList(prefabTemplate, null));
    }

    /**
     * Returns a list of <code>PrefabTuple</code>s from the tuple space
     * after removing all of the matches.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     * <p/>
     * <p/> The method will simply return whatever it found.
     * <p/>
     * <p/> This is more flexible and safer than {@link #multiTake(SuperTuple)}
     * in that it allows you to choose how the list is sorted, which is not the
     * best way to do this (since the space must send all of the tuples to the
     * client, then sort, then truncate).
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @param cmp            a comparator that will sort by a specific field.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     * @throws SRITuplesException on space-specific failure.
     */
    public List multiTakeToList(PrefabTuple prefabTemplate, TupleComparator cmp)
        throws TupleSpaceException, SRITuplesException
    {
        SuperTuple tuple = prefabTemplate.getTuple();
        List tupleList = getTupleList(tuple, cmp, true);
        return (convertListToPrefab(prefabTemplate, tupleList));
    }

    /**
     * Returns a list of tuples from the tuple space after removing all matches.
     * <p/>
     * <p/> The list is not sorted.  The
     * {@link #multiTakeToList(PrefabTuple, TupleComparator)} method allows
     * you to sort by specific fields based on your own
     * {@link TupleComparator}.
     * <p/>
     * <p/> If no tuples are found, the list will be empty.
     * <p/>
     * <p/> The method will simply return whatever it found.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the list of tuples, empty if none.
     * @throws TupleSpaceException on tube space failure.
     * @throws SRITuplesException on space-specific failure.
     */
    public List multiTakeToList(PrefabTuple prefabTemplate)
        throws TupleSpaceException, SRITuplesException
    {
        return (multiTakeToList(prefabTemplate, null));
    }

    /**
     * Common body for the list-returning reads and takes. A null comparator keeps the order
     * multiRead or multiTake produced; otherwise the whole result is sorted on the client.
     */
    private List
    getTupleList(SuperTuple template, TupleComparator cmp, boolean useTake)
        throws TupleSpaceException
    {
        // With useTake every match is removed from the space before sorting, so a failure after
        // this point loses them.
        Tuple scan = useTake ? multiTake(template) : multiRead(template);
        List tupleList = TupleUtil.tupleToTuples(scan);
        if (cmp != null) {
            Collections.sort(tupleList, cmp);
        }
        return (tupleList);
    }

    /**
     * Builds new instances of the template's runtime class, so that class needs a public
     * no-argument constructor. Null entries are dropped, which can make the result shorter than
     * the input.
     */
    private List
    convertListToPrefab(PrefabTuple prefabTuple, List tupleList)
        throws SRITuplesException
    {
        List prefabList = new ArrayList(tupleList.size());
        Class prefabTupleClass = prefabTuple.getClass();
        for (int i = 0; i < tupleList.size(); ++i) {
            SuperTuple oneTuple = (SuperTuple) tupleList.get(i);
            // Reassigns the parameter; the template's class was captured above, so later
            // iterations are not affected.
            prefabTuple = convertOneToPrefab(prefabTupleClass, oneTuple);
            if (prefabTuple != null) {
                prefabList.add(prefabTuple);
            }
        }
        return (prefabList);
    }

    /**
     * Returns null only for a null tuple. Any instantiation or load failure, including a tuple
     * that fails isValid, is rethrown as SRITuplesException with only the class name.
     */
    private static PrefabTuple
    convertOneToPrefab(Class prefabClass, SuperTuple tuple)
        throws SRITuplesException
    {
        try {
            if (tuple == null) {
                return (null);
            }
            // Uses reflection; abstract classes or classes without an accessible no-argument
            // constructor fail here.
            PrefabTuple prefabTuple = (PrefabTuple) prefabClass.newInstance();
            prefabTuple.loadTuple(tuple);
            return (prefabTuple);
        } catch (Exception e) {
            throw (new SRITuplesException(
                "Failed to instantiate prefab tuple of class: "
                    + prefabClass.getName()));
        }
    }

    /**
     * Identical to {@link #multiRead(com.ibm.tspaces.SuperTuple)} except that
     * it
     * converts the returned {@link Tuple}s into {@link PrefabTuple}s
     * in a {@link Tuple}.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the <code>Tuple</code> containing <code>PrefabTuple</code>s,
     *         otherwise empty.
     * @throws TupleSpaceException on tube space failure.
     * @throws SRITuplesException on space-specific failure.
     */
    public Tuple multiRead(PrefabTuple prefabTemplate)
        throws TupleSpaceException, SRITuplesException
    {
        Tuple tupleOfTuples = multiRead(prefabTemplate.getTuple());
        Class prefabClass = prefabTemplate.getClass();
        return (convertTuplesToPrefabTuples(prefabClass, tupleOfTuples));
    }

    /**
     * Identical to {@link #multiWrite(com.ibm.tspaces.SuperTuple)} except that
     * it converts the given {@link Tuple} of {@link PrefabTuple}s into a
     * {@link Tuple}
     * of {@link Tuple}s before writing.
     *
     * @param tupleOfPrefabTuples the tuples to insert.
     * @return the tuple IDs of the inserted tuples.
     * @throws TupleSpaceException on tube space failure.
     */
    public TupleID[] multiWriteFromPrefab(Tuple tupleOfPrefabTuples)
        throws TupleSpaceException
    {
        return (multiWrite(convertPrefabTuplesToTuple(tupleOfPrefabTuples)));
    }

    /**
     * Identical to {@link #multiTake(com.ibm.tspaces.SuperTuple)} except that
     * it converts the returned {@link Tuple}s into {@link PrefabTuple}s
     * in a {@link Tuple}.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the <code>Tuple</code> containing <code>PrefabTuple</code>s,
     *         otherwise empty.
     * @throws TupleSpaceException on tube space failure.
     * @throws SRITuplesException on space-specific failure.
     */
    public Tuple multiTake(PrefabTuple prefabTemplate)
        throws TupleSpaceException, SRITuplesException
    {
        Tuple tupleOfTuples = multiTake(prefabTemplate.getTuple());
        Class prefabClass = prefabTemplate.getClass();
        return (convertTuplesToPrefabTuples(prefabClass, tupleOfTuples));
    }

    /**
     * Reads a matching <code>PrefabTuple</code> from the tuple space based
     * upon the fields of the <code>prefabTemplate</code>.
     * <p/>
     * <p/> Unlike other methods, this method allows prefab <code>Tuple</code>s
     * to be returned rather than raw <code>Tuple</code>s.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the <code>PrefabTuple</code> we are looking for, null if
     *         none found.
     * @throws TupleSpaceException on tuple space failure.
     */
    public PrefabTuple read(PrefabTuple prefabTemplate)
        throws TupleSpaceException
    {
        return (getPrefabTuple(prefabTemplate, false, false));
    }

    /**
     * This method is identical to {@link #read} however
     * this method may block forever, preserving the order
     * of requests.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the <code>PrefabTuple</code> we are looking for, null if
     *         none found.
     * @throws TupleSpaceException on tuple space failure.
     */
    public PrefabTuple waitToRead(PrefabTuple prefabTemplate)
        throws TupleSpaceException
    {
        return (getPrefabTuple(prefabTemplate, false, true));
    }

    /**
     * Identical to {@link #read}, except it removes the tuple as it is returned
     * and returns a null if not found.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the <code>PrefabTuple</code> we are looking for, null if
     *         none found.
     * @throws TupleSpaceException on tuple space failure.
     */
    public PrefabTuple take(PrefabTuple prefabTemplate)
        throws TupleSpaceException
    {
        return (getPrefabTuple(prefabTemplate, true, false));
    }

    /**
     * This method is identical to {@link #take} however this method may block
     * forever, preserving the order of requests.
     *
     * @param prefabTemplate a pattern for the tuples in the form of a
     *                       <code>PrefabTuple</code> to look for.
     * @return the <code>PrefabTuple</code> we are looking for, null if
     *         none found.
     * @throws TupleSpaceException on tuple space failure.
     */
    public PrefabTuple waitToTake(PrefabTuple prefabTemplate)
        throws TupleSpaceException
    {
        return (getPrefabTuple(prefabTemplate, true, true));
    }

    /**
     * Based on the incoming <code>SuperTuple</code> that is used as a
     * template, this method looks for the most recently timestamped
     * <code>SuperTuple</code> that matches the same.
     * <p/>
     * <p/> May be slow for a large tuple space.
     * <p/>
     * <p/> This method is tuple based instead of prefab tuple based.
     *
     * @param template a template for the most recent match
     * @return the matching <code>SuperTuple</code>, otherwise null if none
     *         were found.
     * @throws TupleSpaceException on tuple space failure.
     */
    public SuperTuple readLast(SuperTuple template)
        throws TupleSpaceException, SRITuplesException
    {
        // The timestamp comparator sorts newest first, so index 0 is the most recent match. Every
        // match is fetched and sorted on each call.
        List tupleList = multiReadToList(template, sCmpTimestamp);
        if (tupleList.isEmpty()) {
            return (null);
        }
        return ((SuperTuple) tupleList.get(0));
    }

    /**
     * Based on the incoming <code>PrefabTuple</code> that is used as a
     * template, this method looks for the most recently timestamped
     * <code>PrefabTuple</code> that matches the same.
     * <p/>
     * <p/> May be <em>very</em> slow for a large tuple space, because this
     * will pull back every matching entry on every
     * request to find the one and only result.
     * <p/>
     * <p/> This method is prefab tuple based instead of tuple based.
     *
     * @param prefabTemplate a template for the most recent match
     * @return the matching <code>PrefabTuple</code>, otherwise null if none
     *         were found.
     * @throws TupleSpaceException on tuple space failure.
     */
    public PrefabTuple readLast(PrefabTuple prefabTemplate)
        throws TupleSpaceException, SRITuplesException
    {
        SuperTuple last = readLast(prefabTemplate.getTuple());
        if (last == null) {
            return (null);
        }
        return (convertOneToPrefab(prefabTemplate.getClass(), last));
    }

    /**
     * Unlike the list methods, this loads the result into the caller's template object itself and
     * returns that same object, so the template is overwritten. It returns null, leaving the
     * template untouched, when nothing matches. A tuple failing isValid throws TupleSpaceException
     * from loadTuple.
     */
    private PrefabTuple
    getPrefabTuple
        (PrefabTuple prefabTuple, boolean useTake, boolean wait)
        throws TupleSpaceException
    {
        Tuple tuple = prefabTuple.getTuple();
        if (useTake) {
            tuple = wait ? waitToTake(tuple) : take(tuple);
        } else {
            tuple = wait ? waitToRead(tuple) : read(tuple);
        }
        if (tuple == null) {
            return (null);
        }
        prefabTuple.loadTuple(tuple);
        return (prefabTuple);
    }

//
// Convenience methods for prefab tuple based methods.
//

    /**
     * Identical to {@link #write} except that it allows you to pass a
     * subclass of {@link com.lorsalix.tuples.common.tuple.PrefabTuple}
     * instead of a {@link Tuple}.
     *
     * @param prefabTuple the tuple to store.
     * @return the unique tuple ID (can be used with {@link #update}).
     * @throws TupleSpaceException on tube space failure.
     */
    public TupleID write(PrefabTuple prefabTuple)
        throws TupleSpaceException
    {
        return (write(prefabTuple.getTuple()));
    }

    /**
     * Identical to {@link #countN} except that it allows you to pass a
     * subclass of {@link com.lorsalix.tuples.common.tuple.PrefabTuple}
     * instead of a {@link Tuple}.
     *
     * @param prefabTuple the pattern to count the matches of.
     * @return the number of matching tuples.
     * @throws TupleSpaceException on tube space failure.
     */
    public int countN(PrefabTuple prefabTuple)
        throws TupleSpaceException
    {
        return (countN(prefabTuple.getTuple()));
    }

    /**
     * Identical to {@link #count} except that it allows you to pass a
     * subclass of {@link com.lorsalix.tuples.common.tuple.PrefabTuple}
     * instead of a {@link Tuple}.
     *
     * @param prefabTemplate the pattern to find the number of matches.
     * @return the number of matching tuples (no fields, just a count).
     * @throws TupleSpaceException on tube space failure.
     */
    public Tuple count(PrefabTuple prefabTemplate)
        throws TupleSpaceException
    {
        return (count(prefabTemplate.getTuple()));
    }

    /**
     * Identical to {@link #delete} except that it allows you to pass a
     * subclass of {@link com.lorsalix.tuples.common.tuple.PrefabTuple}
     * instead of a {@link Tuple}.
     *
     * @param prefabTemplate the pattern to look for while deleting the
     *                       tuple.
     * @return 0 or 1 depending on the existence of a tuple based on the
     *         template.
     * @throws TupleSpaceException on tube space failure.
     */
    public int delete(PrefabTuple prefabTemplate)
        throws TupleSpaceException
    {
        return (delete(prefabTemplate.getTuple()));
    }

    /**
     * Identical to {@link #update} except that it allows you to pass a
     * subclass of {@link com.lorsalix.tuples.common.tuple.PrefabTuple}
     * instead of a {@link Tuple}.
     *
     * @param prefabReplacer the tuple to replace the template.
     * @return the TupleID of the updated tuple.
     * @throws TupleSpaceException on tube space failure.
     */
    public TupleID update(PrefabTuple prefabReplacer)
        throws TupleSpaceException
    {
        return (update(prefabReplacer.getTuple()));
    }

    /**
     * Identical to the <code>Tuple</code>-based
     * {@link #multiWrite(com.ibm.tspaces.SuperTuple)} call except that
     * this method allows you to pass a <code>List</code> of
     * {@link com.lorsalix.tuples.common.tuple.PrefabTuple}s instead of a
     * {@link Tuple}, where each <code>PrefabTuple</code> will be written out as
     * a single
     * {@link com.ibm.tspaces.Field}.
     *
     * @param prefabList the list of tuples to write out as a tuple of tuples.
     * @return the list of unique IDs for the new tuples (in order).
     * @throws TupleSpaceException on tube space failure.
     */
    public TupleID[] multiWriteFromList(List prefabList)
        throws TupleSpaceException
    {
        return (multiWrite(convertListToPrefabTuples(prefabList)));
    }

    /**
     * Identical to
     * {@link #multiUpdate(com.ibm.tspaces.SuperTuple)} except this method
     * assumes that every {@link com.ibm.tspaces.Field}'s value will
     * contain an implementation of {@link PrefabTuple}.
     *
     * @param tupleOfPrefabTuples the list to update as a tuple of tuples.
     * @return the list of unique IDs for the new tuples (in order).
     * @throws TupleSpaceException on tube space failure.
     */
    public TupleID[] multiUpdateFromPrefab(Tuple tupleOfPrefabTuples)
        throws TupleSpaceException
    {
        return (multiUpdate(convertPrefabTuplesToTuple(tupleOfPrefabTuples)));
    }

    /**
     * Identical to
     * {@link #multiUpdate(com.ibm.tspaces.SuperTuple)} except this method
     * allows you to pass in a <code>List</code> of
     * {@link com.lorsalix.tuples.common.tuple.PrefabTuple}s instead of a
     * {@link Tuple}, where each <code>PrefabTuple</code> will be written out as
     * a single
     * {@link com.ibm.tspaces.Field}.
     *
     * @param prefabList List of <code>PrefabTuple</code>s to update.
     * @return the list of updated TupleIDs.
     * @throws TupleSpaceException on tube space failure.
     */
    public TupleID[] multiUpdateFromList(List prefabList)
        throws TupleSpaceException
    {
        return (multiUpdate(convertListToPrefabTuples(prefabList)));
    }

    /**
     * Each PrefabTuple becomes one nested Tuple field, in list order, matching the order of the
     * IDs multiWrite returns. Non-PrefabTuple elements throw ClassCastException.
     */
    private static Tuple convertListToPrefabTuples(List prefabList)
        throws TupleSpaceException
    {
        Tuple tuple = new Tuple();
        Iterator iter = prefabList.iterator();
        while (iter.hasNext()) {
            PrefabTuple onePrefabTuple = (PrefabTuple) iter.next();
            tuple.add(onePrefabTuple.getTuple());
        }
        return (tuple);
    }

    /**
     * Expects every field value to be a PrefabTuple; any other value throws ClassCastException.
     */
    private static Tuple
    convertPrefabTuplesToTuple(Tuple tupleOfPrefabTuples)
        throws TupleSpaceException
    {
        Tuple tuple = new Tuple();
        Iterator iter = tupleOfPrefabTuples.iterator();
        while (iter.hasNext()) {
            Field oneField = (Field) iter.next();
            PrefabTuple onePrefabTuple = (PrefabTuple) oneField.getValue();
            tuple.add(onePrefabTuple.getTuple());
        }
        return (tuple);
    }

    /**
     * Each field value must be a Tuple. A null value yields a null entry rather than being
     * skipped, unlike convertListToPrefab.
     */
    private static Tuple
    convertTuplesToPrefabTuples(Class prefabClass, Tuple tupleOfTuples)
        throws TupleSpaceException, SRITuplesException
    {
        Tuple tupleOfPrefabTuples = new Tuple();
        Iterator iter = tupleOfTuples.iterator();
        while (iter.hasNext()) {
            Field field = (Field) iter.next();
            PrefabTuple prefabTuple = convertOneToPrefab(prefabClass,
                                                         (Tuple) field
                                                             .getValue());
            tupleOfPrefabTuples.add(prefabTuple);
        }
        return (tupleOfPrefabTuples);
    }

    /**
     * This update method will first delete the tuple that
     * matches the TupleID pattern then write the given
     * PrefabTuple, using the TupleID instead of the table
     * name.
     *
     * @param tupleID     Contains the old tuples unique tuple ID.
     * @param prefabTuple Contains the new replacement tuple.
     * @return the new tuple ID if all goes well.
     */
    public TupleID update(TupleID tupleID, PrefabTuple prefabTuple)
        throws TupleSpaceException
    {
        return (update(tupleID, prefabTuple.getTuple()));
    }

    /**
     * Updates the tuple matching the template with the given
     * replacement tuple.
     *
     * @param prefabTemplate Contains the older tuples info
     * @param prefabReplacer Contains the new replacement tuple.
     * @return the new tuple ID if all goes well.
     */
    public TupleID update(PrefabTuple prefabTemplate,
                          PrefabTuple prefabReplacer)
        throws TupleSpaceException
    {
        return (update(prefabTemplate.getTuple(),
                       prefabReplacer.getTuple()));
    }

    /**
     * Updates the tuple matching the template with the given
     * replacement tuple.
     *
     * @param template       Contains the older tuples info
     * @param prefabReplacer Contains the new replacement tuple.
     * @return the new tuple ID if all goes well.
     */
    public TupleID update(SuperTuple template,
                          PrefabTuple prefabReplacer)
        throws TupleSpaceException
    {
        return (update(template, prefabReplacer.getTuple()));
    }
}
