/*
 * Plain bean for one redisInstance element: the id and two flags from its attributes, the pool
 * settings from its JedisPoolConfig child, and one shard per JedisShardInfo child, in document
 * order. CheckFileUtilTest shows CheckFileUtil.wrapConfigObject building it and trimming the id,
 * so " r1 " becomes "r1".
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import java.util.List;

/**
 * One redisInstance of the cache config.
 */
public class RedisConfigObj {
	/**
	 * RedisCacheManager.getJedis takes this id. The tests show that a null or empty id lends a
	 * client of the instance whose id is "default".
	 */
	private String redisInstanceId;
	/**
	 * When true, the shards are sentinels: SentinelTest points the shard port at a sentinel and
	 * gives the master's name in masterName.
	 */
	private boolean sentinel;
	/**
	 * RedisCacheManagerTest expects only the instances with this flag in the manager's pool map,
	 * in config order, and a key picks one of them by hash modulo their count.
	 */
	private boolean hash;
	/**
	 * Required in the config: CheckFileUtilTest expects a NullPointerException when the maxActive
	 * element is missing. Optional settings such as minIdle can be left out.
	 */
	private int maxActive;
	private int maxIdle;
	private long maxWait;
	private boolean testOnBorrow;
	private int minIdle;
	/**
	 * Read from a number in the config, for example 1. It is held as a byte.
	 */
	private byte whenExhaustedAction;
	private boolean testOnReturn;
	private boolean testWhileIdle;
	private long timeBetweenEvictionRunsMillis;
	private int numTestsPerEvictionRun;
	private long minEvictableIdleTimeMillis;
	/**
	 * Shard order follows the JedisShardInfo elements. A shard with no masterName element has a
	 * null masterName.
	 */
	private List<RedisShardObj> shardList;

	public String getRedisInstanceId() {
		return redisInstanceId;
	}

	public void setRedisInstanceId(String redisInstanceId) {
		this.redisInstanceId = redisInstanceId;
	}

	public boolean isSentinel() {
		return sentinel;
	}

	public void setSentinel(boolean sentinel) {
		this.sentinel = sentinel;
	}

	public boolean isHash() {
		return hash;
	}

	public void setHash(boolean hash) {
		this.hash = hash;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public byte getWhenExhaustedAction() {
		return whenExhaustedAction;
	}

	public void setWhenExhaustedAction(byte whenExhaustedAction) {
		this.whenExhaustedAction = whenExhaustedAction;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public int getNumTestsPerEvictionRun() {
		return numTestsPerEvictionRun;
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public List<RedisShardObj> getShardList() {
		return shardList;
	}

	public void setShardList(List<RedisShardObj> shardList) {
		this.shardList = shardList;
	}
}
