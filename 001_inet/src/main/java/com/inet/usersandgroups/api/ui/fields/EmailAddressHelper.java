package com.inet.usersandgroups.api.ui.fields;

import com.inet.field.Field;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides services used with email addresses. 
 * 
 */
public interface EmailAddressHelper
{

    /**
     * Returns a helper service instance. If no instance was registered, a default implementation is returned.
     * 
     * @return a service instance, never null. 
     */
    @Nonnull
    static EmailAddressHelper get()
    {
        // The helper is cached in a static field of DefaultEmailAddressHelper, whichever
        // implementation it turns out to be. The plugin lookup runs only while that cache is still
        // null.
        EmailAddressHelper addressHelper = DefaultEmailAddressHelper.instance;
        if( addressHelper == null )
        {
            // A plugin-registered implementation takes precedence over the built-in default.
            ServerPluginManager manager = ServerPluginManager.getInstance();
            if( manager.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT
                || manager.getState() == ServerPluginManager.ServerPluginManagerState.REGISTER )
            {
                // the plugins are not initialized yet, e.g. Markdown converted outside a running server: use the
                // default without caching it, so a registered helper is still found later
                return new DefaultEmailAddressHelper();
            }
            addressHelper = manager.getOptionalInstance( EmailAddressHelper.class );
            if( addressHelper == null )
            {
                // no registered implementation available
                addressHelper = new DefaultEmailAddressHelper();
            }
            // The result is cached even when it is the default. A helper registered after the
            // first call is therefore never picked up.
            DefaultEmailAddressHelper.instance = addressHelper;
        }
        return addressHelper;
    }

    /**
     * Check if the EmailAddressHelper is available for editing the account with the accountID
     * 
     * @param accountID to test
     * @return true if available
     */
    default boolean isAvailable( @Nonnull GUID accountID )
    {
        // By default no account is editable through this helper.
        return false;
    }

    /**
     * A value of an email field may contain a list of email addresses
     * separated with "," or ";". This method extracts the first valid email address.
     * 
     * @param value the original, raw value of an email field
     * @return the first valid email address, or null
     */
    default String getFirstEmailAddress( String value )
    {
        // Returns null both for null or blank input and when every entry fails
        // testEmailAddressString.
        List<String> result = getValidEmailAddressesFrom( value );
        return result.isEmpty() ? null : result.get( 0 );
    }

    /**
     * A value of an email field may contain a list of email addresses
     * separated with "," or ";". This method extracts all valid email addresses.
     * 
     * @param value the original, raw value of an email field
     * @return all valid email addresses
     */
    default List<String> getValidEmailAddressesFrom( String value )
    {
        // With the default implementation every non-blank entry counts as valid, because
        // testEmailAddressString always returns true.
        return splitAddresses( value ).stream().filter( ( address ) -> testEmailAddressString( address ) ).collect( Collectors.toList() );
    }

    /**
     * A value of an email field may contain a list of email addresses
     * separated with "," or ";". This method extracts all invalid email addresses.
     * 
     * @param value the original, raw value of an email field
     * @return all invalid email addresses
     */
    default List<String> getInvalidEmailAddressesFrom( String value )
    {
        // With the default implementation this list is always empty.
        return splitAddresses( value ).stream().filter( ( address ) -> !testEmailAddressString( address ) ).collect( Collectors.toList() );
    }

    /**
     * A value of an email field may contain a list of email addresses
     * separated with "," or ";". This method throws an exception if a value contains at least one invalid email address.
     * 
     * @param value the original, raw value of an email field
     * 
     * @throws FieldValidationException if an email address is invalid
     */
    default void throwIfContainsInvalidEmailAddresses( String value )
    {
        List<String> invalidEmailAddresses = getInvalidEmailAddressesFrom( value );
        if( !invalidEmailAddresses.isEmpty() )
        {
            // All offending entries go into one message, e.g. "foo, bar@", rather than one
            // exception per address.
            String invalidEmailAddressesString = invalidEmailAddresses.stream().collect( Collectors.joining( ", " ) );
            throw new FieldValidationException(
                    UsersAndGroups.MSG.getMsg( "fieldvalidation.invalidemailaddresses", invalidEmailAddressesString ) );
        }
    }

