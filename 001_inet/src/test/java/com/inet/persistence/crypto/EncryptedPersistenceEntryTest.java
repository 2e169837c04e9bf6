package com.inet.persistence.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.UsersTestServer;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Job C7: a value written through an encrypted entry is stored encrypted behind its header and read back with the same
 * password, and a plain value passes through.
 */
public class EncryptedPersistenceEntryTest
{
    private static final byte[] SALT = "0123456789abcdef".getBytes( StandardCharsets.UTF_8 );

    @Test
    public void roundTrip() throws Exception
    {
        UsersTestServer.start();
        PersistenceEntry entry = Persistence.getInstance().resolve( "crypto-test/secret" );

        new EncryptedPersistenceEntry( entry, "pw".toCharArray(), SALT ).setString( "secret value" );
        String stored = new String( entry.getBytes(), StandardCharsets.ISO_8859_1 );
        assertTrue( stored.startsWith( "%inetEnc-" ), stored );
        assertFalse( stored.contains( "secret value" ) );

        assertEquals( "secret value", new EncryptedPersistenceEntry( entry, "pw".toCharArray(), SALT ).getString() );

        entry.setString( "plain" );
        assertEquals( "plain", new EncryptedPersistenceEntry( entry, "pw".toCharArray(), SALT ).getString() );
    }
}
