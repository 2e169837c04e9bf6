package com.inet.permissions.legacy;

import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Parser for System permission settings.
 */
@Deprecated
public class SystemPermissionParser extends DefaultHandler
{

    /**
     * Package-private so LenientPermissionParser can add entries to the same store.
     */
    SystemPermissions permissions;

    private HashSet<Permission> holderPermissions;

    /**
     * When true, unknown permission keys are created instead of being dropped.
     */
    private boolean allPermissions;


    /**
     * Read the given xml string and create a new PermissionStorage object. Errors will result in an empty
     * store or a store with only the parts of the xml that were parseable.
     * @param xml the xml to parse.
     * @return the parsed permission storage object.
     */
    public static SystemPermissions readPermissions( String xml )
    {
        return readPermissions( xml, false );
    }

    /**
     * Read the given xml string and create a new PermissionStorage object. Errors will result in an empty
     * store or a store with only the parts of the xml that were parseable.
     * @param xml the xml to parse.
     * @param force_allPermission can be true to create unknown permission while parsing. Use this only if you deeply
     *            known the state of the core and plugin. It can be cause issues for the Permission overview.
     * @return the parsed permission storage object.
     */
    public static SystemPermissions readPermissions( String xml, boolean force_allPermission )
    {
        // Any exception while parsing discards everything read so far and returns an empty store.
        try
        {
            SystemPermissionParser parser = new SystemPermissionParser();
            // Must be set before parsing, because startElement reads it for each permission
            // element.
            parser.allPermissions = force_allPermission;
            parser.parseXml( new SystemPermissions(), xml );
            return parser.permissions;
        }
        catch( Exception ex )
        {
            LogManager.getConfigLogger().error( ex );
            return new SystemPermissions();
        }
    }

    private void parseXml( SystemPermissions permissions, String xml ) throws Exception
    {
        this.permissions = permissions;
        // A null or empty string gives an empty store without invoking the parser.
        if( xml != null && !xml.isEmpty() )
        {
            InputSource is = new InputSource( new StringReader( xml ) );
            SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
            SAXParser p = factory.newSAXParser();
            // ParserAdapter turns the SAX1 parser into a SAX2 reader, so startElement receives the
            // localName that the switch below relies on.
            ParserAdapter pa = new ParserAdapter( p.getParser() );
            pa.setContentHandler( this );
            pa.parse( is );
        }
    }

    @Override
    public void startElement( String namespaceURI, String localName, String name, Attributes attrs ) throws SAXException
    {
        // For user and role elements "name" is the holder name. For permission elements it is the
        // permission key.
        String entryName = attrs.getValue( "name" );
        PermissionHolder holder;
        switch( localName )
        {
            case "user":
                // Each holder element starts a fresh set and registers it at once, so a holder
                // with no granted permissions is still stored. Following permission elements fill
                // this set. A repeated holder, compared by normalized key, replaces the earlier
                // set.
                holderPermissions = new HashSet<>();
                holder = new PermissionHolder( entryName, PermissionHolder.TYPE.USER );
                permissions.setPermissions( holder, holderPermissions );
                break;
            case "role":
                holderPermissions = new HashSet<>();
                holder = new PermissionHolder( entryName, PermissionHolder.TYPE.ROLE );
                permissions.setPermissions( holder, holderPermissions );
                break;
            case "permission":
                try
                {
                    String value = attrs.getValue( "value" );
                    // Only "true" (any case) grants. "false" or a missing value is skipped, so the
                    // store holds granted permissions only.
                    if( Boolean.parseBoolean( value ) )
                    {
                        Permission permission;
                        if( allPermissions )
                        {
                            permission = Permission.valueOfExistingOrCreate( entryName );
                        }
                        else
                        {
                            // An unknown key ends in the catch below, and the entry is dropped.
                            permission = Permission.valueOf( entryName );
                        }
                        // A permission before any user or role element finds no set here. The
                        // NullPointerException is not caught, so the whole read returns an empty
                        // store.
                        holderPermissions.add( permission );
                    }
                }
                catch( IllegalArgumentException e )
                {
                    // unbekannte permission lesen wir nicht ein
                }
                break;
        }
    }

