/*
 * Samples the TCP and UDP connection tables in /proc/net, for IPv4 and IPv6, twenty times one
 * second apart, and reports the distinct connections seen. Each row is parsed into a Connection
 * whose equality covers all seven fields, so the HashSet drops repeats across samples. collect()
 * runs on the calling thread and passes the artifact, bracketed by from and to timestamps, to the
 * listener before returning. An empty result is recorded as an error in place of an array.
 */
package sensors;

import android.content.Context;
import android.text.TextUtils;

import com.belnovia.viaprotect.model.Artifact;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class NetstatSensor extends LongRunningSensor {
	final String udp6Path = "/proc/net/udp6";
	final String tcp6Path = "/proc/net/tcp6";
	final String tcpPath = "/proc/net/tcp";
	final String udpPath = "/proc/net/udp";
	private Artifact netstatArtifact;
	
	public NetstatSensor(Context c, String artifactName) {
		super(c, artifactName);
		netstatArtifact = new Artifact(getName());
	}
	
	@Override
	protected long getTimeout() {
		return 1000L * 20L;
	}
	
	// Longer than the timeout, so the wait loop in start() sleeps only once
	@Override
	protected long getPollInterval() {
		return 500L + (1000L *20L);
	}

	@Override
	protected void collect(ResultListener listener) throws IOException {
		// A connection present in all 20 samples is counted once, but a row whose state changes
		// between samples appears once per state.
		HashSet<Connection> connections = new HashSet<Connection>();
		
		// store the time when data collection started
		final long fromTime = System.currentTimeMillis();
		netstatArtifact.addProperty("fromTimestamp", fromTime);
		
		int counter = 0;
		// 20 samples with a 1000 ms wait after each take at least 20 s; an interrupt ends sampling.
		while (counter < 20 && !Thread.currentThread().isInterrupted()){ // counter to track number of samples to take
			connections.addAll(readAllConnections());
			Logger.debug("counter: "+counter+" and the size of connections:"+connections.size());
			counter = counter + 1;
			waitBetweenSamples();
		}
		
		// store the time when data collection completed
		final long toTime = System.currentTimeMillis();
		netstatArtifact.addProperty("toTimestamp", toTime);

		// The artifact is still passed to the listener when it carries the error.
		if (connections.isEmpty()) {
			recordError(netstatArtifact, "Error getting netstat data", null);
		} else {
			// set the artifact array
			netstatArtifact.addArray(new ArrayList<Connection>(connections));
		}
		
		listener.onTimestampedResult(netstatArtifact);
	}

	/**
	 * Reads the four tables in a fixed order; an IOException from any file ends collect(), and
	 * start() records it as the error.
	 */
	private ArrayList<Connection> readAllConnections() throws IOException {
		ArrayList<Connection> connections = new ArrayList<Connection>();
		readConnectionsFrom(connections, tcpPath, Protocol.tcp);
		readConnectionsFrom(connections, tcp6Path, Protocol.tcp6);
		readConnectionsFrom(connections, udp6Path, Protocol.udp6);
		readConnectionsFrom(connections, udpPath, Protocol.udp);
		return connections;
	}
	
	/**
	 * Restores the interrupt flag so the sampling loop's isInterrupted check stops further
	 * samples.
	 */
	private void waitBetweenSamples() {
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			Logger.warn(
					"Netstat wait failed: " + e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Skips lines for which parseConnection returns null (blank lines and the header) and any line
	 * whose parsing throws, such as a row with too few fields.
	 */
	private void readConnectionsFrom(ArrayList<Connection> connections, String path, Protocol protocol) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(path));
		String line = null;
		while ((line = r.readLine()) != null) {
			Connection c;
			try {
				c = parseConnection(line, protocol);
			}  catch (Exception e) {
				Logger.debug(e);
				continue;
			}
			if (c != null) {
				connections.add(c);
				Logger.verbose(c);
			}
		}
		StreamUtil.close(r);
	}

	private Connection parseConnection(final String line, Protocol p) {
		if (TextUtils.isEmpty(line)) {
			return null;
		}
		
		// Trimmed so that a leading space does not produce an empty first field; the split keeps
		// at most ten fields, the last holding the remainder of the line.
		final String allLine = line.trim();
		Connection c = new Connection();
		// The protocol's name is stored as text and also picks the address decoder below.
		c.protocol = p.name();
		
		// sl local_address rem_address st<br>
		// tx_queue rx_queue tr tm->when retrnsmt uid timeout inode
		// 0: 0100007F:0BB8 00000000:0000 0A 00000000:00000000 00:00000000
		// 00000000 0 0 725003 1 ffff880035f5d080 99 0 0 10 -1
		final String[] s = allLine.split("\\s+", 10);
		
		// ----- skip header
		// 0: sl is position 0
		if (s[0].equals("sl")) {
			return null; // skip header
		}
		
		// ----- tuple <src><port> at position 1
		final String[] s_tuple = s[1].split(":", 2);
		// ----- tuple <dest><port> at position 2
		final String[] d_tuple = s[2].split(":", 2);
		
		// create warpper class and populate fields
		if (Protocol.tcp == p || p == Protocol.udp) {
			c.sourceAddress = hexToIpv4(s_tuple[0]);
			c.destAddress = hexToIpv4(d_tuple[0]);
		}
		else if (Protocol.udp6 == p || Protocol.tcp6 == p) {
			c.sourceAddress = hexToIpv6(s_tuple[0]);
			c.destAddress = hexToIpv6(d_tuple[0]);
		}
		
		// Ports are hex, e.g. 0BB8 becomes "3000"; an unparsable port becomes "-1".
		c.sourcePort = String.valueOf(parseHexInt(s_tuple[1]));
		c.destPort = String.valueOf(parseHexInt(d_tuple[1]));
		// The uid is kept as the raw text of the field, without parsing.
		c.uid = s[7];
		
		// the state column is hexadecimal, e.g. 0A for LISTEN
		String state = s[3];
		int stateInt = parseHexInt(state);
		c.state=getStateName(stateInt);
		
		return c;
	}

	@Override
	public String getName() {
		return "netstat";
	}
	
	public static class Connection {
		@SerializedField(name="protocal")
		String protocol;
		@SerializedField(name="source-address")
		String sourceAddress;
		@SerializedField(name="source-port")
		String sourcePort;
		@SerializedField(name="dest-address")
		String destAddress;
		@SerializedField(name="dest-port")
		String destPort;
		@SerializedField(name="uid")
		String uid;
		@SerializedField(name="state")
		String state;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((destPort == null) ? 0 : destPort.hashCode());
			result = prime * result + ((destAddress == null) ? 0 : destAddress.hashCode());
			result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
			result = prime * result + ((sourcePort == null) ? 0 : sourcePort.hashCode());
			result = prime * result + ((sourceAddress == null) ? 0 : sourceAddress.hashCode());
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			result = prime * result + ((uid == null) ? 0 : uid.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Connection other = (Connection) obj;
			if (destPort == null) {
				if (other.destPort != null)
					return false;
			} else if (!destPort.equals(other.destPort))
				return false;
			if (destAddress == null) {
				if (other.destAddress != null)
					return false;
			} else if (!destAddress.equals(other.destAddress))
				return false;
			if (protocol == null) {
				if (other.protocol != null)
					return false;
			} else if (!protocol.equals(other.protocol))
				return false;
			if (sourcePort == null) {
				if (other.sourcePort != null)
					return false;
			} else if (!sourcePort.equals(other.sourcePort))
				return false;
			if (sourceAddress == null) {
				if (other.sourceAddress != null)
					return false;
			} else if (!sourceAddress.equals(other.sourceAddress))
				return false;
			if (state == null) {
				if (other.state != null)
					return false;
			} else if (!state.equals(other.state))
				return false;
			if (uid == null) {
				if (other.uid != null)
					return false;
			} else if (!uid.equals(other.uid))
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder()
				.append("Connection [")
				.append((protocol != null) ? "protocal="+protocol+", " : "")
				.append((sourceAddress != null) ? "src="+sourceAddress+", " : "")
				.append((sourcePort != null) ? "spt="+sourcePort+", " : "")
				.append((destAddress != null) ? "dst="+destAddress+", " : "")
				.append((destPort != null) ? "dpt="+destPort+", " : "")
				.append((uid != null) ? "uid="+uid+", " : "")
				.append((state != null) ? "state="+state : "")
				.append("]");
				
			return b.toString();
		}
	}
	
	// Reverses the byte order of the hex address before formatting it as a dotted quad
	private final String hexToIpv4(String hexString) {
		try {
			long address = Long.parseLong(hexString, 16);
			// Swaps the four bytes: 0100007F becomes 7F000001, printed as 127.0.0.1. Bits shifted
			// above 32 are dropped by the & 0xFF on each printed byte.
			long ipv4 = (address << 24) | ((address << 8) & 0x00FF0000L) | ((address >> 8) & 0x0000FF00) | (address >>> 24);
			return ""+((ipv4 >> 24) & 0xFF)+"." + ((ipv4 >> 16) & 0xFF)+"." + ((ipv4 >> 8) & 0xFF)+"."+(ipv4 & 0xFF);
		} catch (Exception e) {
			Logger.warn(e.toString(), e);
		}
		return "-1.-1.-1.-1";
	}

	private final String hexToIpv6(String hexString) {
		try {
			// When the fixed prefix is followed by text, that tail is decoded as in hexToIpv4;
			// otherwise the hex string is returned unchanged.
			String[] hexStrings = hexString.split("0000000000000000FFFF0000");
			if (hexStrings.length == 2) {
				long address = Long.parseLong(hexStrings[1], 16);
				long ipv4 = (address << 24) | ((address << 8) & 0x00FF0000L) | ((address >> 8) & 0x0000FF00) | (address >>> 24);
				return ""+((ipv4 >> 24) & 0xFF)+"." + ((ipv4 >> 16) & 0xFF)+"." + ((ipv4 >> 8) & 0xFF)+"."+(ipv4 & 0xFF);
			} else {
				return hexString;
			}
		} catch (Exception e) {
			Logger.warn(e.toString(), e);
		}
		return "-1.-1.-1.-1";
	}

	/**
	 * Gives -1 for any text Integer.parseInt rejects in radix 16, so a bad state maps to UNKNOWN.
	 */
	private final int parseHexInt(String hex) {
		int value = -1;
			try {
				value = Integer.parseInt(hex, 16);
			} catch (Exception e) {
				Logger.warn(e.toString(), e);
				return value;
			}
		return value;
	}
	
	/**
	 * UDP rows go through the same mapping; any value outside 1 to 11, including -1, is UNKNOWN.
	 */
	static String getStateName (int state) {
		switch (state) {
		case 1:
			return "ESTABLISHED";
		case 2:
			return "SYN_SENT";
		case 3:
			return "SYN_RECV";
		case 4:
			return "FIN_WAIT1";
		case 5:
			return "FIN_WAIT2";
		case 6:
			return "TIME_WAIT";
		case 7:
			return "CLOSE";
		case 8:
			return "CLOSE_WAIT";
		case 9:
			return "LAST_ACK";
		case 10:
			return "LISTEN";
		case 11:
			return "CLOSING";
		default:
			return "UNKNOWN";
		}
	}
	
	enum Protocol {
		tcp,
		tcp6,
		netstat,
		udp,
		udp6
	}
}
