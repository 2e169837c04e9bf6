/*
 * Leaf node of the search index that maps each key to the IDs stored under it. The keys are held
 * by IndexNode, and the parallel values array holds either a single ID or an IdCollection at the
 * same index. insert and remove find the key with search, then add or drop the key and value
 * together or pass the ID on to the collection. A second distinct ID under one key turns the
 * single value into a collection whose class depends on the IdType node type ('A', 'L' or 'S').
 * writeTo and the streaming constructor share one binary layout, and a cached memory estimate is
 * reset after each mutation.
 */
package com.inet.search.index;

import com.inet.cache.MemorySize;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class IdSource<ID> extends IndexNode<ID>
{

    /**
     * Parallel to the keys in IndexNode: entry i holds the IDs for key i, as a bare ID when there
     * is one and as an IdCollection when there are more.
     */
    private Object @Nonnull [] values;

    /**
     * Handed to the disk-extended sets created for node type 'S' so they can reach the node store.
     */
    @Nonnull
    private final WeakReference<NodeStore<ID>> storeRef;

    private final IdType<?> idType;

    /**
     * Cached result of getSizeInMemory; 0 means not computed, and each mutating path sets it back
     * to 0.
     */
    private int cachedSize;

    /**
     * Creates an empty leaf with no keys and no values.
     */
    IdSource( WeakReference<NodeStore<ID>> storeRef, IdType<?> idType )
    {
        this(storeRef, new Object[0], new Object[0], idType);
    }

    /**
     * @param values the IDs
     * @param idType the IDtype
     */
    private IdSource( WeakReference<NodeStore<ID>> storeRef,
                      Object @Nonnull [] keys,
                      Object @Nonnull [] values,
                      IdType<?> idType )
    {
        // The keys and values arrays must have equal length and matching order, because every
        // position in one is used as an index into the other.
        super(keys);
        this.values = values;
        this.storeRef = storeRef;
        this.idType = idType;

    }

    /**
     * Load at creation
     * 
     * @throws IOException
     */
    IdSource( @Nonnull WeakReference<NodeStore<ID>> storeRef,
              Bon bon,
              InputStream stream,
              IdType<?> idType,
              Class<?> keyType,
              int nodeType )
        throws IOException
    {
        // Keys are read first by the superclass, then the values in the format selected by
        // nodeType, which matches the order in which writeTo writes them after the type character.
        super(bon, stream, keyType); // keys
        this.storeRef = storeRef;
        this.idType = idType;
        final Class valueClass = idType.getType();// value-Type,
        switch (nodeType)
        {
            // Each entry was stored as an int array. One element is unwrapped, so [7] becomes
            // Integer 7, while [3, 9] becomes a SortedIntArraySet, matching what insert keeps in
            // memory.
            case 'A':
            {
                Object[] arr = bon.fromBinary(stream, Object[].class, int[].class);
                this.values = arr;
                for (int i = 0, len = arr.length; i < len; i++)
                {
                    int[] intarr = (int[])arr[i];
                    if (intarr.length == 1)
                    {
                        arr[i] = Integer.valueOf(intarr[0]);
                    }
                    else
                    {
                        arr[i] = new SortedIntArraySet(intarr);
                    }
                }
                break;
            }
            // Each entry is read as a ProbingSet of the ID class, and single-element sets are
            // unwrapped to the bare ID so that a lone ID looks the same as after insert.
            case 'L':
            {
                Object[] arr = bon.fromBinary(stream, Object[].class, new JsonParameterizedType(ProbingSet.class, valueClass));
                this.values = arr;
                for (int i = 0, len = arr.length; i < len; i++)
                {
                    ProbingSet set = (ProbingSet)arr[i];
                    if (set.size() == 1)
                    {
                        arr[i] = set.getFirst();
                    }
                }

                break;
            }
            case 'S':
            {
                // The per-entry type bytes come before the values: 1 means a single value, 2 means
                // an in-memory array, 3 means a file id.
                byte[] typeArr = bon.fromBinary(stream, byte[].class);
                boolean isIntType = valueClass == Integer.class;
                Class arrayType = isIntType ? int[].class : valueClass.arrayType();
                // Bon cannot tell the element types of a mixed Object[] by itself, so this
                // resolver picks each element's type from typeArr at the same index. Integer IDs
                // use int[] rather than Integer[].
                JsonTypeResolver resolver = new JsonTypeResolver()
                {

                    @Override
                    protected Type getArrayValueType( Object @Nonnull [] array, int index, Type arrayComponentType )
                    {
                        if (arrayComponentType == Object.class)
                        {
                            switch (typeArr[index])
                            {
                                case 1:
                                    return valueClass;
                                case 2:
                                    return arrayType;
                                case 3:
                                    return Integer.class;
                                default:
                                    break;
                            }
                        }
                        return arrayComponentType;
                    }
                };
                Object[] arr = (Object[])bon.fromBinary(stream, Object[].class, null, resolver);
                this.values = arr;
                int len = values.length;
                // Turns the arrays and file ids into disk-extended sets that share storeRef, while
                // single values (type 1) stay as they are.
                for (int i = 0; i < len; i++)
                {
                    switch (typeArr[i])
                    {
                        case 1:
                            break;
                        case 2:
                            if (isIntType)
                            {
                                arr[i] = new IntDiskExtendedSet((WeakReference)storeRef, (int[])arr[i]);
                            }
                            else
                            {
                                arr[i] = new DiskExtendedSet((WeakReference)storeRef, (Object[])arr[i]);
                            }
                            break;
                        case 3:
                            if (isIntType)
                            {
                                arr[i] = new IntDiskExtendedSet((WeakReference)storeRef, (Integer)arr[i]);
                            }
                            else
                            {
                                arr[i] = new DiskExtendedSet((WeakReference)storeRef, (Integer)arr[i], valueClass);
                            }

                            break;
                        default:
                            throw new IOException("Unknown save type: " + nodeType);
                    }
                }
                break;
            }
            default:
                throw new IOException("Unknown node type: " + nodeType);

        }

    }

    @Override
    boolean isBranch()
    {
        return false;
    }

    @Override
    void writeTo( Bon bon, OutputStream stream ) throws IOException
    {
        int len = values.length;
        Object[] valueArray = this.values;
        Object[] valuesOut = new Object[len];
        // Writes the type character, then the keys through the superclass, then the values, which
        // is the same order the loading constructor reads them.
        char valueType = this.idType.getNodeType();
        stream.write(valueType);
        super.writeTo(bon, stream);

        switch (valueType)
        {
            case 'A':
            {
                // Each entry is written as an array so the reader can treat all entries alike. A
                // ProbingSet is sorted into an array, and a bare ID becomes a one-element array
                // that the reader unwraps again.
                for (int i = 0; i < len; i++)
                {
                    Object type = valueArray[i];
                    // The class is compared exactly, so a subclass of these sets falls through to
                    // the single-value branch.
                    if (type.getClass() == SortedIntArraySet.class)
                    {
                        valuesOut[i] = type;
                    }
                    else if (type.getClass() == ProbingSet.class)
                    {
                        Object[] objs = ((ProbingSet)type).toArray();
                        Arrays.sort(objs);
                        valuesOut[i] = objs;
                    }
                    else
                    {
                        valuesOut[i] = new Object[] {type};
                    }
                }
                break;
            }
            case 'L':
            {
                // ProbingSets are written as they are, and bare IDs are wrapped in one-element
                // arrays. On reading, sets of size 1 are unwrapped back to bare IDs.
                for (int i = 0; i < len; i++)
                {
                    Object type = valueArray[i];
                    if (type.getClass() == ProbingSet.class)
                    {
                        valuesOut[i] = type;
                    }
                    else
                    {
                        valuesOut[i] = new Object[] {type};
                    }
                }
                break;
            }
            case 'S':
            {
                // 1-single value, 2-values in memory, 3-file id
                byte[] typeArrOut = new byte[len];
                for (int i = 0; i < len; i++)
                {
                    Object type = valueArray[i];
                    // A set with no file id has all its values in memory and writes its first page
                    // inline (type 2). A set with a file id writes only that id (type 3).
                    if (type.getClass() == DiskExtendedSet.class)
                    {
                        DiskExtendedSet set = (DiskExtendedSet)type;
                        Integer id = set.getFileID();
                        if (id == null)
                        { // Values in memory
                            typeArrOut[i] = 2;
                            valuesOut[i] = set.getFirstPageValues();
                        }
                        else
                        { // Values on disk
                            typeArrOut[i] = 3;
                            valuesOut[i] = id;
                        }
                    }
                    else if (type.getClass() == IntDiskExtendedSet.class)
                    {
                        IntDiskExtendedSet set = (IntDiskExtendedSet)type;
                        Integer id = set.getFileId();
                        if (id == null)
                        { // Values in memory
                            typeArrOut[i] = 2;
                            valuesOut[i] = set.toArray();
                        }
                        else
                        { // Values on disk
                            typeArrOut[i] = 3;
                            valuesOut[i] = id;
                        }
                    }
                    else
                    {
                        // Store as a single value
                        valuesOut[i] = type;
                        typeArrOut[i] = 1;
                    }

                }
                // The type bytes must come before the values, because the reader's resolver needs
                // them to decode each element.
                bon.toBinary(typeArrOut, stream);
                break;
            }
        }
        bon.toBinary(valuesOut, stream);

    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    ChangeResult insert( @Nonnull Object newValue, @Nullable Comparable<?> key )
    {
        // A negative result encodes the insertion point as -pos - 1. For example, pos = -3 means
        // the new key belongs at index 2.
        int pos = search(key);
        if (pos < 0)
        {
            int insertionPoint = -pos - 1;
            // The key and its ID are inserted at the same index so the keys and values arrays stay
            // parallel.
            insertAt(insertionPoint, key);
            this.values = insertInto(values, insertionPoint, newValue);
            cachedSize = 0;
            return ChangeResult.Changed; // Insert new key into this node
        }

        Object prevValue = this.values[pos];
        // When the key already has a collection, the ID goes to that collection, and the size
        // cache is dropped only if the collection reports a change.
        if (prevValue instanceof IdCollection)
        {
            ChangeResult change = ((IdCollection)prevValue).insert(newValue);
            if (change != ChangeResult.NoChanges)
            {
                cachedSize = 0; // Recalculate memory-size
            }
            return change;
        }
        // The same ID under the same key is a duplicate, so nothing is stored.
        if (prevValue.equals(newValue))
        {
            return ChangeResult.NoChanges; //Double search-value
        }
        // A second distinct ID for the key replaces the bare value with a collection. Type 'A'
        // uses a sorted int set, 'S' uses a disk-extended set (an int variant for Integer IDs),
        // and 'L' or any other type uses a ProbingSet.
        IdCollection prevCollection;
        switch (idType.getNodeType())
        {
            case 'A':
                prevCollection = new SortedIntArraySet();
                break;
            case 'S':
                Class<?> type = idType.getType();
                if (type == Integer.class)
                {
                    prevCollection = new IntDiskExtendedSet((WeakReference)storeRef);
                }
                else
                {
                    prevCollection = new DiskExtendedSet(storeRef);
                }
                break;
            default:
                prevCollection = new ProbingSet();
                break;
        }
        // The old ID goes in before the new one, and the collection then takes the old value's
        // slot.
        prevCollection.insert(prevValue);// Old id
        prevCollection.insert(newValue);// New id
        this.values[pos] = prevCollection;
        cachedSize = 0;
        return ChangeResult.Changed;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    ChangeResult remove( @Nonnull Object removeValue, @Nullable Comparable<?> key )
    {
        // A negative position means the key is absent, so there is nothing to remove.
        int pos = search(key);
        if (pos >= 0)
        {
            Object prevValue = this.values[pos];
            if (prevValue instanceof IdCollection)
            {
                ChangeResult change = ((IdCollection)prevValue).delete(removeValue);
                if (change == ChangeResult.NoChanges)
                {
                    return ChangeResult.NoChanges;
                }
                // A collection that still holds IDs keeps its key. A collection that became empty
                // is dropped together with its key, so no key is left with zero IDs.
                if (((IdCollection<Object>)prevValue).size() > 0)
                {
                    cachedSize = 0; // Recalculate memory-size
                    return change;
                }
                removeAt(pos);
                this.values = removeFrom(values, pos);
            }
            else if (prevValue.equals(removeValue))
            {
                removeAt(pos);
                this.values = removeFrom(values, pos);
            }
            cachedSize = 0;
            return ChangeResult.Changed;
        }
        return ChangeResult.NoChanges;
    }

    @Override
    @SuppressWarnings({"rawtypes","unchecked"})
    boolean matchRange( int startPos, int endPos, Object value, SearchCondition condition, SearchResultHolder<?> processor,
                        String fieldname, String ignoredValue )
    {
        // Walks positions startPos (inclusive) to endPos (exclusive). Null keys are passed on only
        // for Equals and Unequals and skipped for other operators. Every entry is handed to the
        // processor with hit set when its key equals value, and a false return from the processor
        // stops the walk and is returned.
        for (int i = startPos; i < endPos; i++)
        {
            Object actValue = getValue(i);
            if (actValue == null)
            {
                switch (condition.getOperator())
                {
                    case Equals:
                    case Unequals:
                        break;
                    default:
                        continue;
                }
            }
            boolean hit = Objects.equals(actValue, value);
            if (!processor.addEach(values[i], hit, fieldname, ignoredValue, condition))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    @SuppressWarnings({"rawtypes","unchecked"})
    boolean matchAll( SearchResultHolder<?> processor, String fieldname, SearchCondition condition )
    {
        // Reports every entry whose key is neither null nor the empty string as a hit, and stops
        // early when the processor returns false.
        for (int i = 0; i < values.length; i++)
        {
            Object actValue = getValue(i);
            if (actValue != null && !"".equals(actValue))
            {
                if (!processor.addEach(values[i], true, fieldname, "", condition))
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    int count()
    {
        // Number of keys, which equals the number of value entries.
        return this.values.length;
    }

    @Override
    ResultSnapshot split()
    {
        ResultSnapshot result = new ResultSnapshot();
        // The left half gets length / 2 entries, rounded down. For example, 5 entries split into
        // positions 0–1 on the left and 2–4 on the right.
        int len = this.values.length / 2;

        //Split values
        Object[] value1 = valuesBetween(0, len);
        result.leftSeries = new IdSource<>(storeRef, value1, Arrays.copyOfRange(this.values, 0, len), idType);
        result.rightSeries = new IdSource<>(storeRef,
                                            valuesBetween(len, this.values.length),
                                            Arrays.copyOfRange(this.values, len, this.values.length),
                                            idType);

        // The last key of the left half becomes the separator handed back to the caller.
        result.payload = value1[value1.length - 1];

        return result;
    }

    /**
     * Returns the stored entry as is, which is either a bare ID or an IdCollection.
     */
    Object rawAt( int pos )
    {
        return this.values[pos];
    }

    /** {@inheritDoc} */
    @Override
    public long getSizeInMemory()
    {
        // A positive cached value is returned without walking the entries again.
        int ms = cachedSize;
        if (ms > 0)
        {
            return ms;
        }

        // The estimate is 32 bytes plus the keys from the superclass, 4 bytes per value slot, and
        // for each entry either one ID size or what the collection reports through memorySizeFor.
        // With 3 bare IDs of size s, the result is 32 + keys + 12 + 3s.
        ms = 32 // base object size (length, pointer)
            + (int)super.getSizeInMemory();

        ms += values.length * 4;

        Class<?> idType = this.idType.getType();
        int idSize = MemorySize.getSizeOfClass(idType);
        Object[] arr = values;
        for (int i = 0, len = arr.length; i < len; i++)
        {
            Object collection = arr[i];
            if (collection instanceof IdCollection)
            {
                ms += ((IdCollection<?>)collection).memorySizeFor(idSize);
            }
            else
            {
                ms += idSize;
            }
        }

        // The result is always at least 32, so a computed size is never mistaken for the
        // empty-cache value 0.
        cachedSize = ms;
        return ms;
    }

    @Override
    void dump( PrintStream out, String space ) throws IOException
    {

        // Prints each key followed by its IDs, with each collection member followed by a comma.
        // Any Throwable is printed to the same stream instead of being thrown.
        try
        {
            for (int i = 0, endIdx = values.length; i < endIdx; i++)
            {
                Object key = getValue(i);
                // This local named values shadows the field and holds only the entry at index i.
                Object values = this.values[i];
                out.print(space);
                out.print(key);
                out.print(": ");

                if (values instanceof IdCollection)
                {
                    Iterator it = ((IdCollection)values).iterator();
                    while (it.hasNext())
                    {
                        Object id = it.next();
                        out.print(id);
                        out.print(',');

                    }
                    out.println();
                }
                else
                {
                    out.println(values);
                }
            }
        }
        catch( Throwable t )
        {
            t.printStackTrace(out);
        }
    }
}
