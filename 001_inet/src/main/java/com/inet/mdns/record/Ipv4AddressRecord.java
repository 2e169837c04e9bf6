/*
 * Holds one IPv4 address under a record name: Record.readRecord builds it for type 1 data, and
 * Record.writeTo frames the bytes this class supplies as record data.
 */
package com.inet.mdns.record;

import com.inet.mdns.DnsOutputStream;

import java.net.Inet4Address;

/**
 * A multicast DNS record.
 */
public class Ipv4AddressRecord extends Record {

    private Inet4Address address;

    public Ipv4AddressRecord(String name, Inet4Address address) {
        super(name);

        this.address = address;
    }

    @Override
    void writeRdata(DnsOutputStream out) {

        // An Inet4Address returns its address as four bytes in network order, so the whole address
        // is written as the record data.
        out.write(getAddress().getAddress(), 0, 4);

    }

    @Override
    public String toString() {
        return super.toString() + " " + getAddress();
    }

    @Override
    public int getType() {
        return 1;
    }

    public Inet4Address getAddress() {
        return address;
    }
}
