/*
 * Wraps a java.util.logging Logger, named after the given class, in an ILogger. Its error method
 * logs at SEVERE with the throwable attached.
 */
package com.ls.pf.base.utils.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write through java.util.logging.
 */
public class LoggerHelper {
	public static ILogger getLogger(Class<?> clazz) {
		final Logger logger = Logger.getLogger(clazz.getName());
		return new ILogger() {
			@Override
			public void error(String message, Throwable t) {
				logger.log(Level.SEVERE, message, t);
			}
		};
	}
}
