/*
 * Stand-in for the modified Jedis 2.x client: lends and takes back pooled objects through
 * commons-pool2.
 */
package redis.clients.util;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.exceptions.JedisConnectionException;

public abstract class Pool<T> {
	private GenericObjectPool<T> internalPool;

	@SuppressWarnings("unchecked")
	protected void initPool(GenericObjectPoolConfig poolConfig, PooledObjectFactory<T> factory) {
		// A second call here replaces the internal pool without closing the old one, whereas Jedis
		// closes the existing pool first.
		internalPool = new GenericObjectPool<T>(factory, poolConfig);
	}

	public T getResource() {
		try {
			return internalPool.borrowObject();
		} catch (Exception e) {
			throw new JedisConnectionException("Could not get a resource from the pool", e);
		}
	}

	public void returnResource(T resource) {
		internalPool.returnObject(resource);
	}

	public void returnBrokenResource(T resource) {
		try {
			internalPool.invalidateObject(resource);
		} catch (Exception e) {
			throw new JedisConnectionException("Could not return the broken resource to the pool", e);
		}
	}
}
