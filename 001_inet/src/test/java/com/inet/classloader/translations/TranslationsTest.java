/*
 * Checks that a label written through the resource manager can be read back at once and is later
 * found by the translation search. The test starts the users test server and loads the Field
 * bundle through the core plugin. It then writes one German label and reads it back. Finally it
 * polls the search index until the lowercase word is found.
 */
package com.inet.classloader.translations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.classloader.LoaderUtils;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.usersandgroups.UsersTestServer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A label written by the resource manager goes into the translation zip of its plugin and is found by the
 * translation search.
 */
public class TranslationsTest
{

    @Test
    public void writtenLabelIsFound() throws Exception
    {
        UsersTestServer.start();
        String bundle = "com.inet.field.i18n.Field";
        LoaderUtils.getBundle( bundle, Locale.ROOT, InetcoreServerPlugin.class );
        // The key names the plugin, the bundle, the language and the label key; "true" is the
        // label key, as the lookup on the next line shows.
        TranslationKey key = new TranslationKey( "inetcore", bundle, "de", "true" );
        ResourceManager.getInstance().writeLabels( new HashMap<>( Map.of( key, "Zebrafisch" ) ) );
        assertEquals( "Zebrafisch", ResourceManager.getInstance().getUserLabels( key ).get( "true" ) );
        // the index is built again in the background and a search does not wait for it
        assertTrue( UsersTestServer.waitFor( () -> TranslationSearchIndex.getInstance().search( "zebrafisch" ).contains( key ) ) );
    }
}
