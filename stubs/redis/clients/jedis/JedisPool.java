/*
 * Stand-in for the modified Jedis 2.x client: a pool of clients to one Redis server.
 */
package redis.clients.jedis;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.util.Pool;

public class JedisPool extends Pool<Jedis> {
	public JedisPool(GenericObjectPoolConfig poolConfig, String host, int port,
			JedisNotification listener) {
		initPool(poolConfig, new JedisFactory(host, port, 2000, null, 0, listener));
	}
}
