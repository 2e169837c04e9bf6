/*
 * Resolves host names and addresses to canonical names, answers local host queries without
 * throwing, and decides whether a client may reach the host of a URL. Name resolution first asks
 * DNS for a PTR record through a lazily created JNDI context and falls back to InetAddress.
 * Results go into a shared cache that only exists once the core plugin id is known. Access
 * decisions rest on classifyAddress, which sorts an address into PUBLIC, PRIVATE or LOCAL.
 * checkHostForClient, anonymizeClientAddress and getClientAddress all compare these classes by
 * enum order, so PUBLIC ranks lowest and LOCAL highest.
 */
package com.inet.lib.util;

import com.inet.cache.MemoryStoreMap;
import com.inet.error.BaseErrorCode;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * General utility functions for the network.
 */
public class NetworkFunctions
{

    /**
     * Created on the first call to getDnsContext and then reused for every PTR lookup and for
     * getDnsServers.
     */
    private static InitialDirContext dnsContext;

    /**
     * Holds host strings, InetAddress objects and the key InetAddress.class side by side, each
     * mapped to its own kind of value. It stays null, and nothing is cached, until putCachedValue
     * runs after a core plugin id exists.
     */
    private static MemoryStoreMap<Object, Object> cache;

    /**
     * Placeholder address for an anonymous public client.
     */
    public static final InetAddress UNKNOWN_CLIENT = createUnknownClientAddress();

    /**
     * Classifies IP addresses for client trust handling.
     */
    private enum AddressType
    {
        /**
         * The block is allocated to a member in the address space and is publicly routable.
         */
        PUBLIC,

        /**
         * The address is blocked for private use and intended for use in private networks only.
         */
        PRIVATE,

        /**
         * Loopback, link-local, any-local and other special local addresses.
         */
        LOCAL
    }

    /**
     * Lazily builds the single DNS directory context; callers must handle the NamingException
     * thrown if it cannot be created.
     */
    private static InitialDirContext getDnsContext() throws NamingException
    {
        if( dnsContext == null )
        {
            Properties env = new Properties();
            // Uses the JDK's JNDI DNS provider with one retry. No provider URL is set here, so a
            // java.naming.provider.url read by getDnsServers can only come from the provider's own
            // defaults.
            env.put( "java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory" );
            env.put( "com.sun.jndi.dns.timeout.retries", "1" );
            dnsContext = new InitialDirContext( env );
        }
        return dnsContext;
    }

    /**
     * Gets all the DNS servers which are listed on the local machine or an empty set if the operating system doesn't
     * provide this capability.
     *
     * @return all known DNS servers
     */
    @SuppressWarnings("javadoc")
    public static @Nonnull Set<String> getDnsServers()
    {
        try
        {
            Object provider = getDnsContext().getEnvironment().get( "java.naming.provider.url" );
            // With no provider URL the set of known servers is empty rather than null.
            if( provider == null )
            {
                return Collections.emptySet();
            }
            return Arrays.asList( provider.toString().split( " " ) ).parallelStream().filter(
                url -> url.startsWith( "dns://" ) ).map( url -> getCanonicalHostName( url.substring( 6 ) ) ).collect(
                Collectors.toSet() );
        }
        catch( NamingException e )
        {
            // A failure to create the context is reported as no servers, never as an exception.
            return Collections.emptySet();
        }
    }

    /**
     * Get the canonical host name for a host name or ip address.
     * This call use a cache to accelerate multiple call.
     *
     * @param host the host name or ip address
     * @return the canonical host name
     */
    public static String getCanonicalHostName( @Nonnull String host )
    {
        // Cache hits are keyed by the exact host string, so "HOST" and "host" are looked up and
        // cached separately.
        String cachedValue = getCachedValue( host );
        if( cachedValue != null )
        {
            return cachedValue;
        }
        InetAddress[] allAddresses;
        try
        {
            // A host name may resolve to several addresses, and each one is tried for a PTR record
            // below.
            allAddresses = InetAddress.getAllByName( host );
        }
        catch( UnknownHostException e )
        {
            // for example InternetExplorer put the proxy server url into request even if the resource is on the same
            // machine. (http://localhost/xxx.html -> http://127.0.0.1 )
            return host;
        }
        String[] resolvedName = new String[1];
        // The PTR lookups run on a parallel stream and anyMatch stops at the first success. With
        // several addresses, the name returned comes from whichever lookup succeeds first, not
        // necessarily from the first address. The one-element array carries the name out of the
        // lambda, because locals captured there must be effectively final.
        if( Arrays.asList( allAddresses ).parallelStream().anyMatch( ipAddress -> {
            try
            {
                resolvedName[0] = putCachedValue( host, getReverseLookupName( ipAddress ) );
                return true;
            }
            catch( NameNotFoundException e )
            {
                // ignore
            }
            catch( NamingException e )
            {
                // Naming errors other than a missing record are logged at debug level and count as
                // a failed lookup for that address.
                LogManager.getConfigLogger().debug( e );
            }
            return false;
        } ) )
        {
            return resolvedName[0];
        }
        // No address had a PTR record, so the JDK's canonical name of the first address is used.
        // getAllByName either returns at least one address or throws, so index 0 exists.
        return putCachedValue( host, allAddresses[0].getCanonicalHostName() );
    }

