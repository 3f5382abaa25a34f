/*
 * Starts a redis-server and a sentinel that monitors it under the name "mymaster". The tests check
 * that a sentinel instance lends a client of that master, and that an unknown master name makes
 * the manager's constructor throw.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class SentinelTest {
	private static RedisFixture master;
	private static RedisFixture sentinel;

	@BeforeClass
	public static void start() throws Exception {
		master = RedisFixture.server();
		sentinel = RedisFixture.sentinel(master.port, "mymaster");
	}

	@AfterClass
	public static void stop() throws Exception {
		sentinel.stop();
		master.stop();
	}

	@Test
	public void lendsAClientOfTheMasterTheSentinelNames() throws Exception {
		// The shard port is the sentinel's port, not the master's. The client should still end up
		// on the master.
		new RedisCacheManager(RedisFixture.config(0,
				RedisFixture.instance("default", true, false, sentinel.port, "mymaster")));
		Jedis jedis = RedisCacheManager.getJedis(null);
		assertEquals("PONG", jedis.ping());
		// Killing the master's clients must cut this one: it is connected to the master.
		master.cli("CLIENT", "KILL", "TYPE", "normal");
		// After the kill, a ping must fail. It would succeed if the client were connected to the
		// sentinel instead.
		try {
			jedis.ping();
			fail("the client was not connected to the master");
		} catch (JedisConnectionException expected) {
		}
	}

	@Test(expected = JedisConnectionException.class)
	public void aMasterNameNoSentinelKnowsRaises() throws Exception {
		// The constructor throws because it builds the pool by asking the sentinels at once.
		// SentinelBasedJedisPoolWrapper raises JedisConnectionException when no sentinel names the
		// master.
		new RedisCacheManager(RedisFixture.config(0,
				RedisFixture.instance("unknown", true, false, sentinel.port, "nosuchmaster")));
	}
}
