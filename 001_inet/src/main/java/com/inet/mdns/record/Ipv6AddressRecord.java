/*
 * Holds an IPv6 address under a record name. Record.readRecord creates it for type 28 only after
 * checking that the data length is 16. writeRdata supplies the address bytes, which Record.writeTo
 * then prefixes with their length.
 */
package com.inet.mdns.record;

import com.inet.mdns.DnsOutputStream;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * A multicast DNS record.
 */
public class Ipv6AddressRecord extends Record {

    private InetAddress address;

    public Ipv6AddressRecord(String name, Inet6Address address) {
        super(name);

        this.address = address;
    }

    @Override
    void writeRdata(DnsOutputStream out) {

        byte[] address = this.address.getAddress();

        if (address.length < 16) {
            // Convert IPv4 to IPv6
            byte[] old = address;
            address = new byte[16];

            for (int i = 0; i < 16; ++i) {
                address[i] = i < 11 ? old[i - 12] : 0;
            }
        }

        // Writes every byte of the array, so the record data length written by Record.writeTo
        // equals the array size.
        out.write(address, 0, address.length);

    }

    @Override
    public String toString() {
        return super.toString() + " " + address;
    }

    @Override
    public int getType() {
        return 28;
    }

}