    /**
     * A value of an email field may contain a list of email addresses
     * separated with "," or ";". This method extracts all valid email addresses and filtring out the invalid ones. If no valid email
     * addresses was found, the default value will be returned.
     * 
     * @param field account field to be processed
     * @param value the original, raw value of an email field
     * @param lengthLimit maximum allowed length
     * @param entryID optional ID of a data entry to be used in logs
     * 
     * @return value that does not exceed the field length with valid email addresses only
     */
    default String getValidOrDefaultValue( Field<String> field, String value, int lengthLimit, @Nullable GUID entryID )
    {
        // The log messages are built lazily, so nothing is formatted unless the matching case
        // occurs.
        Runnable logNoValidAddress = () -> {
            String message;
            if( entryID != null )
            {
                message = String.format( // for example:
                        "Value \"%s\" of the field \"%s\" " //   Value "example.com" of the field "@example.com@" 
                                + "defined for entry with ID \"%s\" " //  defined for entry with ID "1234"
                                + "does not include valid email address. " // does not include valid email address.
                                + "Default value will be used instead.", // Default value will be used instead.
                        value, field.getKey(), entryID );
            }
            else
            {
                message = String.format( // for example:
                        "Value \"%s\" of the field \"%s\" " //   Value "example.com" of the field "@example.com@" 
                                + "does not include valid email address. " // does not include valid email address.
                                + "Default value will be used instead.", // Default value will be used instead.
                        value, field.getKey() );
            }
            UsersAndGroups.LOGGER.warn( message );
        };
        Runnable logInvalidIgnored = () -> {
            String message;
            if( entryID != null )
            {
                message = String.format( // for example:
                        "Value of the field \"%s\" " //   Value of the field "@example.com@" 
                                + "defined for entry with ID \"%s\" " //  defined for entry with ID "1234"
                                + "includes at least one invalid email address, which will be ignored.", // includes at least one invalid email address, which will be ignored.
                        field.getKey(), entryID );
            }
            else
            {
                message = String.format( // for example:
                        "Value of the field \"%s\" " //   Value of the field "@example.com@" 
                                + "includes at least one invalid email address, which will be ignored.", // includes at least one invalid email address, which will be ignored.
                        field.getKey() );
            }
            UsersAndGroups.LOGGER.warn( message );
        };
        Consumer<String> logShortened = ( shortenedValue ) -> {
            String message;
            if( entryID != null )
            {
                message = String.format( // for example:
                        "Value of the field \"%s\" " //   Value of the field "@example.com@" 
                                + "defined for entry with ID \"%s\" " //  defined for entry with ID "1234"
                                + "is too long. " // is too long. 
                                + "Shortened value \"%s\" will be used instead.", // Shortened value "example.com" will be used instead.
                        field.getKey(), entryID, shortenedValue );
            }
            else
            {
                message = String.format( // for example:
                        "Value of the field \"%s\" " //   Value of the field "@example.com@" 
                                + "is too long. " // is too long. 
                                + "Shortened value \"%s\" will be used instead.", // Shortened value "example.com" will be used instead.
                        field.getKey(), shortenedValue );
            }
            UsersAndGroups.LOGGER.warn( message );
        };
        // A null or blank value, or one made only of delimiters, returns "" here rather than the
        // field default. The default is used only when there are entries and none of them is
        // valid.
        List<String> split = splitAddresses( value );
        if( split.isEmpty() )
        {
            return "";
        }

        // Order is kept, so the first valid address in the input stays first in the result.
        List<String> valid = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        for( String one : split )
        {
            if( testEmailAddressString( one ) )
            {
                valid.add( one );
            }
            else
            {
                invalid.add( one );
            }
        }
        if( !invalid.isEmpty() )
        {
            // Nothing usable is left, so the field's default value replaces the whole input.
            if( valid.isEmpty() )
            {
                logNoValidAddress.run();
                return field.getDefaultValue();
            }

            // Some entries are valid, so the invalid ones are dropped with a warning and no
            // exception is raised.
            logInvalidIgnored.run();
        }

        String delimiter = ";";
        StringBuilder sb = new StringBuilder();
        for( String one : valid )
        {
            if( sb.length() + delimiter.length() + one.length() > lengthLimit )
            {
                logShortened.accept( sb.toString() );
                // Filling stops at the first address that does not fit; shorter addresses after it
                // are not tried. If even the first does not fit, the result is "".
                break;
            }

            if( sb.length() > 0 )
            {
                sb.append( delimiter );
            }
            sb.append( one );
        }
        return sb.toString();
    }

