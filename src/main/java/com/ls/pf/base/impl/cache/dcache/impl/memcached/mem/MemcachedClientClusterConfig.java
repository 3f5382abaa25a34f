/*
 * Holds one memcached cluster element: its name and mode attributes and the client names from
 * memCachedClients. CacheUtil splits those names on commas without trimming each part, so an entry
 * can keep a leading space.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

/**
 * One memcached cluster element of the cache config.
 */
public class MemcachedClientClusterConfig {
	private String name;
	private String mode;
	private String[] memCachedClients;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String[] getMemCachedClients() {
		return memCachedClients;
	}

	public void setMemCachedClients(String[] memCachedClients) {
		this.memCachedClients = memCachedClients;
	}
}