    /**
     * Create an xml string from the given storage and insert it into the original xml. The XML is
     * parsed using the original parse.
     * @param permissions
     * @param originalXML
     * @return the modified xml.
     */
    public static String writePermissions( SystemPermissions permissions, String originalXML ) throws RuntimeException
    {
        StringWriter stringWriter = new StringWriter();
        // The lenient parser re-reads the original XML into the given store and adds only keys
        // unknown to Permission. Entries for permissions that are not currently defined therefore
        // survive a rewrite. A failure here is only logged, and writing continues with the store
        // as it is.
        try
        {
            ((SystemPermissionParser)new LenientPermissionParser()).parseXml( permissions, originalXML );
        }
        catch( Exception ex )
        {
            LogManager.getConfigLogger().error( ex );
        }

        try
        {
            // RuntimeExceptions are rethrown unchanged. Checked exceptions are wrapped, so callers
            // see only unchecked failures.
            writePermissionsXml( stringWriter, permissions );
        }
        catch( RuntimeException ex )
        {
            // reraise unchanged
            LogManager.getConfigLogger().error( ex );
            throw ex;
        }
        catch( Exception ex )
        {
            LogManager.getConfigLogger().error( ex );
            throw new RuntimeException( ex );
        }
        stringWriter.flush();
        return stringWriter.toString();
    }

    /**
     * write general Xml file
     *
     * @param out the stream
     * @throws Exception
     */
    private static void writePermissionsXml( Writer out, SystemPermissions permissions ) throws Exception
    {
        SAXTransformerFactory tf = (SAXTransformerFactory)LoaderUtils.newTransformerFactory();
        StreamResult streamResult = new StreamResult( out );

        TransformerHandler hd = tf.newTransformerHandler();
        Transformer serializer = hd.getTransformer();
        serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
        serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
        hd.setResult( streamResult );
        hd.startDocument();

        HashMap<PermissionHolder, HashSet<Permission>> localPermissions = permissions.getPermissions();

        // All users are written before all roles. Order within each group follows HashMap
        // iteration and is not sorted.
        ArrayList<PermissionHolder> users = new ArrayList<>();
        ArrayList<PermissionHolder> roles = new ArrayList<>();

        for( PermissionHolder entry : localPermissions.keySet() )
        {
            if( entry.getType() == PermissionHolder.TYPE.USER )
            {
                users.add( entry );
            }
            else
            {
                roles.add( entry );
            }
        }

        AttributesImpl atts = new AttributesImpl();
        hd.startElement( "", "", "systempermissions", atts );
        writeHolders( hd, users, true, permissions );
        writeHolders( hd, roles, false, permissions );
        hd.endElement( "", "", "systempermissions" );
        hd.endDocument();
    }

    private static void writeHolders( ContentHandler hd, ArrayList<PermissionHolder> users, boolean isUser,
                                      SystemPermissions permissions ) throws SAXException
    {
        AttributesImpl atts = new AttributesImpl();
        String type = isUser ? "user" : "role";
        for( int i = 0; i < users.size(); i++ )
        {
            Set<Permission> perms = permissions.getPermissions( users.get( i ) );
            // Holders with an empty set are left out, so they vanish after a write and re-read.
            if( perms.isEmpty() )
            {
                continue;
            }
            atts.clear();
            // The original name is written, not the normalized key, so the case and backslashes
            // survive.
            atts.addAttribute( "", "", "name", "CDATA", users.get( i ).getName() );
            hd.startElement( "", "", type, atts );
            Iterator<Permission> pIt = perms.iterator();
            while( pIt.hasNext() )
            {
                AttributesImpl permAtts = new AttributesImpl();
                Permission permissionValue = pIt.next();
                permAtts.addAttribute( "", "", "name", "CDATA", permissionValue.getKey() );
                // Always "true", matching the reader, which ignores every other value.
                permAtts.addAttribute( "", "", "value", "CDATA", "true" );
                hd.startElement( "", "", "permission", permAtts );
                hd.endElement( "", "", "permission" );
            }
            hd.endElement( "", "", type );
        }
    }
}
