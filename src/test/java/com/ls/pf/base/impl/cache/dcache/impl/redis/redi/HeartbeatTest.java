/*
 * Checks RedisCacheManager's heartbeat against a live redis-server with heartRate 1. After the
 * server cuts every connection, a client that was returned to the pool must leave the client map,
 * while a client still lent out keeps its map entry and its isUse flag.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class HeartbeatTest {
	private static RedisFixture server;

	@BeforeClass
	public static void start() throws Exception {
		server = RedisFixture.server();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void pingsIdleClientsDropsDeadOnesAndLeavesHeldOnes() throws Exception {
		new RedisCacheManager(RedisFixture.config(1,
				RedisFixture.instance("default", false, false, server.port, null)));
		// Two borrows give two separate clients, because held is not returned. Only idle goes back
		// to the pool.
		Jedis held = RedisCacheManager.getJedis(null);
		Jedis idle = RedisCacheManager.getJedis(null);
		RedisCacheManager.returnJedis(idle, null);

		// Waits 2.5 seconds so that heartbeat rounds run while held is still lent out.
		Thread.sleep(2500);
		assertTrue("a client held across rounds keeps its flag", held.isUse.get());

		// Kills every normal connection on the server, both held and idle.
		server.cli("CLIENT", "KILL", "TYPE", "normal");
		// Polls up to 50 times at 100 ms, about 5 seconds, for the heartbeat to drop the dead idle
		// client. Map keys are "a" followed by the client's hashCode.
		for (int i = 0; i < 50 && RedisCacheManager.getClientMap().containsKey("a" + idle.hashCode()); i++) {
			Thread.sleep(100);
		}
		assertFalse(RedisCacheManager.getClientMap().containsKey("a" + idle.hashCode()));
		assertTrue(RedisCacheManager.getClientMap().containsKey("a" + held.hashCode()));
		assertTrue(held.isUse.get());
	}
}
