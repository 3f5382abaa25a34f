/*
 * Plain bean for one memcached socketpool element. CacheUtil fills it from the element's
 * attributes and from its servers and weights children. An int setting left unset stays 0 and a
 * boolean setting stays false.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

/**
 * One memcached socketpool element of the cache config.
 */
public class MemcachedClientSocketPoolConfig {
	private String name;
	private boolean failover;
	private int initConn;
	private int minConn;
	private int maxConn;
	private int maintSleep;
	private boolean nagle;
	/**
	 * Filled from the attribute spelled socketTO.
	 */
	private int socketTo;
	private boolean aliveCheck;
	private String servers;
	/**
	 * Also kept as raw text, for example "3,7". No count of weights is checked against the number
	 * of servers.
	 */
	private String weights;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFailover() {
		return failover;
	}

	public void setFailover(boolean failover) {
		this.failover = failover;
	}

	public int getInitConn() {
		return initConn;
	}

	public void setInitConn(int initConn) {
		this.initConn = initConn;
	}

	public int getMinConn() {
		return minConn;
	}

	public void setMinConn(int minConn) {
		this.minConn = minConn;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}

	public int getMaintSleep() {
		return maintSleep;
	}

	public void setMaintSleep(int maintSleep) {
		this.maintSleep = maintSleep;
	}

	public boolean isNagle() {
		return nagle;
	}

	public void setNagle(boolean nagle) {
		this.nagle = nagle;
	}

	public int getSocketTo() {
		return socketTo;
	}

	public void setSocketTo(int socketTo) {
		this.socketTo = socketTo;
	}

	public boolean isAliveCheck() {
		return aliveCheck;
	}

	public void setAliveCheck(boolean aliveCheck) {
		this.aliveCheck = aliveCheck;
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public String getWeights() {
		return weights;
	}

	public void setWeights(String weights) {
		this.weights = weights;
	}
}
