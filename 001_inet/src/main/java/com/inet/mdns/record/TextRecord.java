/*
 * Holds one text string under a record name: Record.readRecord builds it for type 16 data, and
 * writeRdata writes the whole string from index 0 to its length.
 */
package com.inet.mdns.record;

import com.inet.mdns.DnsOutputStream;

/**
 * A multicast DNS record.
 */
public class TextRecord extends Record {

    private String text;

    public TextRecord(String name, String text) {
        super(name);
        this.text = text;
    }

    @Override
    void writeRdata(DnsOutputStream out) {
        out.writeString(text, 0, text.length());
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return super.toString() + " " + getText();
    }

    @Override
    public int getType() {
        return 16;
    }

}
