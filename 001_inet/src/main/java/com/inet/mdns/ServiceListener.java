package com.inet.mdns;

/**
 * Receives the answers to {@link AbstractMulticastDNS#queryService(String, ServiceListener)}.
 */
public interface ServiceListener {

	/**
	 * A service instance was announced.
	 *
	 * @param serviceInstanceName the name of the instance, e.g. "srv._http._tcp.local."
	 * @param target the host name of the instance
	 * @param port the port of the instance
	 */
	void onServiceReceived(String serviceInstanceName, String target, int port);

	/**
	 * The text of a service instance was announced.
	 *
	 * @param serviceInstanceName the name of the instance
	 * @param text the text
	 */
	void onTextReceived(String serviceInstanceName, String text);
}
