package com.ls.pf.base.utils.log;

/**
 * The platform's logger.
 */
public interface ILogger {
	void error(String message, Throwable t);
}
