/*
 * Carries priority, weight, port and target for a named service. Record.readRecord fills these in
 * that order from type 33 data, and writeRdata writes them back in the same order: three shorts
 * followed by the target name.
 */
package com.inet.mdns.record;

import com.inet.mdns.DnsOutputStream;

/**
 * A multicast DNS record.
 */
public class ServiceRecord extends Record {

    private int priority, weight, port;

    private String target;

    public ServiceRecord(String name, int priority, int weight, int port, String target) {
        super(name);
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    public int getPort() {
        return port;
    }

    @Override
    void writeRdata(DnsOutputStream out) {
        out.writeShort(priority);
        out.writeShort(weight);
        out.writeShort(port);
        out.writeName(target);
    }

    @Override
    public int getType() {
        return 33;
    }

    @Override
    public String toString() {
        return super.toString() + ": target " + target;
    }

}
