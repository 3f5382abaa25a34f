/*
 * Tests CheckFileUtil. For Redis it covers heartRate, the ocsInstance map and wrapConfigObject.
 * For memcached it checks that the DOM parse (mecacheTest) and the streaming parse (checkMemcache)
 * fill the same static lists alike. It also covers isExist on good and bad files and
 * getPackageAdmin inside an embedded Felix framework. Most results live in CheckFileUtil's static
 * fields, so they are read back right after the call that sets them.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util;

import static org.junit.Assert.*;

import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.MemcachedClientClusterConfig;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.MemcachedClientConfig;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.MemcachedClientSocketPoolConfig;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisConfigObj;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisFixture;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisShardObj;
import com.ls.pf.base.utils.tools.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.service.packageadmin.PackageAdmin;

public class CheckFileUtilTest {
	/**
	 * One client, one socketpool and one cluster. The spaces around the errorHandler text and
	 * after the comma in memCachedClients check which values are trimmed.
	 */
	private static final String MEMCACHED = "<memcached>"
			+ "<client name='c1' compressEnable='true' defaultEncoding='UTF-8' socketpool='p1'>"
			+ "<errorHandler> com.example.Handler </errorHandler></client>"
			+ "<socketpool name='p1' failover='true' initConn='5' minConn='5' maxConn='250'"
			+ " maintSleep='3000' nagle='false' socketTO='3000' aliveCheck='true'>"
			+ "<servers>127.0.0.1:11211,127.0.0.1:11212</servers><weights>3,7</weights></socketpool>"
			+ "<cluster name='cl1' mode='active'><memCachedClients>c1, c2</memCachedClients></cluster>"
			+ "</memcached>";

	/**
	 * Each call writes to a new temp file, so tests never overwrite one another's configs.
	 */
	private static File file(String xml) throws Exception {
		File file = File.createTempFile("cache", ".xml");
		RedisFixture.write(file, xml);
		return file;
	}

	@Test
	public void wrapsRedisInstancesHeartRateAndOcsInstances() throws Exception {
		// The spaces in heartRate ' 7 ' and id ' r1 ' check trimming. r1 sets every pool setting
		// and has two shards, and the second instance uses RedisFixture.instance with only four
		// settings.
		File config = file("<config heartRate=' 7 '>"
				+ "<redisInstance id=' r1 ' isSentinel='true' isHash='true'><JedisPoolConfig>"
				+ "<maxActive>10</maxActive><maxIdle>5</maxIdle><maxWait>1500</maxWait>"
				+ "<testOnBorrow>true</testOnBorrow><minIdle>2</minIdle>"
				+ "<whenExhaustedAction>1</whenExhaustedAction><testOnReturn>true</testOnReturn>"
				+ "<testWhileIdle>true</testWhileIdle>"
				+ "<timeBetweenEvictionRunsMillis>30000</timeBetweenEvictionRunsMillis>"
				+ "<numTestsPerEvictionRun>3</numTestsPerEvictionRun>"
				+ "<minEvictableIdleTimeMillis>60000</minEvictableIdleTimeMillis></JedisPoolConfig>"
				+ "<JedisShardInfo><masterName>m1</masterName><serverIp>host-a</serverIp>"
				+ "<serverPort>26379</serverPort></JedisShardInfo>"
				+ "<JedisShardInfo><serverIp>host-b</serverIp><serverPort>26380</serverPort>"
				+ "</JedisShardInfo></redisInstance>"
				+ RedisFixture.instance("plain", false, false, 6379, null)
				+ "<ocsInstance id='o1' address='h1:11211, h2:11211' userName='u' passWord='p'/>"
				+ "</config>");
		// redisTest fills the static heartRate and ocsMap fields from the file path.
		CheckFileUtil.redisTest(config.getPath());
		assertEquals(7, CheckFileUtil.heartRate);
		assertEquals("h1:11211,h2:11211", CheckFileUtil.ocsMap.get("o1").getAddress());
		assertEquals("u", CheckFileUtil.ocsMap.get("o1").getUserName());

		// wrapConfigObject works on a parsed DOM Document and returns only the redisInstance
		// elements, in document order. The ocsInstance is not in the list, so its size is 2.
		List<RedisConfigObj> list = CheckFileUtil.wrapConfigObject(XmlUtils.parse(config));
		assertEquals(2, list.size());
		RedisConfigObj r1 = list.get(0);
		assertEquals("r1", r1.getRedisInstanceId());
		assertTrue(r1.isSentinel() && r1.isHash() && r1.isTestOnBorrow() && r1.isTestOnReturn()
				&& r1.isTestWhileIdle());
		assertEquals(10, r1.getMaxActive());
		assertEquals(5, r1.getMaxIdle());
		assertEquals(1500, r1.getMaxWait());
		assertEquals(2, r1.getMinIdle());
		assertEquals(1, r1.getWhenExhaustedAction());
		assertEquals(30000, r1.getTimeBetweenEvictionRunsMillis());
		assertEquals(3, r1.getNumTestsPerEvictionRun());
		assertEquals(60000, r1.getMinEvictableIdleTimeMillis());
		RedisShardObj first = r1.getShardList().get(0);
		assertEquals("m1", first.getMasterName());
		assertEquals("host-a", first.getServerIp());
		assertEquals(26379, first.getServerPort());
		// The second shard has no masterName element, so its masterName is null.
		assertNull(r1.getShardList().get(1).getMasterName());
		assertEquals(26380, r1.getShardList().get(1).getServerPort());
		RedisConfigObj plain = list.get(1);
		// The plain instance leaves out testOnReturn and the other optional settings, so they keep
		// their false defaults.
		assertFalse(plain.isSentinel() || plain.isHash() || plain.isTestOnReturn());
		assertEquals(1, plain.getShardList().size());
	}

	@Test(expected = NullPointerException.class)
	public void aRedisInstanceWithoutMaxActiveThrows() throws Exception {
		// Removes the maxActive element from an otherwise complete instance.
		String instance = RedisFixture.instance("r", false, false, 6379, null)
				.replace("<maxActive>4</maxActive>", "");
		CheckFileUtil.wrapConfigObject(XmlUtils.parse(file("<config>" + instance + "</config>")));
	}

	@Test
	public void streamedMemcachedConfigMatchesTheDomParse() throws Exception {
		File config = file(MEMCACHED);
		// Each parse adds one client, one pool and one cluster, so index 0 comes from the DOM
		// parse and index 1 from the stream. The loop requires both to match.
		CheckFileUtil.mecacheTest(config.getPath());
		CheckFileUtil.checkMemcache(config.toURI().toURL());
		assertEquals(2, CheckFileUtil.memcachedClientconfigs.size());
		assertEquals(2, CheckFileUtil.memcachedClientSocketPoolConfigs.size());
		assertEquals(2, CheckFileUtil.memcachedClientClusterConfigs.size());
		for (int i = 0; i < 2; i++) {
			MemcachedClientConfig client = CheckFileUtil.memcachedClientconfigs.get(i);
			assertEquals("c1", client.getName());
			assertTrue(client.isCompressEnable());
			assertEquals("UTF-8", client.getDefaultEncoding());
			assertEquals("p1", client.getSocketPool());
			// The errorHandler text is trimmed on both parse paths.
			assertEquals("com.example.Handler", client.getErrorHandler());

			MemcachedClientSocketPoolConfig pool = CheckFileUtil.memcachedClientSocketPoolConfigs.get(i);
			assertEquals("p1", pool.getName());
			assertTrue(pool.isFailover() && pool.isAliveCheck() && !pool.isNagle());
			assertEquals(5, pool.getInitConn());
			assertEquals(5, pool.getMinConn());
			assertEquals(250, pool.getMaxConn());
			assertEquals(3000, pool.getMaintSleep());
			assertEquals(3000, pool.getSocketTo());
			assertEquals("127.0.0.1:11211,127.0.0.1:11212", pool.getServers());
			assertEquals("3,7", pool.getWeights());

			MemcachedClientClusterConfig cluster = CheckFileUtil.memcachedClientClusterConfigs.get(i);
			assertEquals("cl1", cluster.getName());
			assertEquals("active", cluster.getMode());
			// Trimming applies to the whole text before the split, not to each part, so " c2"
			// keeps its leading space.
			assertArrayEquals(new String[] { "c1", " c2" }, cluster.getMemCachedClients());
		}
	}

	/**
	 * isExist must be true for a file path, a classpath name and a memcached config, and false for
	 * a missing file, broken XML and a config with no instances.
	 */
	@Test
	public void isExistTellsWhetherAFileHoldsACacheConfig() throws Exception {
		String redis = "<config>" + RedisFixture.instance("r", false, false, 6379, null) + "</config>";
		assertTrue(CheckFileUtil.isExist(file(redis).getPath()));
		// Writing into the classpath root makes "exist.xml" resolvable as a bare resource name.
		File classes = new File(getClass().getClassLoader().getResource("").toURI());
		RedisFixture.write(new File(classes, "exist.xml"), redis);
		assertTrue(CheckFileUtil.isExist("exist.xml"));
		assertTrue(CheckFileUtil.isExist(file(MEMCACHED).getPath()));

		assertFalse(CheckFileUtil.isExist(new File(classes, "missing.xml").getPath()));
		// The XML is cut off, so parsing fails, and isExist reports false rather than throwing.
		assertFalse(CheckFileUtil.isExist(file("<config><redisInstance").getPath()));
		// This config has only the heartRate attribute. The static memcached lists already hold
		// entries from earlier calls, so isExist must judge this file by its own content.
		assertFalse("earlier memcached parses must not count",
				CheckFileUtil.isExist(file("<config heartRate='3'/>").getPath()));
	}

	@Test
	public void getPackageAdminFindsTheFrameworkService() throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		// Felix needs a storage directory for its bundle cache. A temp directory keeps that cache
		// out of the working directory.
		props.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		Felix felix = new Felix(props);
		felix.start();
		try {
			PackageAdmin admin = CheckFileUtil.getPackageAdmin(felix.getBundleContext());
			assertNotNull(admin);
			// The framework is the system bundle, which has id 0, so getBundle for the Felix class
			// must return it.
			assertEquals(0, admin.getBundle(Felix.class).getBundleId());
		} finally {
			// Stops the framework and waits up to 10 seconds for it to shut down before the next
			// test.
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
