/*
 * Runs a small multicast DNS responder and browser over non-blocking UDP channels, one per
 * multicast-capable address of every active interface, each joined to the mDNS group on port 5353.
 * The constructor opens the channels and starts a daemon thread that loops in listen. That loop
 * parses each datagram with DnsMessage, answers questions from the records stored by
 * publishService, and passes SRV and TXT data to listeners added by queryService. The caller's
 * thread and the listener thread share recordsByName and listenersByService, and subclasses supply
 * only logError. Call close to stop the loop and release the channels.
 */
package com.inet.mdns;

import com.inet.lib.util.NetworkFunctions;
import com.inet.mdns.record.Ipv4AddressRecord;
import com.inet.mdns.record.Ipv6AddressRecord;
import com.inet.mdns.record.PointerRecord;
import com.inet.mdns.record.Record;
import com.inet.mdns.record.ServiceRecord;
import com.inet.mdns.record.TextRecord;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractMulticastDNS implements AutoCloseable {
	private static final InetAddress multicastIpv4;
	private static final InetAddress multicastIpv6;
	private static final InetSocketAddress socketAddressIpv4;
	private static final InetSocketAddress socketAddressIpv6;

	private Selector selector;
	private List<DatagramChannel> channels = new ArrayList<>();

	private Thread listenerThread;

	private boolean closed;

	private Inet4Address localIpv4;

	private Inet6Address localIpv6;

	/**
	 * Keyed by the normalized lower-case service name, for example "_http._tcp". The map is
	 * concurrent because publishService writes from the caller's thread while the listener thread
	 * reads.
	 */
	private ConcurrentHashMap<String, List<Record>> recordsByName = new ConcurrentHashMap<>();
	/**
	 * Also keyed by normalized service name. Every access synchronizes on this map, because
	 * queryService and removeServiceListener run on threads other than the listener.
	 */
	private Map<String, Collection<ServiceListener>> listenersByService = new HashMap<>();

	/**
	 * Maps a PTR target, the instance name exactly as received, to the normalized service that
	 * pointed at it. Only the listener thread touches this map, and it lets SRV and TXT records be
	 * matched to the service a listener asked for.
	 */
	private Map<String, String> instanceNames = new HashMap<>();

	private String hostName;

	static {
		InetAddress multicastIpv4addr = null;
		InetAddress multicastIpv6addr = null;
		try {
			// Both strings are IP literals, so getByName parses them without a name lookup.
			multicastIpv4addr = InetAddress.getByName("224.0.0.251");
			multicastIpv6addr = InetAddress.getByName("FF02::FB");
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
		multicastIpv4 = multicastIpv4addr;
		multicastIpv6 = multicastIpv6addr;
		socketAddressIpv4 = new InetSocketAddress(multicastIpv4, 5353);
		socketAddressIpv6 = new InetSocketAddress(multicastIpv6, 5353);
	}

	public AbstractMulticastDNS() throws IOException {
		this.hostName = NetworkFunctions.getLocalHostName();

		this.selector = Selector.open();

		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			var networkInterface = networkInterfaces.nextElement();
			Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
			// Loopback, virtual, down and non-multicast interfaces are skipped, so channels are
			// opened only on real links.
			if (networkInterface.isLoopback() || !networkInterface.supportsMulticast() || networkInterface.isVirtual()
					|| !networkInterface.isUp()) {
				continue;
			}
			while (inetAddresses.hasMoreElements()) {
				InetAddress address = inetAddresses.nextElement();
				try {
					InetAddress multicastAddr;
					StandardProtocolFamily standardProtocolFamily;
					if (address instanceof Inet4Address) {
						multicastAddr = multicastIpv4;
						standardProtocolFamily = StandardProtocolFamily.INET;
						// The first IPv4 address and the first IPv6 address seen are kept for the
						// A and AAAA records in publishService. They are kept even if the channel
						// for that address fails to open below.
						if (this.localIpv4 == null) {
							this.localIpv4 = (Inet4Address) address;
						}
					} else {
						multicastAddr = multicastIpv6;
						standardProtocolFamily = StandardProtocolFamily.INET6;
						if (this.localIpv6 == null) {
							this.localIpv6 = (Inet6Address) address;
						}

					}
					// Each address gets its own channel of its family. SO_REUSEADDR lets several
					// of these channels bind the same port 5353.
					DatagramChannel channel = DatagramChannel.open(standardProtocolFamily);
					channel.setOption(StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE);
					channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, networkInterface);
					channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 0xFF);
					channel.configureBlocking(false);
					channel.join(multicastAddr, networkInterface);
					// Binds to the wildcard address, so the family of the channel's local address
					// decides which group sendMessage targets.
					channel.bind(new InetSocketAddress(5353));
					channel.register(this.selector, SelectionKey.OP_READ);
					channels.add(channel);
				} catch (Exception e) {
					// A failing address is logged and skipped, and the other channels keep
					// working.
					logError(new RuntimeException(
							"No broadcast was send to address: " + address + " on network interface: " + networkInterface,
							e));
				}
			}
		}

		listenerThread = new Thread("MulticastDNS listening") {
			@Override
			public void run() {
				AbstractMulticastDNS.this.listen();
			}
		};
		// Runs as a daemon so the loop does not keep the JVM alive if close is never called.
		listenerThread.setDaemon(true);
		listenerThread.start();
	}

	protected abstract void logError(Throwable t);

	/**
	 * Blocking selection loop that runs on the listener thread. One buffer serves every datagram,
	 * and receive cuts off a datagram longer than 2048 bytes, which is then parsed as far as it
	 * goes.
	 */
	private void listen() {
		try {
			byte[] buffer = new byte[2048];
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

			// Collects answers across all questions of one datagram. It is cleared after sending
			// or on error, so nothing carries over into the next datagram.
			ArrayList<Record> responseRecords = new ArrayList<>();
			while (!closed) {
				this.selector.select();
				Set<SelectionKey> selectionKeys = this.selector.selectedKeys();
				for (SelectionKey selectionKey : selectionKeys) {
					try {
					byteBuffer.clear();
					DatagramChannel channel = (DatagramChannel) selectionKey.channel();
					channel.receive(byteBuffer);
					// After receive, the buffer position equals the datagram length.
					DnsMessage message = DnsMessage.parse(buffer, byteBuffer.position());
					for (DnsQuestion question : message.getQuestions()) {
						// Example: the question "_HTTP._tcp.local." becomes "_http._tcp", the same
						// key that publishService used.
						String name = normalizeName(question.getName().toLowerCase());
						List<Record> records = recordsByName.get(name);
						if (records != null) {
							for (Record record : records) {
								responseRecords.add(record);
							}
						}
					}

					ArrayList<Record> recordsToAnalyse = new ArrayList<>();
					recordsToAnalyse.addAll(message.getAnswers());
					recordsToAnalyse.addAll(message.getAuthorities());

					// PTR records are collected in a first pass, so SRV and TXT records in the
					// same message find their instance whatever order they arrive in.
					for (Record record : recordsToAnalyse) {
						if (record instanceof PointerRecord) {
							PointerRecord pointer = (PointerRecord) record;
							instanceNames.put(pointer.getTarget(), normalizeName(record.getName().toLowerCase()));
						}
					}

					for (Record record : recordsToAnalyse) {
						if (record instanceof ServiceRecord || record instanceof TextRecord) {
							// The lookup uses the record name as received, so it must match the
							// PTR target string exactly.
							String instanceName = instanceNames.get(record.getName());
							if (instanceName == null) {
								continue;
							}
							Collection<ServiceListener> listeners;
							synchronized (listenersByService) {
								listeners = listenersByService.get(instanceName);
								if (listeners != null) {
									// The copy is taken under the lock, so callbacks run without
									// holding it and may add or remove listeners.
									listeners = new ArrayList<>(listeners);
								}
							}
							if (listeners == null) {
								continue;
							}
							if (record instanceof ServiceRecord) {
								ServiceRecord serviceRecord = (ServiceRecord) record;
								for (ServiceListener listener : listeners) {
									listener.onServiceReceived(serviceRecord.getName(), serviceRecord.getTarget(),
											serviceRecord.getPort());
								}
							} else {
								TextRecord serviceText = (TextRecord) record;
								for (ServiceListener listener : listeners) {
									listener.onTextReceived(serviceText.getName(), serviceText.getText());
								}
							}
						}
					}

					if (responseRecords.size() > 0) {
						DnsMessage responseMessage = new DnsMessage();
						// 0x8400 sets the DNS response and authoritative-answer bits, and the id
						// stays 0.
						responseMessage.setFlags(0x8400);
						responseMessage.addAnswers(responseRecords);
						sendMessage(responseMessage);
						responseRecords.clear();
					}
					} catch (Exception e) {
						responseRecords.clear();
						if (!closed) {
							logError(e);
						}
					}
				}
				// The selector never empties the selected-key set itself, so it must be cleared
				// here or the same keys are processed again.
				selectionKeys.clear();
			}
		} catch (Throwable e) {
			if (!closed) {
				logError(e);
			}
		}
	}

	private static String removeSuffix(String name, String suffix) {
		if (name.endsWith(suffix)) {
			return name.substring(0, name.length() - suffix.length());
		}
		return name;
	}

	private void sendMessage(DnsMessage message) throws IOException {
		byte[] buffer = message.toByteArray();
		for (DatagramChannel channel : channels) {
			InetSocketAddress socketAddress;
			if (((InetSocketAddress) channel.getLocalAddress()).getAddress() instanceof Inet4Address) {
				socketAddress = socketAddressIpv4;
			} else {
				socketAddress = socketAddressIpv6;
			}
			try {
				channel.send(ByteBuffer.wrap(buffer), socketAddress);
			} catch (IOException e) {
				logError(e);
			}
		}
	}

	/**
	 * Replaces any records published earlier under the same service. Example: serviceName
	 * "_http._tcp" and instance "web" give a PTR from "_http._tcp.local." to "web.local.", the
	 * DNS-SD enumeration PTR, SRV, TXT and A/AAAA records for the host. All of them are stored
	 * under key "_http._tcp" and sent together whenever a question for that service arrives.
	 */
	public void publishService(String serviceName, String serviceInstanceName, int port, String text)
			throws IOException {
		String localServiceName = ensureLocalDomain(serviceName);
		serviceInstanceName = ensureLocalDomain(serviceInstanceName);

		// Publish a service
		ArrayList<Record> records = new ArrayList<>();
		records.add(new PointerRecord(localServiceName, serviceInstanceName));
		records.add(new PointerRecord("_services._dns-sd._udp", localServiceName));
		records.add(new ServiceRecord(serviceInstanceName, 0, 0, port, this.hostName));
		records.add(new TextRecord(serviceInstanceName, text));
		if (this.localIpv4 != null) {
			records.add(new Ipv4AddressRecord(this.hostName, localIpv4));
		}
		if (this.localIpv6 != null) {
			records.add(new Ipv6AddressRecord(this.hostName, localIpv6));
		}
		recordsByName.put(normalizeName(serviceName.toLowerCase()), records);
	}

	/**
	 * Registers the listener before sending, so a reply that arrives right after the send can
	 * reach it. The question asks for type 0xFF (any) in class 1 (internet). The listener stays
	 * registered until removeServiceListener is called.
	 */
	public void queryService(String serviceName, ServiceListener listener) throws IOException {
		DnsMessage message = new DnsMessage();
		message.getQuestions().add(new DnsQuestion(ensureLocalDomain(serviceName), 0xFF, 1));
		synchronized (listenersByService) {
			Collection<ServiceListener> listeners = listenersByService.get(normalizeName(serviceName.toLowerCase()));
			if (listeners == null) {
				listeners = new LinkedList<>();
				listenersByService.put(normalizeName(serviceName.toLowerCase()), listeners);
			}
			listeners.add(listener);
		}
		sendMessage(message);
	}

	/**
	 * Removing an unknown listener or service does nothing, and an emptied list stays in the map.
	 */
	public void removeServiceListener(String serviceName, ServiceListener listener) {
		synchronized (listenersByService) {
			Collection<ServiceListener> listeners = listenersByService.get(normalizeName(serviceName.toLowerCase()));
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Example: "_http._tcp" becomes "_http._tcp." and then "_http._tcp.local.". A name that
	 * already ends in ".local." is returned unchanged.
	 */
	private static String ensureLocalDomain(String serviceName) {
		if (!serviceName.endsWith(".")) {
			serviceName += ".";
		}
		if (!serviceName.endsWith(".local.")) {
			serviceName += "local.";
		}
		return serviceName;
	}

	/**
	 * Builds map keys by undoing ensureLocalDomain: "_http._tcp.local." loses its trailing dot and
	 * then ".local", giving "_http._tcp". Callers lower-case the name first.
	 */
	private static String normalizeName(String name) {
		return removeSuffix(removeSuffix(name, "."), ".local");
	}

	@Override
	public void close() {
		// Set before the selector closes, so the listener thread, which then fails out of select,
		// stops quietly.
		this.closed = true;
		try {
			this.selector.close();
			for (DatagramChannel channel : channels) {
				channel.close();
			}
		} catch (IOException e) {
			logError(e);
		}
	}

}
