package com.inet.permissions.legacy;

import com.inet.permissions.Permission;

import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Internal parser for System permission settings. The parser put the given Object directly in to the given
 * permission object without checking if the permission is the set of defined permissions. This is to be
 * able to store also old permissions untouched.
 */
@Deprecated
public class LenientPermissionParser extends SystemPermissionParser
{
    /**
     * The most recent user or role element. Following permission elements belong to it.
     */
    private PermissionHolder holder;

    @Override
    public void startElement( String namespaceURI, String localName, String name, Attributes attrs ) throws SAXException
    {
        String entryName = attrs.getValue( "name" );
        switch( localName )
        {
            case "user":
                holder = new PermissionHolder( entryName, PermissionHolder.TYPE.USER );
                break;
            case "role":
                holder = new PermissionHolder( entryName, PermissionHolder.TYPE.ROLE );
                break;
            case "permission":
                try
                {
                    // A key that valueOf accepts is skipped here, because the strict parser
                    // already handled it. Only unknown keys reach the catch and are stored.
                    Permission.valueOf( entryName );
                }
                catch( IllegalArgumentException e )
                {
                    String value = attrs.getValue( "value" );
                    if( Boolean.parseBoolean( value ) )
                    {
                        // The key is merged into any existing set rather than replacing it, so
                        // known permissions already in the store are kept. A holder gets an entry
                        // only when it has an unknown granted key.
                        HashSet<Permission> p = permissions.getPermissions( holder );
                        if( p == null )
                        {
                            p = new HashSet<>();
                            permissions.setPermissions( holder, p );
                        }

                        p.add( new Permission( entryName ) );
                    }
                }
                break;
        }
    }

}
