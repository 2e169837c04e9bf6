/*
 * Decodes and encodes resource records. readRecord reads the shared header and switches on the
 * type code to build one of five subclasses, or skips the data and returns null. writeTo emits the
 * shared header and asks the subclass for its data through writeRdata; subclasses set only the
 * name here and report their type through getType.
 */
package com.inet.mdns.record;

import com.inet.mdns.DnsInputStream;
import com.inet.mdns.DnsOutputStream;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import javax.annotation.Nullable;

/**
 * A multicast DNS record.
 */
public abstract class Record {


    /**
     * Try to read a record from the input.
     * 
     * @param in      input
     * @return data or null if not supported
     * @throws IOException error reading
     */
    public static @Nullable Record readRecord(DnsInputStream in) throws IOException {

        String name = in.readName();

        int type = in.readUnsignedShort();
        // The class and TTL fields are read only to move the stream forward, and their values are
        // dropped.
        in.readUnsignedShort();
        in.readUnsignedInt();

        int len = in.readUnsignedShort();

        // Known types consume their data with their own reads instead of using len, so only
        // unrecognised types reach the skip below.
        switch (type) {
            case 1: {
                if (len != 4) {
                    throw new IOException("IPv4 address length != 4");
                }

                return new Ipv4AddressRecord(name, (Inet4Address) InetAddress.getByAddress(in.readBytes(4)));
            }

            case 12: {
                String target = in.readName();

                return new PointerRecord(name, target);
            }

            case 16: {
                // Reads a single length byte and then that many characters, so only the first
                // string of the text data is kept.
                return new TextRecord(name, in.readString(in.read()));
            }

            case 28: {
                if (len != 16) {
                    throw new IOException("IPv6 address length != 16");
                }

                return new Ipv6AddressRecord(name, (Inet6Address) InetAddress.getByAddress(in.readBytes(16)));
            }

            case 33: {

                return new ServiceRecord(name, in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(),
                        in.readName());
            }
        }

        in.skip(len);

        // Ignore other records.
        return null;
    }

    private String name;

    protected Record(String name) {
        this.name = name;
    }

    public void writeTo(DnsOutputStream out) {
        out.writeName(name);
        out.writeShort(getType());
        out.writeShort(1 | 0x8000); // IN | UNIQUE
        out.writeInt(30); // TTL

        // The data is rendered into a separate buffer first because its length must be written
        // before it; for example, an Ipv4AddressRecord yields 4 bytes, so 4 is written and then
        // those bytes.
        DnsOutputStream rd = new DnsOutputStream();
        writeRdata(rd);
        byte[] b = rd.toByteArray();
        out.writeShort(b.length);
        out.write(b, 0, b.length);
    }

    /**
     * @return the name of this record.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + name + "]";
    }

    abstract void writeRdata(DnsOutputStream out);

    /**
     * @return The record type.
     */
    public abstract int getType();

}
