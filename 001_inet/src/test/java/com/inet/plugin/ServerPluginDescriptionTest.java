/*
 * Builds a plugin description from the PluginInfo annotation of a plugin class, without a running
 * plugin manager, and checks how the list elements are read. A dependency may carry a version
 * after a comma, and the flags keep their declared order.
 */
package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The description of a plugin that is declared with {@link PluginInfo}.
 */
public class ServerPluginDescriptionTest {

    /**
     * A plugin with list elements of several entries.
     */
    @PluginInfo( id = "lists", version = "1.0", dependencies = { "a", "b,2.0" }, flags = { "optional", "core" } )
    public static class ListsPlugin extends InetcoreServerPlugin {
    }

    @Test
    public void listElementsAreJoined() throws Exception {
        // The second argument is passed as null here.
        ServerPluginDescription description = ServerPluginDescription.create( new ListsPlugin(), null );
        // "b,2.0" yields the id b with version 2.0, while "a" is an id without a version.
        assertEquals( Set.of( "a", "b" ), description.getDependencyIds() );
        assertEquals( "2.0", description.getDependencyVersion( "b" ) );
        assertEquals( List.of( "optional", "core" ), description.getFlags() );
    }
}