    /**
     * Get the canonical host name for a ip address.
     * This call using a cache to accelerate multiple call.
     *
     * @param ipAddress the ip address
     * @return the canonical host name
     */
    public static @Nonnull String getCanonicalHostName( InetAddress ipAddress )
    {
        // Keyed by the InetAddress object, separately from the string-keyed entries of the other
        // overload.
        String cachedValue = getCachedValue( ipAddress );
        if( cachedValue != null )
        {
            return cachedValue;
        }
        try
        {
            // A found PTR name is cached and returned. NameNotFoundException means no record and
            // falls through silently to the JDK lookup below.
            return putCachedValue( ipAddress, getReverseLookupName( ipAddress ) );
        }
        catch( NameNotFoundException e )
        {
            // ignore
        }
        catch( NamingException e )
        {
            LogManager.getConfigLogger().debug( e );
        }
        // The JDK's own canonical name is also cached, so a missing PTR record is not retried
        // until the entry times out.
        return putCachedValue( ipAddress, ipAddress.getCanonicalHostName() );
    }

    private static @Nonnull String getReverseLookupName( InetAddress ipAddress ) throws NamingException
    {
        byte[] address = ipAddress.getAddress();
        StringBuilder lookupName = new StringBuilder();
        if( ipAddress instanceof Inet4Address )
        {
            // If the address is an IPv4
            // address, the four octets in the address are reversed,
            // and ".in-addr.arpa" is appended to the result.
            for( int j = address.length - 1; j >= 0; j-- )
            {
                lookupName.append( address[j] & 0xFF ).append( '.' );
            }
            lookupName.append( "in-addr.arpa." );
        }
        else
        {
            // For example, the reverse lookup name for the IPv6 address
            // 4321:0:1:2:3:4:567:89ab would be
            // b.a.9.8.7.6.5.0.4.0.0.0.3.0.0.0.2.0.0.0.1.0.0.0.0.0.0.0.1.2.3.4.IP6.ARPA
            for( int j = address.length - 1; j >= 0; j-- )
            {
                lookupName.append( Integer.toHexString( address[j] & 0xFF ) ).append( '.' );
            }
            lookupName.append( "ip6.arpa." );
        }
        // Only the PTR attribute is requested; other record types are not fetched.
        Attributes attributes = getDnsContext().getAttributes( lookupName.toString(), new String[]{"PTR"} );
        Attribute attribute = attributes.get( "PTR" );
        // An answer without a PTR attribute is turned into NameNotFoundException, so callers treat
        // it exactly like a name that does not exist and fall back quietly.
        if( attribute == null )
        {
            throw new NameNotFoundException();
        }
        // Only the first PTR value is used. The last character is cut off to remove the trailing
        // dot of the absolute name, so "host.example.com." becomes "host.example.com".
        String hostName = (String)attribute.get();
        return hostName.substring( 0, hostName.length() - 1 );
    }

    /**
     * The corresponding InetAddress to {@link #getLocalHostName()}
     *
     * @return host address
     * @throws UnknownHostException if it is not possible to get the {@link InetAddress}
     */
    private static final InetAddress getLocalHostAddress() throws UnknownHostException
    {
        // The class object serves as a fixed key that cannot collide with the string and address
        // keys used by the canonical name lookups.
        InetAddress cachedValue = getCachedValue( InetAddress.class );
        if( cachedValue != null )
        {
            return cachedValue;
        }
        return putCachedValue( InetAddress.class, InetAddress.getLocalHost() );
    }

