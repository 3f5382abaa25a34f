/*
 * Stand-in for the modified Jedis 2.x client that no registry serves: a Redis client that speaks
 * the Redis protocol over its own socket, with only the members this project calls.
 */
package redis.clients.jedis;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.exceptions.JedisConnectionException;

public class Jedis {
	/**
	 * Taken by whoever uses the client: a borrower, or the heartbeat while it pings.
	 */
	public AtomicBoolean isUse = new AtomicBoolean(false);

	private final String host;
	private final int port;
	private final int timeout;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	public Jedis(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	public String ping() {
		return (String) sendCommand("PING");
	}

	public String auth(String password) {
		return (String) sendCommand("AUTH", password);
	}

	public String select(int index) {
		return (String) sendCommand("SELECT", String.valueOf(index));
	}

	@SuppressWarnings("unchecked")
	public List<String> sentinelGetMasterAddrByName(String masterName) {
		return (List<String>) sendCommand("SENTINEL", "get-master-addr-by-name", masterName);
	}

	public void connect() {
		if (socket != null) {
			return;
		}
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} catch (IOException e) {
			disconnect();
			throw new JedisConnectionException(e);
		}
	}

	public void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
			socket = null;
		}
	}

	private Object sendCommand(String... args) {
		connect();
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.UTF_8));
			for (String arg : args) {
				byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
				buf.write(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.UTF_8));
				buf.write(bytes);
				buf.write('\r');
				buf.write('\n');
			}
			out.write(buf.toByteArray());
			out.flush();
			return readReply();
		} catch (IOException e) {
			disconnect();
			throw new JedisConnectionException(e);
		}
	}

	private Object readReply() throws IOException {
		int type = in.read();
		if (type == -1) {
			disconnect();
			throw new JedisConnectionException("Unexpected end of stream.");
		}
		String line = readLine();
		switch (type) {
		case '+':
			return line;
		case '-':
			// A Redis error reply raises a plain RuntimeException here, whereas Jedis raises
			// JedisDataException, so code that catches JedisDataException would not see this error
			// from the stub.
			throw new RuntimeException(line);
		case ':':
			return Long.valueOf(line);
		case '$':
			int length = Integer.parseInt(line);
			if (length < 0) {
				return null;
			}
			byte[] bytes = new byte[length + 2];
			in.readFully(bytes);
			return new String(bytes, 0, length, StandardCharsets.UTF_8);
		case '*':
			int count = Integer.parseInt(line);
			if (count < 0) {
				return null;
			}
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < count; i++) {
				items.add(readReply());
			}
			return items;
		default:
			throw new JedisConnectionException("Unknown reply: " + (char) type);
		}
	}

	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				throw new JedisConnectionException("Unexpected end of stream.");
			}
			if (b != '\r') {
				line.append((char) b);
			}
		}
		return line.toString();
	}
}
