/*
 * Checks that FieldTypeFactory.auto() picks the field type from the type argument of a Field
 * subclass. The chosen type must parse values and report bad input together with the field name.
 * The file also checks an operator and a display value. Only preferences are redirected, because
 * the loggers read the configuration.
 */
package com.inet.field.fieldtypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.field.Field;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Field types of the fields: the type chosen for the value type, value parsing and the operators.
 */
public class FieldTypeTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    public static void prefsInTempFolder() throws Exception {
        // the loggers read the configuration; without the .systemPrefs folder the JDK would use java.home
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
    }

    /** A field like the user fields: the value type is the type argument of the subclass. */
    private static class AgeField extends Field<Integer> {

        AgeField() {
            // Name "age", 0 as the second argument and the automatic factory, which must find
            // Integer by itself.
            super( "age", 0, FieldTypeFactory.auto() );
        }

        @Override
        public String getLabel() {
            return "Age";
        }
    }

    @Test
    public void fieldTypeAndValues() {
        AgeField field = new AgeField();
        // The subclass fixes Integer in its extends clause; Java keeps such type arguments of a
        // superclass, so they can be read at run time.
        assertSame( Integer.class, field.getValueType() );
        FieldType<Integer> type = field.getFieldType();
        assertTrue( type instanceof FieldTypeInteger );
        assertEquals( Integer.valueOf( 42 ), type.valueOf( "42" ) );
        NumberFormatException e = assertThrows( NumberFormatException.class, () -> type.valueOf( "x" ) );
        // The message names both the bad value and the field.
        assertEquals( "Illegal value 'x' for age", e.getMessage() );
        assertEquals( "age", field.getSearchTag().getTag() );

        // Declared as an anonymous subclass so the type argument List<String> is kept.
        // withoutSearchTag leaves this field without a search tag.
        Field<List<String>> list = new Field<List<String>>( "names", null, FieldTypeFactory.auto().withoutSearchTag() ) {
            @Override
            public String getLabel() {
                return "Names";
            }
        };
        // The value type is the raw class List, while getGenericType still carries the String
        // argument.
        assertSame( List.class, list.getValueType() );
        assertEquals( "java.util.List<java.lang.String>", list.getGenericType().getTypeName() );
    }

    @Test
    public void operators() {
        // Compared as numbers: 10 > 9.5, while as text "10" would sort before "9.5".
        assertTrue( FieldOperator.GREATER_THAN.evaluate( "10", "9.5", Set.of() ) );
        // A value that is not a number gives false instead of an exception.
        assertFalse( FieldOperator.GREATER_THAN.evaluate( "x", "3", Set.of() ) );
        assertEquals( "is greater than", FieldOperator.GREATER_THAN.getOperatorDisplayName() );
        // A true Boolean is shown as "Yes".
        assertEquals( "Yes", new FieldTypeBoolean( "b", () -> "B" ).getDisplayValue( Boolean.TRUE ) );
    }
}