    /**
     * The cast is unchecked, so the caller's expected type must match what was stored under the
     * same key; otherwise the ClassCastException appears at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getCachedValue( Object key )
    {
        if( cache != null )
        {
            return (T)cache.get( key );
        }
        return null;
    }

    /**
     * Returns the value it was given, so callers can wrap a computation in it and return the
     * result directly.
     */
    private static <T> T putCachedValue( Object key, T value )
    {
        if( cache == null )
        {
            // Before a core plugin id exists the value is passed through uncached and the cache
            // stays null, so early lookups are repeated later.
            if( ServerPluginManager.getInstance().getCorePluginId() == null )
            {
                // no core plugin yet, do not cache
                return value;
            }
            cache = new MemoryStoreMap<>();
            // use a cache timeout of 5 minutes
            cache.setTimeout( 300, true );
        }
        cache.put( key, value );
        return value;
    }

    /**
     * Version of InetAddress.getLocalHost().getHostName() which get the host name from the os. But don't throw an
     * UnknownHostException.
     *
     * @return thw host name of the computer on which this method is called. Response never null.
     * @see InetAddress#getHostName()
     * @see InetAddress#getLocalHost()
     * @see #getLocalHostAddress()
     */
    public static String getLocalHostName()
    {
        try
        {
            // Uses the cached local address, so the host name is only as current as that cache
            // entry.
            return getLocalHostAddress().getHostName();
        }
        catch( UnknownHostException ex )
        {
            // In case of no DNS entry or no entry in hosts file
            LogManager.getConfigLogger().error( ex );
            // When the local address cannot be resolved, the name is taken from the exception
            // message or defaults to "localhost", so the result is never null.
            return getHostNameFromError( ex );
        }
    }

    /**
     * Returns the system default canonical host name for this host as registered with a lookup service. The performance
     * of this method depends on the effective lookup service.
     * Version of InetAddress.getLocalHost().getCanonicalHostName() which get the host name from the os. But don't throw
     * an UnknownHostException.
     *
     * @return the fully qualified hostname for the system default host address.
     * @see InetAddress#getCanonicalHostName()
     * @see InetAddress#getLocalHost()
     * @see #getLocalHostAddress()
     */
    public static String getCanonicalLocalHostName()
    {
        try
        {
            // Same fallback as getLocalHostName, but for the fully qualified name.
            return getLocalHostAddress().getCanonicalHostName();
        }
        catch( UnknownHostException ex )
        {
            // In case of no DNS entry or no entry in host file
            LogManager.getConfigLogger().error( ex );
            return getHostNameFromError( ex );
        }
    }

