package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSLogTypes;
import com.ibm.tspaces.server.TSLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The indexes of a TSMMDB, each a TTreeRoot known by its name.
 * <p>
 * An index named after a field holds the tuples that have a field of that
 * name.  Such an index is made by indexCreate, or the first time a tuple
 * with a named field is stored; a name created with the NoIndex option is
 * never indexed.  The "Structure Index" and "TimeStamp Index" hold every
 * tuple, keyed by its structure name or its time stamp.
 */
class IndexManager implements TSLogTypes {

  private final TSMMDB _db;

  /** TTreeRoot by index name */
  private final HashMap _indexes = new HashMap();

  /** names that are not indexed */
  private final HashSet _noIndex = new HashSet();

  private static final String _className = "com.ibm.tspaces.server.tsmmdb.IndexManager";
  private static final TSLogger _log = TSLogger.getLogger();

  IndexManager(TSMMDB db) {
    _db = db;
  }

  /** @return the TTreeRoot of the index, or null */
  Object getIndex(String name) {
    return _indexes.get(name);
  }

  /**
   * Creates an index.  The ConfigTuple may ask for a Unique index, or for
   * NoIndex.  With rebuild the tuples already stored are indexed.
   *
   * @throws TupleSpaceException if the key class cannot be indexed, or a
   *   unique index meets a duplicate key while it is built
   */
  void indexCreate(String name, Class keyClass, ConfigTuple ct, Boolean rebuild)
      throws TupleSpaceException {
    // A NoIndex option wins over Unique: the name is dropped from the indexes and never indexed.
    boolean unique = (ct != null) && ct.getOptionBoolean(ConfigTuple.INDEX_UNIQUE, false);
    if (ct != null && ct.getOptionBoolean(ConfigTuple.NO_INDEX, false)) {
      _indexes.remove(name);
      _noIndex.add(name);
      return;
    }
    TTreeRoot index = new TTreeRoot(keyClass, name, _db, unique);
    _noIndex.remove(name);
    // The new index replaces any index of the same name before the rebuild, so previous is kept to
    // restore it.
    Object previous = _indexes.put(name, index);
    if (rebuild != null && rebuild.booleanValue()) {
      MMTupleID id = new MMTupleID();
      try {
        // The rebuild probes every offset of every partition, up to _partCount times _MAX_RECORDS
        // fetches, and skips empty slots.
        for (int part = 0; part < _db._partCount; part++) {
          for (int off = 0; off < Partition._MAX_RECORDS; off++) {
            id._partitionNumber = part;
            id._offset = off;
            SuperTuple t = ((Partition) _db._partTable[part]).fetchTuple(id);
            if (t != null) {
              insert(index, t, part, off);
            }
          }
        }
      } catch (TupleSpaceException e) {
        // A failed rebuild, such as a duplicate key in a unique index, puts back what the name had
        // before.
        if (previous != null) {
          _indexes.put(name, previous);
        } else {
          _indexes.remove(name);
        }
        throw e;
      }
    }
  }

  /**
   * @return (name, key class name, unique, item count), (name, "NoIndex"),
   *   or null for an unknown name
   */
  Tuple indexStatus(String name) throws TSMMDBException {
    TTreeRoot index = (TTreeRoot) _indexes.get(name);
    try {
      if (index != null) {
        return new Tuple(name, index.getKeySpec()._class.getName(),
                         Boolean.valueOf(index._unique), new Integer(index.getItemCount()));
      }
      if (_noIndex.contains(name)) {
        return new Tuple(name, ConfigTuple.NO_INDEX);
      }
    } catch (TupleSpaceException e) {
      throw new TSMMDBException("IndexStatus", e);
    }
    return null;
  }

  void indexDestroy(String name) {
    _indexes.remove(name);
    _noIndex.remove(name);
  }

