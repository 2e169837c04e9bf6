/*
 * Stand-in for the settings pages of the web GUI host (plugin "remotegui"), which is not part of this tree.
 */
package com.inet.remote.gui;

import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.setup.FullConfigurationNameParser;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Serves the settings at "/remotegui/settings", plain HTML forms without scripts: the groups and their categories of
 * the {@link ConfigStructure} as links, and for the category of the parameter "category" its property groups and
 * properties, each field named by its property key, and its actions as buttons. Sending the form validates the changed
 * values and saves them if the validation gives no messages; an action button runs the action and shows its messages.
 */
public class SettingsServlet implements PluginServlet
{
    /**
     * The types of properties that are edited in a text field.
     */
    private static final Set<String> TEXT_TYPES = Set.of( ConfigProperty.SIMPLE_TEXT, ConfigProperty.DIRECTORY, ConfigProperty.FILE, ConfigProperty.FIX_NUMBER,
                                                          ConfigProperty.FLOAT_NUMBER, ConfigProperty.COLOR, ConfigProperty.SELECT_EDIT, ConfigProperty.SELECT_FILTERED,
                                                          ConfigProperty.SIMPLE_SLIDER, ConfigProperty.SIMPLE_DATE, ConfigProperty.FILEORUPLOAD );

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) )
        {
            throw new AccessDeniedException( Permission.CONFIGURATION );
        }
        request.setCharacterEncoding( "UTF-8" );
        String category = request.getParameter( "category" );
        ConfigStructure structure = createStructure( request, null );
        StringBuilder page = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Settings</title></head>\n<body><nav>\n" );
        for( ConfigGroup group : structure.getGroups() )
        {
            page.append( "<h2>" ).append( html( group.getDisplayName() ) ).append( "</h2><ul>\n" );
            for( ConfigCategory item : structure.getCategories( group.getKey() ) )
            {
                page.append( "<li><a href=\"settings?category=" ).append( html( item.getKey() ) ).append( "\">" ).append( html( item.getDisplayName() ) ).append( "</a></li>\n" );
            }
            page.append( "</ul>\n" );
        }
        page.append( "</nav>\n" );
        if( category != null )
        {
            if( "POST".equals( request.getMethod() ) )
            {
                page.append( "<ul id=\"messages\">\n" );
                List<String> messages;
                try
                {
                    messages = send( request, category, structure );
                }
                catch( RuntimeException e )
                {
                    // e.g. an action that can not reach its server
                    messages = List.of( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
                for( String message : messages )
                {
                    page.append( "<li>" ).append( html( message ) ).append( "</li>\n" );
                }
                page.append( "</ul>\n" );
                // the category as it is now
                structure = createStructure( request, null );
            }
            appendCategory( page, structure, category );
        }
        page.append( "</body></html>\n" );
        response.setContentType( "text/html; charset=utf-8" );
        response.getOutputStream().write( page.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Creates the structure as a settings page builds it for the current user and the locale of the request, on the
     * configuration that the settings edit: in recovery mode the recovery configuration, else the current one.
     *
     * @param request the request
     * @param values the changed values or null
     * @return the structure
     */
    private static ConfigStructure createStructure( HttpServletRequest request, Properties values )
    {
        ConfigurationProvider provider = new DefaultConfigurationProvider();
        Configuration configuration = null;
        if( provider.isRecoveryMode() )
        {
            configuration = new FullConfigurationNameParser().parseFullConfigName( provider.getRecoveryConfiguration() )
                            .map( info -> provider.getConfigurationManager().get( info.scope(), info.name() ) ).orElse( null );
        }
        if( configuration == null )
        {
            configuration = provider.getConfigurationManager().getCurrent();
        }
        return new ConfigStructure( configuration, request.getLocale(), true, values, provider );
    }

    /**
     * Runs the action of the parameter "action", or else validates and saves the values of the category that differ
     * from the shown ones.
     *
     * @param request the request with the form
     * @param category the key of the category
     * @param structure the structure without changed values
     * @return the messages for the page
     */
    private static List<String> send( HttpServletRequest request, String category, ConfigStructure structure )
    {
        List<String> messages = new ArrayList<>();
        String action = request.getParameter( "action" );
        if( action != null )
        {
            structure.action( action ).forEach( msg -> messages.add( msg.getMsg() ) );
            return messages;
        }
        Properties values = new Properties();
        for( ConfigPropertyGroup group : structure.getPropertyGroups( category ) )
        {
            for( ConfigProperty property : structure.getProperties( group.getKey() ) )
            {
                String value = request.getParameter( property.getKey() );
                if( value != null && !value.equals( text( property.getValue() ) ) )
                {
                    values.setProperty( property.getKey(), value );
                }
            }
        }
        ConfigStructure changed = createStructure( request, values );
        changed.validate( category ).forEach( msg -> messages.add( msg.getMsg() ) );
        if( messages.isEmpty() )
        {
            // the save gives SAVE at least
            messages.add( changed.save() == SaveState.RELOAD ? "The settings were saved; the page shows them anew." : "The settings were saved." );
        }
        return messages;
    }

    /**
     * Appends the form of a category: its property groups with their properties and actions.
     *
     * @param page the page
     * @param structure the structure
     * @param category the key of the category
     */
    private static void appendCategory( StringBuilder page, ConfigStructure structure, String category )
    {
        page.append( "<form method=\"post\" action=\"settings?category=" ).append( html( category ) ).append( "\">\n" );
        List<ConfigAction> actions = new ArrayList<>();
        for( ConfigPropertyGroup group : structure.getPropertyGroups( category ) )
        {
            page.append( group.getDisplayName() == null ? "<fieldset>\n" : "<fieldset><legend>" + html( group.getDisplayName() ) + "</legend>\n" );
            if( group.getAction() != null )
            {
                actions.add( group.getAction() );
            }
            for( ConfigProperty property : structure.getProperties( group.getKey() ) )
            {
                appendProperty( page, property );
                if( property instanceof ItemListConfigProperty && ((ItemListConfigProperty)property).getRowActions() != null )
                {
                    for( ConfigRowAction rowAction : ((ItemListConfigProperty)property).getRowActions() )
                    {
                        // an action with a dialog of its own needs a client that shows it
                        if( rowAction.getProperties() == null )
                        {
                            actions.add( rowAction.getAction() );
                        }
                    }
                }
            }
            page.append( "</fieldset>\n" );
        }
        for( ConfigAction action : actions )
        {
            if( action.getKey() != null )
            {
                page.append( "<button name=\"action\" value=\"" ).append( html( action.getKey() ) ).append( "\">" ).append( html( action.getDisplayName() ) ).append( "</button>\n" );
            }
        }
        page.append( "<button type=\"submit\">Save</button>\n</form>\n" );
    }

    /**
     * Appends a property: a field named by its key, or the value as text where the type needs a client of its own.
     *
     * @param page the page
     * @param property the property
     */
    private static void appendProperty( StringBuilder page, ConfigProperty property )
    {
        String key = html( property.getKey() );
        String value = html( text( property.getValue() ) );
        String type = property.getType();
        List<LocalizedKey> options = property instanceof SelectConfigProperty ? ((SelectConfigProperty)property).getOptions() : null;
        if( ConfigProperty.HIDDEN.equals( type ) )
        {
            page.append( "<input type=\"hidden\" name=\"" ).append( key ).append( "\" value=\"" ).append( value ).append( "\">\n" );
            return;
        }
        page.append( "<p><label for=\"" ).append( key ).append( "\">" ).append( html( Objects.toString( property.getDisplayName(), property.getKey() ) ) ).append( "</label> " );
        if( ConfigProperty.BOOLEAN.equals( type ) )
        {
            options = List.of( new LocalizedKey( "true", "true" ), new LocalizedKey( "false", "false" ) );
        }
        if( options != null && !options.isEmpty() )
        {
            page.append( "<select id=\"" ).append( key ).append( "\" name=\"" ).append( key ).append( "\">" );
            for( LocalizedKey option : options )
            {
                String optionKey = text( option.getKey() );
                page.append( "<option value=\"" ).append( html( optionKey ) ).append( optionKey.equals( text( property.getValue() ) ) ? "\" selected>" : "\">" );
                page.append( html( option.getDisplayName() ) ).append( "</option>" );
            }
            page.append( "</select>" );
        }
        else if( ConfigProperty.MULTILINE_TEXT.equals( type ) || ConfigProperty.MULTILINE_CODE.equals( type ) )
        {
            page.append( "<textarea id=\"" ).append( key ).append( "\" name=\"" ).append( key ).append( "\">" ).append( value ).append( "</textarea>" );
        }
        else if( ConfigProperty.PASSWORD.equals( type ) || TEXT_TYPES.contains( type ) )
        {
            page.append( "<input type=\"" ).append( ConfigProperty.PASSWORD.equals( type ) ? "password" : "text" ).append( "\" id=\"" ).append( key );
            page.append( "\" name=\"" ).append( key ).append( "\" value=\"" ).append( value ).append( "\">" );
        }
        else
        {
            page.append( "<span id=\"" ).append( key ).append( "\">" ).append( value ).append( "</span>" );
        }
        page.append( "</p>\n" );
    }

    /**
     * The value of a property as the page shows it: a text as it is, another value as JSON.
     *
     * @param value the value
     * @return the text, empty for null
     */
    private static String text( Object value )
    {
        return value == null ? "" : value instanceof String || value instanceof Boolean || value instanceof Number ? value.toString() : new Json().toJson( value );
    }

    private static String html( String text )
    {
        return StringFunctions.encodeHTML( Objects.toString( text, "" ), false );
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/remotegui/settings";
    }
}
