/*
 * Stand-in for the modified Jedis 2.x client: a refused, closed or timed-out connection.
 */
package redis.clients.jedis.exceptions;

public class JedisConnectionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JedisConnectionException(String message) {
		super(message);
	}

	public JedisConnectionException(Throwable cause) {
		super(cause);
	}

	public JedisConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
