/*
 * Stand-in for the modified Jedis 2.x client: makes connected clients for a pool and tells its
 * JedisNotification of each client created and destroyed.
 */
package redis.clients.jedis;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class JedisFactory extends BasePooledObjectFactory<Jedis> {
	private final String host;
	private final int port;
	private final int timeout;
	private final String password;
	private final int database;
	private final JedisNotification listener;

	public JedisFactory(String host, int port, int timeout, String password, int database,
			JedisNotification listener) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.password = password;
		this.database = database;
		this.listener = listener;
	}

	@Override
	public Jedis create() {
		Jedis jedis = new Jedis(host, port, timeout);
		try {
			jedis.connect();
			if (password != null) {
				jedis.auth(password);
			}
			if (database != 0) {
				jedis.select(database);
			}
		} catch (RuntimeException e) {
			jedis.disconnect();
			throw e;
		}
		listener.generateJedisClient(jedis);
		return jedis;
	}

	@Override
	public PooledObject<Jedis> wrap(Jedis jedis) {
		return new DefaultPooledObject<Jedis>(jedis);
	}

	@Override
	public void destroyObject(PooledObject<Jedis> p) {
		// This stub only closes the socket, whereas Jedis's own factory first sends QUIT to a
		// client that is still connected and then disconnects it.
		listener.destroyJedisClient(p.getObject());
		p.getObject().disconnect();
	}

	@Override
	public boolean validateObject(PooledObject<Jedis> p) {
		try {
			return "PONG".equals(p.getObject().ping());
		} catch (RuntimeException e) {
			return false;
		}
	}
}