  /**
   * Indexes a stored tuple: in every index of its field names, made at need,
   * and in the structure and time stamp indexes.
   */
  void indexTuple(SuperTuple t, int part, int off) throws TupleSpaceException {
    for (int i = 0; i < t.numberOfFields(); i++) {
      Field f = t.getField(i);
      String name = f.getName();
      // Names that already have an index or are marked NoIndex are left alone. The key class comes
      // from the first value seen for the name.
      if (name == null || f.getValue() == null || _indexes.containsKey(name)
          || _noIndex.contains(name)) {
        continue;
      }
      try {
        _indexes.put(name, new TTreeRoot(f.getValue().getClass(), name, _db, false));
      } catch (TupleSpaceException e) {
        // a value that cannot be a key: the name is not indexed
        if (TSLogger.traceOn) {
          _log.exception(532484L, _className, "indexTuple", e);
        }
        // The name is marked NoIndex so later tuples never retry a class that cannot be a key.
        _noIndex.add(name);
      }
    }
    // This set records the indexes that already hold the tuple, so a failure can take it back out
    // of them.
    HashSet done = new HashSet();
    for (Iterator it = _indexes.values().iterator(); it.hasNext();) {
      TTreeRoot index = (TTreeRoot) it.next();
      try {
        insert(index, t, part, off);
      } catch (TupleSpaceException e) {
        // the tuple is not stored: take it out of the indexes it went into
        for (Iterator d = done.iterator(); d.hasNext();) {
          // The failing index has already undone its own partial entries in insert.
          remove((TTreeRoot) d.next(), new MMTupleID(part, off), t);
        }
        throw e;
      }
      done.add(index);
    }
  }

  /** Removes a tuple, still stored at mmTID, from its indexes. */
  void deleteTuple(MMTupleID mmTID, SuperTuple t) {
    for (Iterator it = _indexes.values().iterator(); it.hasNext();) {
      remove((TTreeRoot) it.next(), mmTID, t);
    }
  }

  private void remove(TTreeRoot index, MMTupleID mmTID, SuperTuple t) {
    try {
      // The structure and time stamp indexes hold one entry per tuple, keyed by its place.
      if (isSpecial(index)) {
        index.tTreeDelete(mmTID);
        return;
      }
      // The other indexes hold one entry per matching field, so t must have the fields it had when
      // it was indexed.
      for (int i = 0; i < t.numberOfFields(); i++) {
        if (indexes(index, t.getField(i))) {
          index.tTreeDelete(new IndexTupleID(mmTID._partitionNumber, mmTID._offset, i));
        }
      }
    } catch (TupleSpaceException e) {
      // Errors are logged, not thrown, so the tuple still leaves the other indexes.
      _log.exception(12804L, _className, "deleteTuple", e);
    }
  }

  private void insert(TTreeRoot index, SuperTuple t, int part, int off)
      throws TupleSpaceException {
    if (isSpecial(index)) {
      index.tTreeInsert(new MMTupleID(part, off));
      return;
    }
    for (int i = 0; i < t.numberOfFields(); i++) {
      if (indexes(index, t.getField(i))) {
        try {
          index.tTreeInsert(new IndexTupleID(part, off, i));
        } catch (TupleSpaceException e) {
          // This undoes the entries of earlier fields so the index holds none of this tuple.
          for (int j = 0; j < i; j++) {
            if (indexes(index, t.getField(j))) {
              index.tTreeDelete(new IndexTupleID(part, off, j));
            }
          }
          throw e;
        }
      }
    }
  }

  private static boolean isSpecial(TTreeRoot index) {
    return index.getKeySpec()._isStructIndex || index.getKeySpec()._isTimeStampIndex;
  }

  /**
   * @return true if the field belongs in the index: its name and a key of its
   *   class; a null value is a key too, found by an IndexQuery for null
   */
  private static boolean indexes(TTreeRoot index, Field f) {
    // Formal fields are never keys; the field's name and type must both fit the index.
    return index._indexName.equals(f.getName()) && !f.isFormal()
        && index.getKeySpec().isCompatible(f.getType());
  }
}
