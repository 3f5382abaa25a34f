package example;

import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisCacheManager;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * The README's example: borrows, pings and returns a client, then routes a few keys.
 */
public class CacheExample {
	public static void main(String[] args) {
		RedisCacheManager manager = new RedisCacheManager("cacheconfig/cache.xml");
		Jedis jedis = RedisCacheManager.getJedis("default");
		System.out.println("default answers " + jedis.ping());
		RedisCacheManager.returnJedis(jedis, "default");

		for (String key : new String[] { "user:1", "user:2", "order:7" }) {
			Pool<Jedis> pool = manager.getJedisPool(key);
			for (Map.Entry<String, Pool<Jedis>> entry : manager.getJedisPoolMap().entrySet()) {
				if (entry.getValue() == pool) {
					System.out.println(key + " goes to hashed pool " + entry.getKey());
				}
			}
		}
		// The heartbeat thread runs for as long as the process does.
		System.exit(0);
	}
}
