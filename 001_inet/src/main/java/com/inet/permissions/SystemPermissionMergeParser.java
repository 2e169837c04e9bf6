/*
 * Filters SAX start events before the base parser sees them. Each user or role element checks
 * whether that holder is already in permissions. If it is, this element and every start event up
 * to the next holder element are dropped.
 */
package com.inet.permissions;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser that merges the holders of a stored permission XML into existing {@link SystemPermissions}. A holder that
 * is already contained keeps its permissions, so the new settings win over the stored ones; holders that are only
 * stored are taken over.
 */
class SystemPermissionMergeParser extends SystemPermissionParser
{

    /**
     * true while the elements of a holder that is already contained are read
     */
    private boolean skipHolder;

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        switch( localName )
        {
            case KEY_USER:
            case KEY_ROLE:
                // Any name other than KEY_USER that reaches this case is a role.
                PermissionHolder.TYPE type = KEY_USER.equals( localName ) ? PermissionHolder.TYPE.USER : PermissionHolder.TYPE.ROLE;
                // The flag is recomputed at every holder element, so it applies to that holder and
                // its nested elements only. Elements before the first holder pass through because
                // the flag starts false.
                skipHolder = permissions.containsHolder( new PermissionHolder( attributes.getValue( KEY_NAME ), type ) );
                break;
            default:
        }
        if( !skipHolder )
        {
            super.startElement( uri, localName, qName, attributes );
        }
    }
}
