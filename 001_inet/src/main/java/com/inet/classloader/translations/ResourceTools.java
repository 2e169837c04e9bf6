package com.inet.classloader.translations;

import com.inet.lib.util.LocaleUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * This class controls the collection of i18n properties files.
 * 
 */
public class ResourceTools
{

    /**
     * Return the zip file of a plugin id
     * 
     * @param pluginId get the zip file for the given plugin id
     * @return the File of the zip file
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file is a well known ressource, determined internally without user interaction." )
    public static @Nonnull File getResourceZip(@Nonnull final String pluginId)
    {
        // These checks are explicit because @Nonnull is not enforced at runtime.
        if(pluginId==null) throw new IllegalArgumentException("pluginId may not be null");
        if(pluginId.isEmpty()) throw new IllegalArgumentException("pluginId may not be empty");
        ResourceFile resourceDir = ServerPluginManager.getInstance().getTranslationsDir();
        File file = new File( resourceDir.getAbsolutePath() );
        if( !file.exists() )
        {
            // The result of mkdirs is not checked. A failure shows up only when the zip is
            // accessed.
            file.mkdirs();
        }
        // Example: plugin "reporting" gives "<translations dir>/reporting.translation.zip".
        return new File( resourceDir.getAbsolutePath() + "/" + getZipFilName( pluginId ) );
    }

    /**
     * Get the filename for a given plugin id
     * 
     * @param pluginId
     *            get the filename for the given plugin id
     * @return the filename
     */
    protected static String getZipFilName( @Nonnull String pluginId )
    {
        return pluginId + ".translation.zip";
    }

    /**
     * Check if the given file is the translations file and return the plugin id
     * 
     * @param translationsFile
     *            the file to check
     * @return the pluginId or null, if it is not a translation file
     */
    public static @Nullable String getPluginIdFromTranslationsFile( @Nonnull File translationsFile )
    {
        String name = translationsFile.getName();
        if( !name.endsWith( ".translation.zip" ) )
        {
            return null;
        }
        // This is the inverse of getZipFilName: "reporting.translation.zip" gives "reporting".
        return name.substring( 0, name.length() - ".translation.zip".length() );
    }

    /**
     * A properties file can define the language before the file extension. This method tries to extract it from a 
     * given file name. Supported is filename_language.properties, filename_language_state.properties,... The
     * parts are separated with _.
     * 
     * @param propertiesFileName the full properties filename with .properties extension
     * @return the language id or null if the file is not a properties file. If no language is 
     *         defined, en is returned.
     */
    public static String extractLocale( String propertiesFileName ) {
        int pos = 0;
        String lang = "";
        if( !propertiesFileName.endsWith( ".properties" ) ) {
            return null;
        }
        // Each candidate runs from just after an underscore to the last dot. The first one for
        // which checkLocaleString returns null wins. For example, "MyRes_de.properties" gives
        // "de". An underscore at index 0 ends the search.
        while( ( pos = propertiesFileName.indexOf( "_", pos ) ) > 0 ) {
            pos++;
            lang = propertiesFileName.substring( pos, propertiesFileName.lastIndexOf( "." ) );
            if( LocaleUtils.checkLocaleString( lang ) == null )
            {
                return lang;
            }
            else {
                ResourceManager.LOG.debug( "Translations. Method: extractLocale; propertiesFileName -> " + propertiesFileName + "; lang -> " + lang );
            }
        }
        // "en" is returned when no underscore was found, as for "MyRes.properties", or when
        // every candidate tried was rejected.
        return "en";
    }
}
