/*
 * Pairs a record name with a target name: Record.readRecord creates it for type 12, and the target
 * is written with writeName, the same encoding used for the record's own name.
 */
package com.inet.mdns.record;

import com.inet.mdns.DnsOutputStream;

/**
 * A multicast DNS record.
 */
public class PointerRecord extends Record {

    private String target;

    public PointerRecord(String name, String target) {
        super(name);
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return super.toString() + " " + target;
    }

    @Override
    void writeRdata(DnsOutputStream out) {
        out.writeName(target);
    }

    @Override
    public int getType() {
        return 12;
    }

}
