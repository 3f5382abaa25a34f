/*
 * Reads a memcached config with a StAX cursor and turns each client, socketpool and cluster start
 * tag into a config bean, which goes into the caller's list straight away. Child elements
 * (errorHandler, servers, weights, memCachedClients) fill in the bean whose element is open at
 * that moment. Three locals track the open beans, and the matching end tag clears each one. Any
 * failure is logged and swallowed, so the lists keep whatever beans were added before the failure.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the memcached part of a cache config.
 */
public class CacheUtil {
	/**
	 * Shared by all calls and used only to report a failed parse.
	 */
	private static ILogger logger = LoggerHelper.getLogger(CacheUtil.class);

	/**
	 * Streams the config at url and appends one object to the matching list for each client,
	 * socketpool and cluster element. A missing attribute leaves the object's default.
	 */
	public static void loadMemcachedConfigFromURL(URL url, XMLInputFactory factory,
			List<MemcachedClientConfig> clients,
			List<MemcachedClientSocketPoolConfig> socketPools,
			List<MemcachedClientClusterConfig> clusters) {
		// Try-with-resources closes the URL stream whether the parse ends normally or by an
		// exception.
		try (InputStream in = url.openStream()) {
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			// Each of these is non-null only between its element's start and end tags, so a child
			// such as servers outside any socketpool is ignored.
			MemcachedClientConfig client = null;
			MemcachedClientSocketPoolConfig pool = null;
			MemcachedClientClusterConfig cluster = null;
			while (reader.hasNext()) {
				int event = reader.next();
				// Clearing on the end tag stops, say, an errorHandler that follows </client> from
				// being put on the last client.
				if (event == XMLStreamConstants.END_ELEMENT) {
					String tag = reader.getLocalName();
					if ("client".equals(tag)) {
						client = null;
					} else if ("socketpool".equals(tag)) {
						pool = null;
					} else if ("cluster".equals(tag)) {
						cluster = null;
					}
					// Skips the start-tag handling below for end tags.
					continue;
				}
				// Text, comments and other events are skipped. Elements with other names, such as
				// a memcached wrapper, match no branch, but their children are still visited.
				if (event != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				// Only the local name is compared, so a namespace prefix is ignored. The
				// comparison is case-sensitive.
				String tag = reader.getLocalName();
				if ("client".equals(tag)) {
					client = new MemcachedClientConfig();
					String v = reader.getAttributeValue(null, "name");
					if (v != null) {
						client.setName(v);
					}
					v = reader.getAttributeValue(null, "compressEnable");
					if (v != null) {
						// parseBoolean gives true only for "true" in any case, so a value like
						// "yes" becomes false.
						client.setCompressEnable(Boolean.parseBoolean(v));
					}
					v = reader.getAttributeValue(null, "defaultEncoding");
					if (v != null) {
						client.setDefaultEncoding(v);
					}
					v = reader.getAttributeValue(null, "socketpool");
					if (v != null) {
						client.setSocketPool(v);
					}
					// The bean goes into the list before its children are read, and later child
					// elements change the bean that is already in the list.
					clients.add(client);
				} else if ("errorHandler".equals(tag) && client != null) {
					// getElementText reads up to and consumes the element's end tag, and it throws
					// if the element has child elements. With trim, " com.example.Handler "
					// becomes "com.example.Handler".
					client.setErrorHandler(reader.getElementText().trim());
				} else if ("socketpool".equals(tag)) {
					pool = new MemcachedClientSocketPoolConfig();
					String v = reader.getAttributeValue(null, "name");
					if (v != null) {
						pool.setName(v);
					}
					v = reader.getAttributeValue(null, "failover");
					if (v != null) {
						pool.setFailover(Boolean.parseBoolean(v));
					}
					v = reader.getAttributeValue(null, "initConn");
					if (v != null) {
						// A non-number such as "5 " throws NumberFormatException, which ends the
						// whole parse at the catch below.
						pool.setInitConn(Integer.parseInt(v));
					}
					v = reader.getAttributeValue(null, "minConn");
					if (v != null) {
						pool.setMinConn(Integer.parseInt(v));
					}
					v = reader.getAttributeValue(null, "maxConn");
					if (v != null) {
						pool.setMaxConn(Integer.parseInt(v));
					}
					v = reader.getAttributeValue(null, "maintSleep");
					if (v != null) {
						pool.setMaintSleep(Integer.parseInt(v));
					}
					v = reader.getAttributeValue(null, "nagle");
					if (v != null) {
						pool.setNagle(Boolean.parseBoolean(v));
					}
					// The attribute is spelled socketTO, with TO in capitals.
					v = reader.getAttributeValue(null, "socketTO");
					if (v != null) {
						pool.setSocketTo(Integer.parseInt(v));
					}
					v = reader.getAttributeValue(null, "aliveCheck");
					if (v != null) {
						pool.setAliveCheck(Boolean.parseBoolean(v));
					}
					socketPools.add(pool);
				} else if ("servers".equals(tag) && pool != null) {
					// The servers list is kept as one trimmed string and is not split here.
					pool.setServers(reader.getElementText().trim());
				} else if ("weights".equals(tag) && pool != null) {
					pool.setWeights(reader.getElementText().trim());
				} else if ("cluster".equals(tag)) {
					cluster = new MemcachedClientClusterConfig();
					String v = reader.getAttributeValue(null, "name");
					if (v != null) {
						cluster.setName(v);
					}
					v = reader.getAttributeValue(null, "mode");
					if (v != null) {
						cluster.setMode(v);
					}
					clusters.add(cluster);
				} else if ("memCachedClients".equals(tag) && cluster != null) {
					// The split is on commas only, so spaces inside stay: "c1, c2" becomes ["c1",
					// " c2"].
					cluster.setMemCachedClients(reader.getElementText().trim().split(","));
				}
			}
			reader.close();
		} catch (Exception e) {
			// Nothing is rethrown. A caller can only tell that a parse failed from the lists it
			// gets back.
			logger.error(e.getMessage(), e);
		}
	}
}
