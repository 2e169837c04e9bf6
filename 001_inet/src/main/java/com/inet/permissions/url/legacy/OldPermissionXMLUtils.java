package com.inet.permissions.url.legacy;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.StringIntMap;
import com.inet.logging.LogManager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.annotation.Nullable;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

/**
 * This class serializes and deserialize the permission data from xml format.
 */
public class OldPermissionXMLUtils implements ContentHandler {

    public static final String REPORT_PERMISSIONS_NAME = "reportPermissions.xml";

    /** the constant attribute name for xml start element. */
    public static final String XML_OPEN = "<";

    /** the constant attribute name for xml close element. */
    public static final String XML_CLOSE = ">\n";

    /** the constant attribute name which is an xml head value. */
    public static final String XML_QUESTIONMARK = "?";

    /** the constant attribute name for the xml version parameter. */
    public static final String XML_PARAMETER_XML_VERSION = "version";

    /** the constant attribute name for a new xml paramter. */
    public static final String XML_WS = " ";

    /** the constant attribute name for the xml encoding parameter. */
    public static final String XML_PARAMETER_XML_ENCODING = "encoding";

    /** the constant value to define a xml encode. */
    public static final String XML_ENCODING = "UTF-8";

    /** the constant value to define a xml version. */
    public static final String XML_VERSION = "1.0";

    /** the constant attribute name for a end element. */
    public static final String XML_END = "/";

    /** the constant attribute name for a parameter value begin and end. */
    public static final String XML_QUOTE = "\"";

    /** the constant attribute name for a parameter value. */
    public static final String XML_EQ = "=";

    /**
     * Parse state carried from startElement to endElement. Each parse uses a fresh instance,
     * because these fields change while reading and writing.
     */
    private OldPermissionUrlObject permissions = null;

    /**
     * Used as the pattern for entries that appear before any reports element.
     */
    private String currentPattern = "*";

    // 1 = role, 2 = user
    private int currentType = 1;

    private String userName = "administrator";

    private int currentPermission = ReportPermissions.TYPE_EXECUTE;

    /**
     * Names accepted in place of a number in the permission attribute. Their values equal
     * TYPE_EXECUTE, TYPE_READ and TYPE_WRITE.
     */
    private static final StringIntMap PERMISSION_VALUES = new StringIntMap();

    static {
        PERMISSION_VALUES.put( "execute", 1 );
        PERMISSION_VALUES.put( "read", 4 );
        PERMISSION_VALUES.put( "write", 2 );
    }

    /**
     * Reads the permission from the <code>InputStream</code>.
     *
     * @param in an <code>InputStream</code> to the file that holds the permission
     *            data
     * @return a <code>PermissionUrlObject</code> with the report permission data, or null if the stream is null
     */
    public static @Nullable OldPermissionUrlObject readPermission( InputStream in ) {
        // A null stream gives null. A parse error is only logged, and the object is returned
        // holding whatever was read before the error.
        if( in == null ) {
            return null;
        }
        OldPermissionXMLUtils instance = new OldPermissionXMLUtils();
        instance.permissions = new OldPermissionUrlObject();
        try {
            parseStream( instance, in );
        } catch( Exception exp ) {
            LogManager.getApplicationLogger().error( exp );
        }
        return instance.permissions;
    }

    private static void parseStream( OldPermissionXMLUtils instance, InputStream in )
            throws Exception {
        InputSource insource = new InputSource( in );

        SAXParser sp = LoaderUtils.newSaxParserFactory().newSAXParser();
        // ParserAdapter wraps the SAX1 parser so that this SAX2 ContentHandler receives its events
        // with local names.
        ParserAdapter xmlrd = new ParserAdapter( sp.getParser() );
        xmlrd.setContentHandler( instance );

        xmlrd.parse( insource );
        // The stream is closed here only after a parse that completes; when parse throws, this
        // line is not reached.
        in.close();
    }

    /**
     * Reads the document contained in the string <code>str</code> and create a PermissionUrlObject from it's
     * content.
     *
     * @param str document as string to parse
     * @return the <code>PermissionUrlObject</code> created
     * @throws Exception if parsing fails
     */
    public static OldPermissionUrlObject read( String str ) throws Exception {
        OldPermissionXMLUtils instance = new OldPermissionXMLUtils();
        instance.permissions = new OldPermissionUrlObject();
        // A null or blank string gives an empty object. Unlike readPermission, parse errors are
        // thrown to the caller.
        if( str != null && str.trim().length() > 0 ) {
            StringReader sr = new StringReader( str );
            InputSource insource = new InputSource( sr );

            SAXParser sp = LoaderUtils.newSaxParserFactory().newSAXParser();

            ParserAdapter xmlrd = new ParserAdapter( sp.getParser() );
            xmlrd.setContentHandler( instance );

            xmlrd.parse( insource );
            sr.close();
        }
        return instance.permissions;
    }

