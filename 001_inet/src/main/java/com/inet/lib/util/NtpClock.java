/*
 * Asks public NTP pool servers over UDP for the current time and turns the server's transmit
 * timestamp into Java milliseconds. One 48-byte request carrying the local time is sent to each
 * host in turn until one replies within 150 ms. getNetworkTime wraps the query in a privileged
 * block and returns the local clock reading on any failure, so callers always get a value.
 */
package com.inet.lib.util;

import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Access NTP servers.
 */
public class NtpClock
{
    /**
     * Get the current time from an NTP server, or the local time if no server answers.
     *
     * @return the current time
     */
    public static long getNetworkTime()
    {
        // Read before the query, so the fallback value is the time of the call and not the time
        // after the timeouts.
        long localTime = System.currentTimeMillis();
        try
        {
            // doPrivileged wraps the IOException of the query in PrivilegedActionException, which
            // is handled in the next catch.
            return AccessController.doPrivileged( (PrivilegedExceptionAction<Long>)() -> {
                return queryNtpServers( localTime );
            } );
        }
        catch( PrivilegedActionException e )
        {
            // Only the cause's text is logged for expected network failures; any other Throwable
            // below is logged in full.
            LogManager.getConfigLogger().debug( e.getCause().toString() );
        }
        catch( Throwable e )
        {
            LogManager.getConfigLogger().debug( e );
        }
        return localTime;
    }

    static long queryNtpServers( long localTime ) throws IOException
    {
        byte[] buf = new byte[48];
        buf[0] = 0x1B;
        // convert to seconds since 1900
        writeNtpTimestamp( ( localTime + 2208988800000L ) / 1000, buf, 40 );

        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout( 150 ); // timeout of 150 ms
        // All host names are resolved while the array is built, so a name that cannot be resolved
        // ends the whole query with an exception before anything is sent.
        DatagramPacket[] requests = new DatagramPacket[]{
            new DatagramPacket( buf, buf.length, InetAddress.getByName( "3.pool.ntp.org" ), 123 ),
            new DatagramPacket( buf, buf.length, InetAddress.getByName( "2.pool.ntp.org" ), 123 ),
            new DatagramPacket( buf, buf.length, InetAddress.getByName( "1.pool.ntp.org" ), 123 ),
            new DatagramPacket( buf, buf.length, InetAddress.getByName( "0.pool.ntp.org" ), 123 ),
            new DatagramPacket( buf, buf.length, InetAddress.getByName( "pool.ntp.org" ), 123 ) };
        byte[] returnPacket = new byte[48];
        IOException error = null;
        // Hosts are tried in array order with the same socket and buffer. The first reply ends the
        // loop and clears earlier errors, so only the last host's failure is thrown.
        for( DatagramPacket request : requests )
        {
            try
            {
                socket.send( request );
                socket.receive( new DatagramPacket( returnPacket, returnPacket.length ) );
                error = null;
                break;
            }
            catch( IOException ex )
            {
                error = ex;
            }
        }
        socket.close();
        if( error != null )
        {
            throw error;
        }
        // Read the response
        long returnedTime = readUnsignedInt( returnPacket, 40 );
        // A clear top bit is taken as a time after the 32-bit seconds counter wrapped, and 2^32 is
        // added. For example, 0x00000010 becomes 0x100000010.
        if( (returnedTime & 0x80000000L) == 0L )
        {
            returnedTime |= 0x100000000L;
        }
        // Now convert NTP time into milliseconds
        return (returnedTime * 1000L) - 2208988800000L + readUnsignedInt( returnPacket, 44 ) * 500L / 0x7FFFFFFFL;
    }

    /**
     * Writes the low 32 bits of ts in big-endian order to four bytes from startIndex. Higher bits
     * of ts are dropped.
     */
    private static void writeNtpTimestamp( long ts, byte[] out, int startIndex )
    {
        // high dword
        out[startIndex++] = (byte)(ts >> 24);
        out[startIndex++] = (byte)(ts >> 16);
        out[startIndex++] = (byte)(ts >> 8);
        out[startIndex++] = (byte)(ts >> 0);
    }

    static long readUnsignedInt( byte[] in, int offset )
    {
        // The first byte is masked with a long, so its shift by 24 happens in long arithmetic and
        // cannot turn the result negative. Bytes 0x80 00 00 01 give 2147483649.
        return ((in[offset] & 0xFFL) << 24) | ((in[offset + 1] & 0xFF) << 16) | ((in[offset + 2] & 0xFF) << 8)
            | ((in[offset + 3] & 0xFF) << 0);
    }
}
