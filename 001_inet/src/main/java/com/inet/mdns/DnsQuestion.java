/*
 * Holds one question's name, type and class; parse builds it from received datagrams, and writeTo
 * emits the fields in wire order.
 */
package com.inet.mdns;

public class DnsQuestion {
	private String name;
	private int type;
	private int queryClass;

	public DnsQuestion(String name, int type, int queryClass) {
		this.name = name;
		this.type = type;
		this.queryClass = queryClass;
	}

	public void writeTo(DnsOutputStream out) {
		out.writeName(this.name);
		out.writeShort(this.type);
		out.writeShort(this.queryClass);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " " + type + " " + queryClass;
	}
}
