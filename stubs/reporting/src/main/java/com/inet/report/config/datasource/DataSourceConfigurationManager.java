/*
 * Stand-in for the data source manager of the reporting host (plugin "reporting"), which is not part of this tree. It
 * keeps the data sources as XML in the current server configuration.
 */
package com.inet.report.config.datasource;

import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Creates, stores and finds data sources. Each data source has a scope: 0 a temporary one that is not stored, 1 for
 * the whole system, 2 for the user, 4 and 6 read only, 7 for the allowed user groups.
 * <p>
 * The XML form: &lt;DataSourceConfigurations&gt;&lt;DataSourceConfiguration name="..." uid="..." scope="1"&gt;
 * &lt;Property name="..." value="..."/&gt;... &lt;AllowedUserGroup&gt;GUID&lt;/AllowedUserGroup&gt;...
 */
public class DataSourceConfigurationManager
{
    /**
     * The key of the data sources in the configuration.
     */
    private static final String KEY = "datasources";

    /**
     * Not instantiable.
     */
    private DataSourceConfigurationManager()
    {
    }

    /**
     * Returns the stored data sources of a scope.
     *
     * @param scope the scope
     * @return the data sources in the order they were stored
     */
    public static @Nonnull DataSourceConfiguration[] getDataSourceConfigurations( int scope )
    {
        return load().stream().filter( dsc -> dsc.getScope() == scope ).toArray( DataSourceConfiguration[]::new );
    }

    /**
     * Returns a stored data source.
     *
     * @param uid the id as string
     * @return the data source or null
     */
    public static @Nullable DataSourceConfiguration getDataSource( @Nullable String uid )
    {
        return load().stream().filter( dsc -> dsc.getUID().toString().equals( uid ) ).findFirst().orElse( null );
    }

    /**
     * Creates a data source with a new id; it is not stored until it is saved.
     *
     * @param name the name
     * @param scope the scope
     * @return the data source
     */
    public static @Nonnull DataSourceConfiguration createDataSourceConfiguration( @Nonnull String name, int scope )
    {
        return new DataSourceConfiguration( name, GUID.generateNew(), scope );
    }

    /**
     * Stores a data source in the configuration; it replaces the one with the same id.
     *
     * @param dataSource the data source
     */
    public static synchronized void saveDataSourceConfiguration( @Nonnull DataSourceConfiguration dataSource )
    {
        List<DataSourceConfiguration> all = load();
        all.removeIf( dsc -> dsc.getUID().equals( dataSource.getUID() ) );
        all.add( dataSource );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeDataSourceConfigurations( all, out );
        ConfigurationManager.getInstance().getCurrent().put( KEY, out.toString( StandardCharsets.UTF_8 ) );
    }

    /**
     * Writes data sources as XML.
     *
     * @param dataSources the data sources
     * @param out the target
     */
    public static void writeDataSourceConfigurations( @Nonnull List<DataSourceConfiguration> dataSources, @Nonnull OutputStream out )
    {
        try
        {
            Document doc = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
            Element root = doc.createElement( "DataSourceConfigurations" );
            doc.appendChild( root );
            for( DataSourceConfiguration dsc : dataSources )
            {
                Element element = doc.createElement( "DataSourceConfiguration" );
                element.setAttribute( "name", dsc.getConfigurationName() );
                element.setAttribute( "uid", dsc.getUID().toString() );
                element.setAttribute( "scope", String.valueOf( dsc.getScope() ) );
                for( String name : dsc.getDriverSpecificProperties() )
                {
                    Element property = doc.createElement( "Property" );
                    property.setAttribute( "name", name );
                    property.setAttribute( "value", dsc.getProperty( name ) );
                    element.appendChild( property );
                }
                for( GUID group : dsc.getAllowedUserGroups() )
                {
                    element.appendChild( doc.createElement( "AllowedUserGroup" ) ).setTextContent( group.toString() );
                }
                root.appendChild( element );
            }
            Transformer transformer = LoaderUtils.newTransformerFactory().newTransformer();
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
        }
        catch( ParserConfigurationException | TransformerException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Reads data sources from XML; they keep the ids of the XML and are not stored.
     *
     * @param in the XML
     * @return the data sources
     * @throws IOException if the XML can not be read
     */
    public static @Nonnull List<DataSourceConfiguration> readDataSourceConfigurations( @Nonnull InputStream in ) throws IOException
    {
        List<DataSourceConfiguration> result = new ArrayList<>();
        try
        {
            // the XML may come from a client: no document type, so no external entities
            NodeList list = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder().parse( in ).getElementsByTagName( "DataSourceConfiguration" );
            for( int i = 0; i < list.getLength(); i++ )
            {
                Element element = (Element)list.item( i );
                DataSourceConfiguration dsc = new DataSourceConfiguration( element.getAttribute( "name" ), GUID.valueOf( element.getAttribute( "uid" ) ), Integer.parseInt( element.getAttribute( "scope" ) ) );
                NodeList properties = element.getElementsByTagName( "Property" );
                for( int j = 0; j < properties.getLength(); j++ )
                {
                    Element property = (Element)properties.item( j );
                    dsc.addProperty( property.getAttribute( "name" ), property.getAttribute( "value" ) );
                }
                NodeList groups = element.getElementsByTagName( "AllowedUserGroup" );
                for( int j = 0; j < groups.getLength(); j++ )
                {
                    dsc.getAllowedUserGroups().add( GUID.valueOf( groups.item( j ).getTextContent().trim() ) );
                }
                result.add( dsc );
            }
        }
        catch( ParserConfigurationException | SAXException | IllegalArgumentException e )
        {
            throw new IOException( e );
        }
        return result;
    }

    /**
     * Reads the stored data sources from the current configuration.
     *
     * @return the data sources
     */
    private static List<DataSourceConfiguration> load()
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String xml = config.get( KEY );
        if( xml == null || xml.isEmpty() )
        {
            return new ArrayList<>();
        }
        try
        {
            return readDataSourceConfigurations( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
