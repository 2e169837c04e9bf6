/*
 * Exercises IntList growing past its initial capacity, shifting on insert and remove, bounds
 * checks and a serialization round trip, then IntObjectMap replacing and removing keys.
 */
package com.inet.lib.list;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The primitive int list: growing, shifting on insert and remove, and its serialized form.
 */
public class IntListTest {

    @Test
    public void insertRemoveAndSerialize() throws Exception {
        // Capacity 2 forces the list to grow while the five values are added.
        IntList list = new IntList( 2 );
        for( int i = 1; i <= 5; i++ ) {
            list.addElement( i * 10 );
        }
        // Inserting at 1 shifts the rest: 10, 15, 20, 30, 40, 50; removing index 2 then returns
        // 20.
        list.insertElementAt( 15, 1 );
        assertEquals( 20, list.removeElementAt( 2 ) );
        assertArrayEquals( new int[] { 10, 15, 30, 40, 50 }, list.toArray() );
        assertEquals( 3, list.indexOf( 40 ) );
        // Index 7 lies beyond the size of 5, so the insert must fail instead of leaving a gap.
        assertThrows( ArrayIndexOutOfBoundsException.class, () -> list.insertElementAt( 1, 7 ) );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( list );
        }
        try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
            // Only the contents are compared; the restored list is a new object.
            assertArrayEquals( list.toArray(), ((IntList)in.readObject()).toArray() );
        }
    }

    @Test
    public void intObjectMapKeepsOneEntryPerKey() {
        IntObjectMap<String> map = new IntObjectMap<>();
        map.put( 1, "a" );
        map.put( 16, "b" ); // 16 probes from the slot of 1 in the 15 slots of a new map
        // Removing 1 frees the slot ahead of 16 in its probe chain.
        map.remove( 1 );
        // The put must find the existing key 16 further along the chain rather than add a second
        // entry in the freed slot, so the size stays 1.
        map.put( 16, "c" );
        assertEquals( 1, map.size() );
        map.remove( 16 );
        assertEquals( 0, map.size() );
        assertNull( map.get( 16 ) );
        assertFalse( map.containsKey( 16 ) );
    }
}
