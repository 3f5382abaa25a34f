package com.ls.pf.base.impl.cache.sentinel;

import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisFactory;
import redis.clients.jedis.JedisNotification;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

/**
 * A pool of clients to the master that Redis Sentinel names.
 */
public class SentinelBasedJedisPoolWrapper extends Pool<Jedis> {

	/**
	 * Asks the sentinels ("host:port") in turn for the address of masterName, then pools clients
	 * to that master. A sentinel that cannot be reached is passed over.
	 *
	 * @throws JedisConnectionException when no sentinel names the master
	 */
	public SentinelBasedJedisPoolWrapper(GenericObjectPoolConfig poolConfig, int timeout,
			String password, int database, String masterName, Set<String> sentinels,
			JedisNotification listener) {
		for (String sentinel : sentinels) {
			String[] hostAndPort = sentinel.split(":");
			Jedis jedis = new Jedis(hostAndPort[0], Integer.parseInt(hostAndPort[1]), timeout);
			List<String> master = null;
			try {
				master = jedis.sentinelGetMasterAddrByName(masterName);
			} catch (JedisConnectionException e) {
				continue;
			} finally {
				jedis.disconnect();
			}
			if (master != null) {
				initPool(poolConfig, new JedisFactory(master.get(0),
						Integer.parseInt(master.get(1)), timeout, password, database, listener));
				return;
			}
		}
		throw new JedisConnectionException("No sentinel of " + sentinels + " knows the master "
				+ masterName);
	}
}
