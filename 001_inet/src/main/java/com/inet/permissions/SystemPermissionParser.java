package com.inet.permissions;

import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
 * Parser for the xml-file contain all information for the system permissions
 */
public class SystemPermissionParser extends DefaultHandler
{

    static final String KEY_NAME = "name";

    static final String KEY_VALUE = "value";

    static final String KEY_USER = "user";

    static final String KEY_ROLE = "role";

    private static final String KEY_SYSTEMPERMISSIONS = "systempermissions";

    static final String KEY_PERMISSION = "permission";

    /**
     * Target of the current parse. parseXml sets it before any callback runs.
     */
    SystemPermissions permissions;

    /**
     * The set that permission elements go into. It is replaced at each user or role element and is
     * already stored in permissions, so additions land there directly.
     */
    private HashSet<Permission> currentPermissions;

    /**
     * Parse the input permission information, create the new SystemPermission object and return it.
     *
     * @param permissionText the xml-file string which contain all information for setting up the SystemPermission object
     * @return the created SystemPermission object
     */
    public static SystemPermissions readPermissions( String permissionText )
    {
        // Any failure, including a missing name attribute, is logged. An empty SystemPermissions
        // is returned instead of the partly filled one.
        try
        {
            SystemPermissionParser parser = new SystemPermissionParser();
            parser.parseXml( new SystemPermissions(), permissionText );
            return parser.permissions;
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
        return new SystemPermissions();
    }

    /**
     * Parse the input permission information, fill the existing SystemPermission object with the add parse information
     * and return it.
     *
     * @param permissions the SystemPermission object which's filled with information
     * @param permissionText the xml-file string which contain all information for setting up the SystemPermission object
     * @throws Exception thrown if something is wrong with the parser
     */
    private void parseXml( SystemPermissions permissions, String permissionText ) throws Exception
    {
        this.permissions = permissions;
        // Null or empty text leaves the target unchanged instead of reaching the SAX parser.
        if( permissionText == null || permissionText.isEmpty() )
            return;

        InputSource input = new InputSource( new StringReader( permissionText ) );
        SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
        SAXParser saxParser = factory.newSAXParser();

        // Wraps the parser from getParser so this handler receives SAX2 startElement callbacks,
        // whose localName the switch relies on.
        ParserAdapter pa = new ParserAdapter( saxParser.getParser() );
        pa.setContentHandler( this );

        pa.parse( input );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // Holders and permissions both carry their identifier in the name attribute.
        String name = attributes.getValue( KEY_NAME );
        switch( localName )
        {
            case KEY_USER:
            {
                // A holder that appears twice, even with different case or slashes, replaces its
                // earlier set because the map keys compare as PermissionHolder.equals does.
                currentPermissions = new HashSet<>();
                permissions.setPermissions( new PermissionHolder( name, PermissionHolder.TYPE.USER ), currentPermissions );
                break;
            }
            case KEY_ROLE:
            {
                currentPermissions = new HashSet<>();
                permissions.setPermissions( new PermissionHolder( name, PermissionHolder.TYPE.ROLE ), currentPermissions );
                break;
            }
            case KEY_PERMISSION:
            {
                try
                {
                    // Only value="true" grants a permission. A missing or other value leaves it
                    // out, and an unknown name makes valueOf throw and is skipped.
                    if( Boolean.parseBoolean( attributes.getValue( KEY_VALUE ) ) )
                    {
                        Permission permission = Permission.valueOf( name );
                        currentPermissions.add( permission );
                    }
                }
                catch( IllegalArgumentException e )
                {
                    // permission does not exist
                }
                break;
            }
        }
    }

    /**
     * Create a new xml file data string for the given SystemPermissions. If the oldPermissionText is given, the
     * existing information is merged into the given permissions first.
     *
     * @param permissions the permissions object which add as new config
     * @param oldPermissionText the xml-file string which contain all information for setting up the SystemPermission
     *            object
     * @return the new xml-file string
     * @throws RuntimeException thrown if something is wrong with the parser
     */
    public static String writePermissions( SystemPermissions permissions, String oldPermissionText )
        throws RuntimeException
    {
        // Old text is merged into the caller's object before writing, so the result holds both.
        StringWriter sw = new StringWriter();
        // merge the existing config
        try
        {
            // parseXml fills the passed object, so whatever is read from the old text ends up in
            // permissions. A failure here is only logged, and writing continues with what was read
            // so far.
            SystemPermissionParser parser = new SystemPermissionMergeParser();
            parser.parseXml( permissions, oldPermissionText );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }

        // Write errors propagate after logging: runtime exceptions as they are, checked ones
        // wrapped.
        try
        {
            writeXml( sw, permissions );
        }
        catch( RuntimeException re )
        {
            LogManager.getConfigLogger().error( re );
            throw re;
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
            throw new RuntimeException( e );
        }
        sw.flush();
        return sw.toString();
    }

    /**
     * Creating the xml format and write the permissions into xml-file text.
     *
     * @param out the writer to which the result is written.
     * @param permissions the permission information for new config
     * @throws Exception thrown if something is wrong with the parser
     */
    private static void writeXml( Writer out, SystemPermissions permissions ) throws Exception
    {
        // Output is UTF-8 and indented, with a single systempermissions root element.
        SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        StreamResult streamResult = new StreamResult( out );
        TransformerHandler hd = tf.newTransformerHandler();
        Transformer serializer = hd.getTransformer();
        serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
        serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
        hd.setResult( streamResult );
        hd.startDocument();
        HashMap<PermissionHolder, HashSet<Permission>> holderPermissions = permissions.getPermissions();
        ArrayList<PermissionHolder> users = new ArrayList<>();
        ArrayList<PermissionHolder> roles = new ArrayList<>();
        // Split by type so all users are written before all roles. Order within each group follows
        // the HashMap and is not stable.
        for( PermissionHolder permissionHolder : holderPermissions.keySet() )
        {
            if( permissionHolder.getType() == PermissionHolder.TYPE.USER )
            {
                users.add( permissionHolder );
            }
            else
            {
                roles.add( permissionHolder );
            }
        }
        AttributesImpl atts = new AttributesImpl();

        atts.clear();
        hd.startElement( "", "", KEY_SYSTEMPERMISSIONS, atts );

        writeHolders( hd, users, true, permissions );
        writeHolders( hd, roles, false, permissions );
        hd.endElement( "", "", KEY_SYSTEMPERMISSIONS );

        hd.endDocument();
    }

    /**
     * Holders with an empty set are left out of the output. Every written permission gets
     * value="true" because only granted ones are stored.
     */
    private static void writeHolders( ContentHandler hd, ArrayList<PermissionHolder> holders, boolean user,
                                      SystemPermissions permissions ) throws SAXException
    {
        AttributesImpl atts = new AttributesImpl();
        String elementName = user ? KEY_USER : KEY_ROLE;
        for( int i = 0; i < holders.size(); i++ )
        {
            Set<Permission> permissions2 = permissions.getPermissions( holders.get( i ) );
            if( !permissions2.isEmpty() )
            {
                atts.clear();
                atts.addAttribute( "", "", KEY_NAME, "CDATA", holders.get( i ).getName() );
                hd.startElement( "", "", elementName, atts );
                for( Permission permission : permissions2 )
                {
                    // A new attribute set for each permission element. The atts.clear() before the
                    // next holder resets the last one.
                    atts = new AttributesImpl();
                    // Writes getKey, but reading uses Permission.valueOf, so the two must match
                    // for a stored permission to survive a round trip.
                    atts.addAttribute( "", "", KEY_NAME, "CDATA", permission.getKey() );
                    atts.addAttribute( "", "", KEY_VALUE, "CDATA", "true" );
                    hd.startElement( "", "", KEY_PERMISSION, atts );
                    hd.endElement( "", "", KEY_PERMISSION );
                }
                hd.endElement( "", "", elementName );
            }
        }
    }

}
