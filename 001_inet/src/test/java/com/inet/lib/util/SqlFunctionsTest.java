/*
 * Checks SqlFunctions.isRedFlagSQL. A lone SELECT is not flagged. A SELECT followed, after a
 * semicolon, by an UPDATE or an INSERT is flagged.
 */
package com.inet.lib.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The SQL that is banned and the SQL that may run.
 */
public class SqlFunctionsTest
{

    @Test
    public void selectFollowedByAStatementThatChangesData()
    {
        assertFalse( SqlFunctions.isRedFlagSQL( "SELECT name FROM customers WHERE id = 1" ) );
        assertTrue( SqlFunctions.isRedFlagSQL( "SELECT name FROM customers; UPDATE customers SET name = 'x'" ) );
        assertTrue( SqlFunctions.isRedFlagSQL( "SELECT name FROM customers; INSERT INTO customers VALUES (2, 'x')" ) );
    }
}