    /**
     * @param permissions the report object to save
     * @return the xml string of the data.
     */
    public static String writePermission( OldPermissionUrlObject permissions ) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter( sw );
        // A new instance is used because writeReports changes currentPattern and currentType.
        new OldPermissionXMLUtils().writeDocument( out, permissions );
        out.flush();
        return sw.toString();
    }

    private void writeDocument( PrintWriter out, OldPermissionUrlObject permissions ) {

        // Writes <?xml version="1.0" encoding="UTF-8"?>.
        out.print( XML_OPEN + XML_QUESTIONMARK + "xml" + attribute( XML_PARAMETER_XML_VERSION, XML_VERSION )
            + attribute( XML_PARAMETER_XML_ENCODING, XML_ENCODING ) + XML_QUESTIONMARK + XML_CLOSE );
        writeReports( out, permissions );
        out.flush();
    }

    private void writeReports( PrintWriter out, OldPermissionUrlObject permissions ) {
        out.print( "<reportpermissions>\n" );
        String[] patArray = permissions.getPatterns();
        for( int i = 0, length = patArray.length; i < length; i++ ) {
            currentPattern = patArray[i];
            out.print( "  <reports" + attribute( "pattern", currentPattern ) + XML_CLOSE );

            // Roles are written before users. Entries with 0 bits are skipped. A pattern without
            // entries is still written, so it survives a read back.
            String[] roleNames = permissions.getRoleNames( currentPattern );
            if( roleNames != null ) {
                for( String role : roleNames ) {
                    int perm = permissions.getRolePermission( currentPattern, role );
                    if( perm != 0 ) {
                        out.print( "    <entry" );
                        currentType = 1;
                        out.print( attribute( "type", "role" ) );
                        out.print( attribute( "name", role ) );
                        // Bits are written as a decimal number, for example 5. The reader also
                        // accepts the names in PERMISSION_VALUES.
                        out.print( attribute( "permission", perm + "" ) );
                        out.print( XML_END + XML_CLOSE );
                    }
                }
            }
            String[] userNames = permissions.getUserNames( currentPattern );
            if( userNames != null ) {
                for( String user : userNames ) {
                    int perm = permissions.getUserPermission( currentPattern, user );
                    if( perm != 0 ) {
                        out.print( "    <entry" );
                        currentType = 2;
                        out.print( attribute( "type", "user" ) );
                        out.print( attribute( "name", user ) );
                        out.print( attribute( "permission", perm + "" ) );
                        out.print( XML_END + XML_CLOSE );
                    }
                }
            }
            out.print( "  </reports>\n" );
        }
        out.print( "</reportpermissions>\n" );
    }

    /** Creates a single XML attribute string. */
    private static String attribute( String name, String value ) {
        // Only the value is escaped, so the name must be a fixed, XML-valid attribute name.
        return " " + name + "=\"" + encodeXML( value ) + "\"";
    }

    /**
     * encode a string that can included as content in a XML string. Only encode the HTML special characters.
     */
    private static String encodeXML( String s ) {
        return encodeHTML( s );
    }

    /** encode a string that can use in a HTML string. Only encode the HTML special characters. */
    private static String encodeHTML( String s ) {
        // The builder is created only at the first character that needs escaping; strings without
        // one are returned unchanged. Control characters, < > & " and anything above '~' become
        // numeric references, for example é becomes &#233;.
        StringBuilder result = null;
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );

            /* HTML Special Chars */
            if( ( c < 32 ) || ( c == '<' ) || ( c == '>' ) || ( c == '&' ) || ( c == '"' ) || ( c > '~' ) ) {
                if( result == null ) {
                    result = new StringBuilder( s.substring( 0, i ) );
                }
                int cp = s.codePointAt( i );
                result.append( "&#" ).append( cp ).append( ";" );
                i += Character.charCount( cp ) - 1;
            } else if( result != null ) {
                result.append( c );
            }
        }
        return result == null ? s : result.toString();
    }

    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes atts )
            throws SAXException {
        // A missing pattern attribute yields null, which addReportPattern rejects when the element
        // ends.
        if( localName.equals( "reports" ) ) {
            currentPattern = atts.getValue( "pattern" );
        }
        if( localName.equals( "entry" ) ) {
            String typeString = atts.getValue( "type" );
            // Any type other than "role" is read as a user.
            if( typeString.equals( "role" ) ) {
                currentType = 1;
            } else {
                currentType = 2;
            }
            userName = atts.getValue( "name" );
            String permValue = atts.getValue( "permission" );
            currentPermission = parsePermission( permValue );
        }
    }

    private int parsePermission( String permString ) {
        int perm;
        try {
            perm = Integer.parseInt( permString );
        } catch( NumberFormatException e ) {
            // A non-numeric value is looked up by name, so "read" gives 4.
            perm = PERMISSION_VALUES.get( permString );
        }
        return perm;
    }

    @Override
    public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
        // The pattern is registered at its end tag, so a reports element without entries still
        // keeps its pattern. Entries are added at their end tag using the state read from their
        // start tag.
        if( localName.equals( "reports" ) ) {
            permissions.addReportPattern( currentPattern );
        }
        if( localName.equals( "entry" ) ) {
            permissions.addPermission( currentPattern, currentType, userName, currentPermission );
        }
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException {
        // nothing
    }

    @Override
    public void startDocument() throws SAXException {
        // nothing
    }

    @Override
    public void endDocument() throws SAXException {
        // nothing
    }

    @Override
    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException {
        // nothing
    }

    @Override
    public void endPrefixMapping( String prefix ) throws SAXException {
        // nothing
    }

    @Override
    public void skippedEntity( String name ) throws SAXException {
        // nothing
    }

    @Override
    public void setDocumentLocator( Locator locator ) {
        // nothing
    }

    @Override
    public void processingInstruction( String target, String data ) throws SAXException {
        // nothing
    }

    @Override
    public void startPrefixMapping( String prefix, String uri ) throws SAXException {
        // nothing
    }
}
