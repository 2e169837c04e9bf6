package com.inet.lib.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Objects written to JSON and BON and read back into their class.
 */
public class JsonTest {

    enum Kind {
        A, B
    }

    @JsonData
    record Point( int x, String label ) {
    }

    @JsonData
    static class Person {
        String       name;
        int          age;
        List<String> tags;
        @JsonExcludeNull
        String       nick;
        Date         born;
        byte[]       raw;
        Kind         kind;
        char         initial;
        double       score;
        Map<String, Person> friends;
    }

    @JsonData
    static class Measure {
        Object value;
        Number amount;
    }

    private static Person person() {
        Person p = new Person();
        p.name = "Ann \"Q\"\\\n\u0001";
        p.age = 42;
        p.tags = Arrays.asList( "x", "y" );
        p.born = new Date( 0 );
        p.raw = new byte[] { 1, -2 };
        p.kind = Kind.B;
        p.initial = 'A';
        p.score = 1.5;
        p.friends = new LinkedHashMap<>();
        Person bob = new Person();
        bob.name = "Bob";
        p.friends.put( "bob", bob );
        return p;
    }

    private static void assertPerson( Person p ) {
        assertEquals( "Ann \"Q\"\\\n\u0001", p.name );
        assertEquals( 42, p.age );
        assertEquals( Arrays.asList( "x", "y" ), p.tags );
        assertNull( p.nick );
        assertEquals( new Date( 0 ), p.born );
        assertArrayEquals( new byte[] { 1, -2 }, p.raw );
        assertEquals( Kind.B, p.kind );
        assertEquals( 'A', p.initial );
        assertEquals( 1.5, p.score );
        assertEquals( "Bob", p.friends.get( "bob" ).name );
    }

    @Test
    public void jsonRoundTrip() {
        Json json = new Json();
        String text = json.toJson( person() );
        assertEquals( "{\"name\":\"Ann \\\"Q\\\"\\\\\\n\\u0001\",\"age\":42,\"tags\":[\"x\",\"y\"],\"born\":0,\"raw\":[1,-2],"
                        + "\"kind\":\"B\",\"initial\":\"A\",\"score\":1.5,\"friends\":{\"bob\":{\"name\":\"Bob\",\"age\":0,"
                        + "\"tags\":null,\"born\":null,\"raw\":null,\"kind\":null,\"initial\":\"\\u0000\",\"score\":0.0,\"friends\":null}}}", text );
        assertPerson( json.fromJson( text, Person.class ) );

        // the filter drops every null value
        String filtered = json.toJson( new Person(), JsonWriterFilter.EXCLUDE_NULL );
        assertEquals( "{\"age\":0,\"initial\":\"\\u0000\",\"score\":0.0}", filtered );

        // records are built from the collected values
        assertEquals( new Point( 3, "p" ), json.fromJson( json.toJson( new Point( 3, "p" ) ), Point.class ) );

        assertThrows( JsonException.class, () -> json.fromJson( "{\"age\":", Person.class ) );
    }

    @Test
    public void bonRoundTrip() {
        Bon bon = new Bon();
        byte[] data = bon.toBinary( person() );
        assertEquals( "BON", new String( data, 0, 3 ) );
        assertPerson( bon.fromBinary( data, Person.class ) );
    }

    @Test
    public void bonReadsFloatingNumbersIntoObjectAndNumberFields() {
        Bon bon = new Bon();
        Measure measure = new Measure();
        measure.value = 1.5;
        measure.amount = 2.5f;
        Measure read = bon.fromBinary( bon.toBinary( measure ), Measure.class );
        assertEquals( 1.5, read.value );
        assertEquals( 2.5f, read.amount );
    }
}
