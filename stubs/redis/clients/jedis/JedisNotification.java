/*
 * Stand-in for the modified Jedis 2.x client: told of each client a pool creates and destroys.
 */
package redis.clients.jedis;

public interface JedisNotification {
	void generateJedisClient(Jedis jedis);

	void destroyJedisClient(Jedis jedis);
}
