/*
 * Runs RedisCacheManager against one live redis-server. The setup config has six instances with
 * heartRate 0: default and other are plain, down points at a port with no server, and h1 to h3 are
 * hash instances. The tests cover lending and returning clients by instance id, loading the config
 * from the classpath, connection failure and key routing. getJedis and the client map are static,
 * so all tests share the state the setup creates.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

public class RedisCacheManagerTest {
	private static RedisFixture server;
	private static RedisCacheManager manager;

	@BeforeClass
	public static void start() throws Exception {
		server = RedisFixture.server();
		int port = server.port;
		// Kept for the instance methods getJedisPoolMap, getJedisPool and dispatchkeys. Down gets
		// a port from freePort, so nothing listens there.
		manager = new RedisCacheManager(RedisFixture.config(0,
				RedisFixture.instance("default", false, false, port, null),
				RedisFixture.instance("other", false, false, port, null),
				RedisFixture.instance("down", false, false, RedisFixture.freePort(), null),
				RedisFixture.instance("h1", false, true, port, null),
				RedisFixture.instance("h2", false, true, port, null),
				RedisFixture.instance("h3", false, true, port, null)));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void lendsTakesBackAndDropsClientsByInstanceId() {
		Jedis first = null;
		// All three ids must reach the default instance. The assertSame at each pass proves it:
		// the client returned on one pass is the one lent on the next.
		for (String id : new String[] { null, "", "default" }) {
			Jedis jedis = RedisCacheManager.getJedis(id);
			assertEquals("PONG", jedis.ping());
			assertTrue(jedis.isUse.get());
			// A lent client is in the static map under "a" plus its hashCode.
			assertSame(jedis, RedisCacheManager.getClientMap().get("a" + jedis.hashCode()));
			if (first != null) {
				assertSame("the returned client of default is lent again", first, jedis);
			}
			first = jedis;
			RedisCacheManager.returnJedis(jedis, id);
			// returnJedis clears isUse but leaves the client in the map. The assertion at the end
			// of this test relies on that.
			assertFalse(jedis.isUse.get());
		}

		Jedis other = RedisCacheManager.getJedis("other");
		assertNotSame(first, other);
		assertEquals("PONG", other.ping());
		// Unlike returnJedis, returnBrokenResource removes the client from the map.
		RedisCacheManager.returnBrokenResource(other, "other");
		assertNull(RedisCacheManager.getClientMap().get("a" + other.hashCode()));
		assertTrue(RedisCacheManager.getClientMap().containsKey("a" + first.hashCode()));
	}

	@Test
	public void readsTheConfigAsAClasspathResource() throws Exception {
		// The root classpath directory is where the test classes sit. A file written there is
		// found by the bare name "lend.xml".
		File classes = new File(getClass().getClassLoader().getResource("").toURI());
		RedisFixture.write(new File(classes, "lend.xml"), "<config>"
				+ RedisFixture.instance("cp", false, false, server.port, null) + "</config>");
		// Given a bare resource name rather than a file path, the constructor finds the config on
		// the classpath.
		new RedisCacheManager("lend.xml");
		Jedis jedis = RedisCacheManager.getJedis("cp");
		assertEquals("PONG", jedis.ping());
		RedisCacheManager.returnJedis(jedis, "cp");
	}

	@Test(expected = JedisConnectionException.class)
	public void noServerOnThePortRaisesConnectionException() {
		// Nothing listens on down's port, so borrowing fails with JedisConnectionException.
		RedisCacheManager.getJedis("down");
	}

	@Test
	public void routesKeysByHashModuloInConfiguredOrder() {
		// The pool map holds only the three hash instances, and values() follows config order h1,
		// h2, h3. The routing index below refers to that order.
		List<Pool<Jedis>> pools = new ArrayList<Pool<Jedis>>(manager.getJedisPoolMap().values());
		assertSame(manager.getJedisPoolMap().get("h1"), pools.get(0));
		assertEquals(3, pools.size());
		// "polygenelubricants".hashCode() is Integer.MIN_VALUE
		assertSame(pools.get(2), manager.getJedisPool("polygenelubricants"));

		List<Object> keys = Arrays.<Object>asList("polygenelubricants", "a", "b", "c", "user:42");
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Object key : keys) {
			map.put((String) key, key + "-value");
		}
		// Given a map, dispatchkeys returns one list per pool, holding singleton maps of key to
		// value. Given a list, each pool's list holds the plain keys. The outer index is the pool
		// index.
		List<List> byMap = manager.dispatchkeys(map);
		List<List> byList = manager.dispatchkeys(keys);
		for (Object key : keys) {
			// Widening to long before Math.abs keeps the result non-negative even for
			// Integer.MIN_VALUE: the abs is 2147483648, and 2147483648 % 3 = 2, which is the pool
			// expected for "polygenelubricants".
			int index = (int) (Math.abs((long) key.hashCode()) % 3);
			assertSame(pools.get(index), manager.getJedisPool((String) key));
			assertTrue(byMap.get(index).contains(Collections.singletonMap(key, key + "-value")));
			assertTrue(byList.get(index).contains(key));
		}
		// Each key lands in exactly one bucket, so the three lists hold 5 keys between them.
		assertEquals(keys.size(), byList.get(0).size() + byList.get(1).size() + byList.get(2).size());
	}
}