    /**
     * We support all possible ways to have a list of email addresses, that include a comma or a semicolon.
     *
     * @param in A String with email addresses.
     * @return A List of Strings in the given String
     */
    private static List<String> splitAddresses( String in )
    {
        List<String> emailList = new ArrayList<>();
        // A null value yields an empty list, so every caller treats null like an empty field.
        if( in == null )
        {
            return emailList;
        }
        StringTokenizer st = new StringTokenizer( in, ";," );
        while( st.hasMoreTokens() )
        {
            String email = st.nextToken().trim();
            if( !email.isEmpty() )
            {
                emailList.add( email );
            }
        }
        return emailList;
    }

    /**
     * Convert a list of email addresses to a string and remove email addresses with invalid format.
     * 
     * @param emailAddresses the list of email addresses
     * @param filterOutInvalidEntries true if invalid email addresses should be removed from the returning value
     * @return the conversion to a string
     */
    default String convertEmailAddressesToString( List<String> emailAddresses, boolean filterOutInvalidEntries )
    {
        // A null list is treated like an empty one and gives "".
        if( emailAddresses == null )
        {
            return "";
        }

        Stream<String> stream = emailAddresses.stream();
        if( filterOutInvalidEntries )
        {
            stream = stream.filter( ( recipient ) -> testEmailAddressString( recipient ) );
        }
        // Entries are joined with ";" and no space, the same separator getValidOrDefaultValue
        // produces.
        return stream.collect( Collectors.joining( ";" ) );
    }

    /**
     * Test if the given String represents a well formed email address.
     * 
     * @param in one email address
     * @return true if it looks like a valid email address
     */
    public boolean testEmailAddressString( String in );

    /**
     * Validates if the given address is valid and only a single address, should not be handled with default field validation.
     * 
     * @param in email address
     * @throws Exception on validation error
     */
    public void validateSingleAddress( String in ) throws Exception;

    /**
     * Extract the alias (first name, last name, combination) from an email address.<br>
     * e.g. John Doe &lt;john.doe@example.com&gt;
     * 
     * @param addr an email address
     * @return the alias if it is a valid email address containing an alias, or null otherwise
     */
    default String extractAlias( String addr )
    {
        // The whole string, including any alias, must pass validation before an alias is looked
        // for.
        if( !testEmailAddressString( addr ) )
        {
            return null;
        }
        int idxBegin = addr.lastIndexOf( '<' );
        int idxEnd = addr.lastIndexOf( '>' );
        // Without a closing '>' after the last '<' there is no alias and null is returned. If '<'
        // is the first character, the alias is "".
        if( idxBegin > -1 && idxEnd > idxBegin )
        {
            return addr.substring( 0, idxBegin ).trim();
        }
        return null;
    }

    /**
     * Extract the plain email address. The return value does not contain an alias (first name, last name, combination).<br>
     * e.g. john.doe@example.com from:<br>
     * John Doe &lt;john.doe@example.com&gt;
     * <br>
     * Method returns null if addr is not a valid email address.
     * 
     * @param addr an address which a valid mail address. Containing an alias is optional.
     * @return the plain mail address without alias or null if addr is not a valid email address.
     */
    default String extractEmailAddress( String addr )
    {
        if( !testEmailAddressString( addr ) )
        {
            return null;
        }
        // The same bracket rule as extractAlias applies, so both methods agree on where the alias
        // ends.
        int idxBegin = addr.lastIndexOf( '<' );
        int idxEnd = addr.lastIndexOf( '>' );
        if( idxBegin > -1 && idxEnd > idxBegin )
        {
            String eMailAddress = addr.substring( idxBegin + 1, idxEnd ).trim();
            // The part inside the brackets is validated again on its own. The whole string passing
            // does not guarantee that the bracketed part passes.
            if( testEmailAddressString( eMailAddress ) )
            {
                return eMailAddress;
            }
            return null;
        }
        // Without brackets the whole trimmed input is taken to be the address.
        return addr.trim();
    }

    /**
     * Default implementation of the {@link EmailAddressHelper}.
     */
    static class DefaultEmailAddressHelper implements EmailAddressHelper
    {

        /**
         * Shared cache for EmailAddressHelper.get(). It may also hold a plugin-provided helper,
         * not only this class.
         */
        private static EmailAddressHelper instance;

        /**
         * Accepts every string, so with this implementation nothing is ever filtered out as
         * invalid.
         */
        @Override
        public boolean testEmailAddressString( String in )
        {
            return true;
        }

        /**
         * Never throws, so single-address validation always passes with this implementation.
         */
        @Override
        public void validateSingleAddress( String in )
        {
            // default validation does nothing
        }

    }

}