    /**
     * Get the localhost {@link InetAddress}. In case of error (e.g. the host is not registered in the DNS) try to get
     * the {@link InetAddress} via the hostname. If all fail (e.g. the host is not registered in the DNS and has no
     * hostname) return the localhost loopback {@link InetAddress}
     *
     * @return the local host
     */
    public static InetAddress getLocalHost()
    {
        // Falls back in three steps: the cached local address, then a lookup of the name found in
        // the exception, then the loopback address. Some InetAddress is always returned.
        try
        {
            return getLocalHostAddress();
        }
        catch( UnknownHostException ex )
        {
            LogManager.getConfigLogger().error( ex );
            try
            {
                return InetAddress.getByName( getHostNameFromError( ex ) );
            }
            catch( UnknownHostException e )
            {
                LogManager.getConfigLogger().error( ex );
            }
            // Reached only when the name from the exception cannot be resolved either.
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Get a host name from a {@link UnknownHostException}.
     *
     * @param ex the {@link UnknownHostException} which usually contains the host name
     * @return the host name or "localhost" if no host name in the exception.
     */
    private static String getHostNameFromError( @Nonnull UnknownHostException ex )
    {
        // The message is expected to start with the host name before a colon. "myhost: Name or
        // service not known" gives "myhost".
        String msg = ex.getMessage();
        if( msg != null )
        {
            int index = msg.indexOf( ':' );
            // A colon at position 0 is not treated as a separator, so the whole message is kept
            // and usually rejected by the space test below.
            if( index > 0 )
            {
                msg = msg.substring( 0, index );
            }
            // Text with a space or '@' is taken to be a sentence or an address rather than a host
            // name. An empty or null message also yields "localhost".
            if( !StringFunctions.isEmpty( msg ) && msg.indexOf( ' ' ) < 0 && msg.indexOf( '@' ) < 0 )
            {
                return msg;
            }
        }
        // if no host name ist in the error return localhost
        return "localhost";
    }

    /**
     * Check if a requested URL will give the client access to the local server or can connect to a host it should not
     * be able to reach.
     *
     * @param url the URL that should be requested
     * @param clientAddress the address of the client, usually the API internal user that created the URL, can be null
     *            if the existence of the URL cannot be used to get information to the client.
     * @throws AccessDeniedException if the URL does not match the client access permission
     */
    public static void checkHostForClient( @Nonnull URL url, @Nullable InetAddress clientAddress )
        throws AccessDeniedException
    {
        // A null client means the URL cannot leak anything to a client, so every URL is allowed.
        if( clientAddress == null )
        {
            return;
        }

        // The protocol is compared in lower case, so "HTTP" and "http" are treated alike.
        // Protocols not listed here are never checked.
        switch( url.getProtocol().toLowerCase() )
        {
            case "http":
            case "https":
            case "ftp":
                checkUrlAccess( url, clientAddress );
                break;
            case "file":
                String host = url.getHost();
                // File URLs without a host, or with "localhost", refer to the local file system
                // and are not checked against the client.
                if( host != null && !host.isEmpty() && !"localhost".equalsIgnoreCase( host ) )
                {
                    checkUrlAccess( url, clientAddress );
                }
                break;
            case "jar":
                // A jar URL is unwrapped to the URL of its archive and checked recursively, so
                // jar:http: is checked like http: and nested jar URLs are unwrapped repeatedly.
                URL archiveURL = getArchiveUrl( url );
                checkHostForClient( archiveURL, clientAddress );
                break;
            default:
                // check not necessary for other protocols
                break;
        }
    }

    private static @Nonnull URL getArchiveUrl( @Nonnull URL url ) throws AccessDeniedException
    {
        String file = url.getFile();
        int separatorPos = file.indexOf( "!/" );
        try
        {
            if( separatorPos >= 0 )
            {
                file = file.substring( 0, separatorPos );
            }
            return new URL( file );
        }
        catch( MalformedURLException e )
        {
            throw createAccessDeniedException( url );
        }
    }

    /**
     * Denies the URL unless every address its host resolves to ranks no higher than the client in
     * AddressType order, and none is multicast.
     */
    private static void checkUrlAccess( @Nonnull URL url, @Nonnull InetAddress clientAddress )
        throws AccessDeniedException
    {
        String host = url.getHost();
        // A URL without a host cannot be classified, so it is refused rather than allowed.
        if( host == null || host.isEmpty() )
        {
            throw createAccessDeniedException( url );
        }
        InetAddress[] serverAddresses;
        try
        {
            // getAllByName may result in an DNS request, therefor we cannot cache this, as this would slow down a lot
            serverAddresses = InetAddress.getAllByName( host );
        }
        catch( UnknownHostException e )
        {
            // no access for an unknown host
            throw createAccessDeniedException( url );
        }

        AddressType clientTrustLevel = classifyAddress( clientAddress );

        for( InetAddress serverAddress : serverAddresses )
        {
            // Multicast addresses are refused for every client, whatever its class.
            if( serverAddress.isMulticastAddress() || classifyAddress( serverAddress ).compareTo(
                clientTrustLevel ) > 0 )
            {
                // The guard avoids building the message string when debug logging is off.
                if( LogManager.getApplicationLogger().isDebug() )
                {
                    LogManager.getApplicationLogger().debug(
                        "Request to " + serverAddress + " for client " + clientAddress + " denied: " + url );
                }
                throw createAccessDeniedException( url );
            }
        }
    }

    /**
     * Remove any information about the client from the address to prevent those information to get to any server.
     *
     * @param clientAddress the address of the client
     * @return the address the anonymous client, which can be used to do connections with the same access rights as the
     *         using client.
     */
    public static @Nonnull InetAddress anonymizeClientAddress( @Nonnull InetAddress clientAddress )
    {
        // Replaces the client by a representative of the same AddressType, so a later
        // checkUrlAccess with the anonymous address gives the same decision as with the real one.
        try
        {
            return switch( classifyAddress( clientAddress ) )
            {
                case PUBLIC -> UNKNOWN_CLIENT;
                case PRIVATE -> InetAddress.getByAddress( new byte[]{10, 0, 0, 0} );
                case LOCAL -> InetAddress.getLoopbackAddress();
            };
        }
        catch( UnknownHostException e )
        {
            // getByAddress only fails for a byte array of wrong length, which the fixed 4-byte
            // array here does not have.
            throw new IllegalStateException( e );
        }
    }

    /**
     * The address carries the fixed host name "unknown", so asking it for its host name needs no
     * reverse lookup. Its bytes pass none of the LOCAL or PRIVATE tests in classifyAddress, so it
     * ranks as PUBLIC.
     */
    private static @Nonnull InetAddress createUnknownClientAddress()
    {
        // we need to create the address by creating the data because we need a catch clause and unable to
        // use an initializer
        try
        {
            // this address is reserved to use for tests and has no meaning
            return InetAddress.getByAddress( "unknown", new byte[]{(byte)0xc0, 0, 2, 0} );
        }
        catch( UnknownHostException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Every refusal in this class uses the same error code with the URL attached: missing host,
     * unknown host, unparsable archive URL or address class.
     */
    private static @Nonnull AccessDeniedException createAccessDeniedException( @Nonnull URL url )
    {
        AccessDeniedException ad = new AccessDeniedException( BaseErrorCode.AccessDeniedOrFileNotExists, url );
        ad.setUrl( url );
        return ad;
    }

    /**
     * Find the IP address of the originator behind proxies according to the {@code Forwarded} header.
     *
     * @param peerAddress the address of the peer at the TCP level
     * @param headerValues the values of all {@code Forwarded} headers
     * @return the most likely address of an originator
     */
    public static @Nonnull InetAddress getClientAddress( @Nonnull InetAddress peerAddress,
                                                         @Nonnull List<String> headerValues )
    {
        // the most trusted resolves the address
        InetAddress address = peerAddress;
        // Starts from the TCP peer and replaces it only by a forwarded address that ranks lower,
        // that is more public. For example, with a PRIVATE peer and entries that are LOCAL and
        // PUBLIC, the PUBLIC entry wins. On ties the earlier address is kept.
        AddressType trustLevel = classifyAddress( peerAddress );

        // so far unsupported syntax
        // * Multiple parameters can be separated by comma and/or semicolon.
        // * Multiple "Forwarded" header fields should be used when the messages pass through multiple proxies
        //   (the last parameter in the listed factors.)

        for( String headerValue : headerValues )
        {
            // cannot handle mixing , and ;
            String[] values = headerValue.split( "," );
            // Each comma-separated entry must be a bare address literal. Entries that
            // parseAddressLiteral cannot read, such as ones with a parameter name in front, return
            // null and are skipped.
            for( String value : values )
            {
                InetAddress forwardAddress = parseAddressLiteral( value );
                if( forwardAddress != null )
                {
                    AddressType forwardTrustLevel = classifyAddress( forwardAddress );
                    if( forwardTrustLevel.compareTo( trustLevel ) < 0 )
                    {
                        address = forwardAddress;
                        trustLevel = forwardTrustLevel;
                    }
                }
            }
        }
        return address;
    }

    /**
     * Convert a IPv4, IPv6 or Hex IPv6 address string to a {@link InetAddress}
     *
     * @param addressLiteral an IPv4 or an a IPv6 address literal as defined in RFC 3986.
     * @return the address or null if the address could not be parsed.
     */
    public static @Nullable InetAddress parseAddressLiteral( @Nonnull String addressLiteral )
    {
        // Host names are never resolved here; only literal forms are accepted, and anything else
        // yields null.
        String address = addressLiteral.trim();
        if( address.startsWith( "[" ) )
        {
            // IPv6 address without port, or IPv6 should only use [ ]
            int endIndex = address.indexOf( ']' );
            if( endIndex < 0 )
            {
                // invalid IPv6
                return null;
            }
            // Bracketed IPv6 is cut to the text inside the brackets, so "[::1]:8080" becomes
            // "::1". Anything after ']' is ignored.
            address = address.substring( 1, endIndex );
        }
        else
        {
            int portIndex = address.indexOf( ':' );
            if( portIndex >= 0 && portIndex == address.lastIndexOf( ':' ) )
            {
                // port number is not supported for IPv6, only accept if only one : for an IPv4
                address = address.substring( 0, portIndex );
            }
        }
        if( address.isEmpty() )
        {
            return null;
        }
        try
        {
            // Wrapping in brackets makes getByName accept only an IPv6 literal. Any other text
            // throws UnknownHostException, which gives null, instead of starting a DNS lookup.
            if( address.indexOf( ':' ) >= 0 )
            {
                // IPv6
                return InetAddress.getByName( "[" + address + "]" );
            }

            // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
            // empty last one and is rejected below, as are "1.2.3" and "1.2.3.4.5".
            String[] parts = address.split( "\\.", -1 );
            if( parts.length != 4 )
            {
                // ignore garbage
                return null;
            }
            byte[] ipv4Bytes = new byte[4];
            for( int i = 0; i < parts.length; i++ )
            {
                String part = parts[i];
                // Each part must be one to three decimal digits. Leading zeros are read as
                // decimal, so "010" is 10, and signs or spaces are refused.
                if( part.isEmpty() || part.length() > 3 || !part.chars().allMatch(
                    ch -> ch >= '0' && ch <= '9' ) )
                {
                    // ignore invalid address
                    return null;
                }
                int value = Integer.parseInt( part );
                if( value > 255 )
                {
                    return null;
                }
                // Values 128 to 255 wrap to negative bytes with the same bit pattern, for example
                // 200 becomes -56, which getByAddress reads back as 200.
                ipv4Bytes[i] = (byte)value;
            }
            return InetAddress.getByAddress( ipv4Bytes );
        }
        catch( UnknownHostException e )
        {
            return null;
        }
    }

    /**
     * The order of the tests matters: the loopback, any-local and link-local tests come before the
     * site-local test. A site-local address therefore only counts as PRIVATE if it is not also one
     * of the LOCAL kinds.
     */
    private static @Nonnull AddressType classifyAddress( @Nonnull InetAddress serverAddress )
    {
        if( serverAddress.isAnyLocalAddress() || serverAddress.isLoopbackAddress() )
        {
            return AddressType.LOCAL;
        }
        if( serverAddress.isLinkLocalAddress() )
        {
            return AddressType.LOCAL;
        }
        if( serverAddress.isSiteLocalAddress() )
        {
            return AddressType.PRIVATE;
        }

        byte[] address = serverAddress.getAddress();
        if( serverAddress instanceof Inet6Address inet6Address )
        {
            // IPv4-compatible and NAT64 addresses carry an IPv4 address in their last four bytes,
            // which is classified recursively instead of the IPv6 form.
            if( inet6Address.isIPv4CompatibleAddress() || isNat64Address( address ) )
            {
                // check the sub address
                try
                {
                    return classifyAddress( InetAddress.getByAddress( Arrays.copyOfRange( address, 12, 16 ) ) );
                }
                catch( UnknownHostException e )
                {
                    // should never happen, fallback to local address
                    return AddressType.LOCAL;
                }
            }

            // IPv6

            // "Unique local" addresses fc00::/7 or special reserved
            if( (address[0] & 0xfe) == 0xfc )
            {
                return AddressType.PRIVATE;
            }

            // all other IPv6 addresses are public
            return AddressType.PUBLIC;
        }
        else
        {
            // IPv4

            int first = address[0] & 255;
            if( first == 0 )
            {
                // "This host on this network" 0.0.0.0/8
                return AddressType.LOCAL;
            }

            // Top two bits of the second byte equal to 01 means second byte 64 to 127, so
            // 100.64.x.x to 100.127.x.x count as PRIVATE.
            if( first == 100 && (address[1] & 0xc0) == 64 )
            {
                // "Shared Address Space" 100.64.0.0/10
                return AddressType.PRIVATE;
            }

            // all other fall into PUBLIC access as we can access them from here.
            return AddressType.PUBLIC;
        }
    }

    // "IPv4-Embedded IPv6 Address" 64:ff9b::/96
    private static boolean isNat64Address( byte[] address )
    {
        // Bytes 0 to 3 are compared as signed values: 100, -1 and -101 are 0x64, 0xff and 0x9b,
        // the prefix 64:ff9b. Bytes 4 to 11 must then all be zero.
        if( address[0] == 0 && address[1] == 100 && address[2] == -1 && address[3] == -101 )
        {
            for( int i = 4; i < 12; i++ )
            {
                if( address[i] != 0 )
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
