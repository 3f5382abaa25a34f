/*
 * Starts redis-server, plain or as a sentinel, as a child process on a loopback port that was free
 * when checked. It then waits until redis-cli PING answers, and it also writes the XML configs the
 * cache tests load. redis-server and redis-cli must be on the PATH. Server output goes to
 * redis-<port>.log in the temp directory. Tests keep fixtures in static fields and stop them in
 * @AfterClass.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

/**
 * A redis-server (or sentinel) process on a free loopback port, and config files for the tests.
 */
public class RedisFixture {
	public final int port;
	private final Process process;

	/**
	 * Waits up to 100 tries of 50 ms, about 5 seconds, for PONG. If the server never answers, the
	 * constructor still returns after the last try.
	 */
	private RedisFixture(int port, String... command) throws Exception {
		this.port = port;
		process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "redis-" + port + ".log"))
				.start();
		for (int i = 0; i < 100 && !cli("PING").contains("PONG"); i++) {
			Thread.sleep(50);
		}
	}

	public static RedisFixture server() throws Exception {
		int port = freePort();
		// --save "" turns off RDB snapshots, so no dump file is written.
		return new RedisFixture(port, "redis-server", "--port", "" + port, "--bind", "127.0.0.1",
				"--save", "");
	}

	public static RedisFixture sentinel(int masterPort, String masterName) throws Exception {
		int port = freePort();
		File conf = File.createTempFile("sentinel", ".conf");
		write(conf, "port " + port + "\nbind 127.0.0.1\nsentinel monitor " + masterName
				+ " 127.0.0.1 " + masterPort + " 1\n");
		return new RedisFixture(port, "redis-server", conf.getPath(), "--sentinel");
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the OS pick a free port. The socket is closed on return, so the port
		// is free for the child process.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Runs redis-cli against this server and returns what it prints. */
	public String cli(String... args) throws Exception {
		// Builds "redis-cli -p <port>" followed by the caller's arguments.
		String[] command = new String[args.length + 3];
		command[0] = "redis-cli";
		command[1] = "-p";
		command[2] = "" + port;
		System.arraycopy(args, 0, command, 3, args.length);
		Process cli = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The "\\A" delimiter reads the whole output as one token, up to the point where redis-cli
		// closes its output. Output that is empty gives "". stderr is merged in, so error text is
		// returned too.
		try (Scanner out = new Scanner(cli.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return out.hasNext() ? out.next() : "";
		}
	}

	public void stop() throws InterruptedException {
		process.destroy();
		// Waits for the process to exit, so the server is gone when the test class ends.
		process.waitFor();
	}

	/** A redisInstance element with one shard; masterName may be null. */
	public static String instance(String id, boolean sentinel, boolean hash, int port,
			String masterName) {
		return "<redisInstance id='" + id + "' isSentinel='" + sentinel + "' isHash='" + hash
				+ "'><JedisPoolConfig><maxActive>4</maxActive><maxIdle>4</maxIdle>"
				+ "<maxWait>2000</maxWait><testOnBorrow>false</testOnBorrow></JedisPoolConfig>"
				+ "<JedisShardInfo>" + (masterName == null ? "" : "<masterName>" + masterName
				+ "</masterName>") + "<serverIp>127.0.0.1</serverIp><serverPort>" + port
				+ "</serverPort></JedisShardInfo></redisInstance>";
	}

	/** Writes a config of the given instances to a temporary file and returns its path. */
	public static String config(int heartRate, String... instances) throws IOException {
		// Each call writes a new temp file, so separate manager instances never share a config
		// file.
		File file = File.createTempFile("cache", ".xml");
		write(file, "<config heartRate='" + heartRate + "'>" + String.join("", instances)
				+ "</config>");
		return file.getPath();
	}

	public static void write(File file, String text) throws IOException {
		// Writes UTF-8 bytes, replacing any existing content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
