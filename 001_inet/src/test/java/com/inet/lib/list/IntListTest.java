package com.inet.lib.list;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
        IntList list = new IntList( 2 );
        for( int i = 1; i <= 5; i++ ) {
            list.addElement( i * 10 );
        }
        list.insertElementAt( 15, 1 );
        assertEquals( 20, list.removeElementAt( 2 ) );
        assertArrayEquals( new int[] { 10, 15, 30, 40, 50 }, list.toArray() );
        assertEquals( 3, list.indexOf( 40 ) );
        assertThrows( ArrayIndexOutOfBoundsException.class, () -> list.insertElementAt( 1, 7 ) );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( list );
        }
        try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
            assertArrayEquals( list.toArray(), ((IntList)in.readObject()).toArray() );
        }
    }
}
