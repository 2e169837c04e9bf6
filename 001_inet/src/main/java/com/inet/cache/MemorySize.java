package com.inet.cache;

import com.inet.id.GUID;
import com.inet.shared.utils.Version;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface to determine the size of an object in memory. The problem is that to know the size of an object at
 * run time is hard. The object can be a complex graph.
 */
public interface MemorySize {

    /**
     * Estimated bytes per char: 2 up to Java 8, and 1 from Java 9 on, where Latin-1 strings use
     * one byte per char.
     */
    int CHAR_SIZE = Version.getJavaVersion().getMajor() <= 8 ? 2 : 1;

    /**
     * @return the size of this object in memory.
     */
    long getSizeInMemory();

    int OBJECT_HEADER_SIZE = 12;

    int ARRAY_HEADER_SIZE = 16;

    int REFERENCE_SIZE = 4;

    /**
     * The size of an object for memory heuristic. The result is not very exact but it will be fast than using a heap
     * dump and reflection.
     *
     * @param obj the object to measure
     * @return the size in bytes
     */
    public static long getSizeOfObject( Object obj ) {
        if ( obj == null ) {
            return 0;
        }
        if ( obj instanceof MemorySize ) {
            return ( (MemorySize)obj ).getSizeInMemory();
        }
        if ( obj instanceof byte[] ) {
            return ( (byte[])obj ).length;
        }
        if ( obj instanceof String ) {
            // Chars plus a fixed 40 for the String object. For example, a 10 char string on Java
            // 11 gives 10 + 40 = 50.
            return CHAR_SIZE * ( (String)obj ).length() + 40;
        }
        return MemorySize.getSizeOfClass( obj.getClass() );
    }

    /**
     * The size of an object for memory heuristic. The result is not very exact but it will be fast than using a heap
     * dump and reflection.
     *
     * @param clazz the class of the object
     * @return the size in bytes
     */
    static int getSizeOfClass(Class<?> clazz) {
        if( clazz == Integer.class || clazz == Float.class ) {
            return 16;
        }

        if( clazz == Long.class || clazz == Double.class ) {
            return 24;
        }

        if( clazz == GUID.class ) {
            // GUIDs count as 0 here. CacheManager.getMemorySize adds the GUID pool separately.
            return 0;
        }

        if( clazz == Boolean.class ) {
            return 0;
        }

        // Any class not listed is charged a flat 1000 bytes.
        return 1_000;
    }

    /**
     * Align an object size so it is dividable by 8.
     *
     * @param baseSize the original size
     * @return aligned size
     */
    public static int alignObjectSize( long baseSize ) {
        // Rounds up to the next multiple of 8. For example, 13 gives 16 and 16 stays 16.
        return (int)( ( baseSize + 7 ) & ~7L );
    }

    /**
     * Size of an array for memory heuristic. This is a fast but not very exact calculation.
     *
     * @param elementCount the count of elements in the array
     * @param elementSize the size of a single element
     * @return the size in bytes
     */
    public static int arraySize( int elementCount, int elementSize ) {
        // The element product is computed in long, so large counts do not wrap before alignment.
        // For example, 10 ints give 16 + 40 = 56.
        return MemorySize.alignObjectSize( ARRAY_HEADER_SIZE + (long)elementCount * elementSize );
    }

    /**
     * The size of a map for memory heuristic. The result is not very exact but it will be fast than using a heap
     * dump and reflection.
     *
     * @param map the map to measure
     *
     * @return the size in bytes
     */
    public static long getSizeOfMap( @Nonnull Map<?,?> map ) {
        // base size of the map object
        long size = 48;
        // If iteration fails, the size summed up to that point is returned.
        try {
            // size of each entry object
            size += map.size() * 40;

            for( Map.Entry<?, ?> entry : map.entrySet() ) {
                size += MemorySize.getSizeOfObject( entry.getKey() );
                size += MemorySize.getSizeOfObject( entry.getValue() );
            }
        } catch( Throwable e ) {
            // can happen when map values are changed during iteration
        }

        return size;
    }

}
