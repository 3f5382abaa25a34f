/*
 * Plain bean for one memcached client element. CacheUtil fills it from the element's attributes
 * and from the trimmed text of its errorHandler child. Fields that were never set stay null, or
 * false for compressEnable.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

/**
 * One memcached client element of the cache config.
 */
public class MemcachedClientConfig {
	private String name;
	private boolean compressEnable;
	private String defaultEncoding;
	/**
	 * Holds the socketpool attribute as written. Nothing here checks that a pool of that name was
	 * parsed.
	 */
	private String socketPool;
	private String errorHandler;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCompressEnable() {
		return compressEnable;
	}

	public void setCompressEnable(boolean compressEnable) {
		this.compressEnable = compressEnable;
	}

	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}

	public String getSocketPool() {
		return socketPool;
	}

	public void setSocketPool(String socketPool) {
		this.socketPool = socketPool;
	}

	public String getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(String errorHandler) {
		this.errorHandler = errorHandler;
	}
}
