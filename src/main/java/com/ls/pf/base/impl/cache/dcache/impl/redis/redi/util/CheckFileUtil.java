/*
 * Loads an XML cache configuration, found first as a classpath resource and otherwise as a file
 * path, and turns its elements into Redis, OCS and memcached configuration objects.
 * wrapConfigObject returns the Redis instances as a list and, as a side effect, stores OCS entries
 * and the heart rate in static fields. parseMemcacheObject appends client, socket pool and cluster
 * entries to static lists. isExist tries Redis first and falls back to memcached; mecacheTest and
 * redisTest each parse one kind and report only whether parsing threw. Nothing here clears the
 * static state, so parsing the same document twice duplicates list entries and overwrites map
 * entries.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util;

import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.CacheUtil;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.MemcachedClientClusterConfig;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.MemcachedClientConfig;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.MemcachedClientSocketPoolConfig;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.OcsConfigObj;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisConfigObj;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisShardObj;
import com.ls.pf.base.utils.tools.XmlUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * check the cache's  config is existed.
 */
public class CheckFileUtil {

	/**
	 * These three lists are filled by parseMemcacheObject and are also handed to CacheUtil by
	 * checkMemcache, so both paths feed the same shared lists.
	 */
	public static List<MemcachedClientConfig> memcachedClientconfigs = new ArrayList<MemcachedClientConfig>();
	public static List<MemcachedClientSocketPoolConfig> memcachedClientSocketPoolConfigs = new ArrayList<MemcachedClientSocketPoolConfig>();
	public static List<MemcachedClientClusterConfig> memcachedClientClusterConfigs = new ArrayList<MemcachedClientClusterConfig>();
	/**
	 * Keyed by the ocsInstance id attribute, so a later instance with the same id replaces the
	 * earlier one; a missing id becomes the key "".
	 */
	public static ConcurrentHashMap<String,OcsConfigObj> ocsMap = new ConcurrentHashMap<String, OcsConfigObj>();
	/**
	 * Holds the last non-empty heartRate attribute seen on any config element; a document without
	 * one leaves the value from an earlier parse, or 0 if none.
	 */
	public static int heartRate = 0;

	/**
	 * Looks the service up in the OSGi registry; returns null when no PackageAdmin service is
	 * registered.
	 */
	public static PackageAdmin getPackageAdmin(BundleContext context) {
		ServiceReference ref = context.getServiceReference(PackageAdmin.class
				.getName());
		if (ref == null) {
			return null;
		}
		return (PackageAdmin) context.getService(ref);
	}

	/**
	 * 判断配置文件是否存在
	 * 
	 * @param configFile
	 * @return
	 */
	public static boolean isExist(String configFile) {
		boolean isexist = false;
		try {
			Document doc = null;
			System.out.println(CheckFileUtil.class.getClassLoader());
			// The name is first resolved through the class loader; only when that finds nothing is
			// it treated as a file path, relative to the working directory, e.g.
			// "cacheconfig/cache.xml".
			URL url = getClassForStatic().getClassLoader().getResource(
					configFile);
			System.out.println("ggggggggggg" + configFile + url);
			if (url == null) {
				doc = XmlUtils.parse(new File(configFile));

			} else {
				doc = XmlUtils.parse(url.openStream());
			}
			if (doc != null) {
				isexist = true;
				// Even when no redisInstance exists, this call has already filled ocsMap and
				// heartRate from the document.
				List<RedisConfigObj> redisInsList = wrapConfigObject(doc);
				// A document holding only OCS or memcached entries counts as not found for Redis
				// and falls through to the memcached parse.
				if (redisInsList.size() == 0) {
					isexist = false;
				}
				if (!isexist) {
					// Example: with 2 clients already stored, a document adding 1 client raises
					// the size to 3, so isexist becomes true.
					int before = memcachedClientconfigs.size();
					parseMemcacheObject(doc);
					// The lists are static and only appended to, so only the clients this parse
					// added count.
					if (memcachedClientconfigs.size() > before) {
						isexist = true;
					}
				}

			}
		} catch (Exception e) {
			// Any failure gives false, whether the file is missing, the XML is malformed, a number
			// does not parse or a required child is absent. The static state keeps whatever was
			// parsed before the failure.
			isexist = false;
		}
		return isexist;
	}

	/**
	 * Returns the class of an anonymous subclass declared inside this class, so a static method
	 * has a Class whose loader can serve resource lookups.
	 */
	private static Class getClassForStatic() {
		return new Object() {
			public Class getClassForStatic() {
				return this.getClass();
			}
		}.getClassForStatic();

	}

	/**
	 * 解析配置文件反馈回实体对象
	 * 
	 * @param doc
	 * @return
	 */
	public static List<RedisConfigObj> wrapConfigObject(Document doc) {
		// getAttribute returns "" for an absent attribute, so only non-empty values are parsed.
		// Example: heartRate=" 30 " becomes 30, while a non-numeric value throws
		// NumberFormatException.
		NodeList configInstance = doc.getElementsByTagName("config");
		for (int i = 0; i < configInstance.getLength(); i++) {
			Element instance_node = (Element) configInstance.item(i);
			String rate = instance_node.getAttribute("heartRate");
			if ("".equals(rate) || rate == null) {

			} else {
				heartRate = Integer.parseInt(rate.trim());
			}
		}

		List<RedisConfigObj> redisConfigList = new ArrayList<RedisConfigObj>();
		NodeList redisInstance = doc.getElementsByTagName("redisInstance");
		for (int ii = 0; ii < redisInstance.getLength(); ii++) {
			Element instance_node = (Element) redisInstance.item(ii);
			RedisConfigObj redisConfigObj = new RedisConfigObj();

			// 解析jedis节点对象
			String instanceid = instance_node.getAttribute("id").trim();
			redisConfigObj.setRedisInstanceId(instanceid);
			// A missing attribute reads as "", and Boolean.parseBoolean("") is false, so
			// isSentinel and isHash default to false.
			String isSentinel = instance_node.getAttribute("isSentinel").trim();
			redisConfigObj.setSentinel(Boolean.parseBoolean(isSentinel));
			String isHash = instance_node.getAttribute("isHash").trim();
			redisConfigObj.setHash(Boolean.parseBoolean(isHash));

			// getElementsByTagName searches all descendants, and each JedisPoolConfig found
			// overwrites the previous one's values. maxActive, maxIdle, maxWait and testOnBorrow
			// are required: if one is absent, item(0) is null and a NullPointerException escapes
			// to the caller.
			NodeList jedisPoolConfig = instance_node
					.getElementsByTagName("JedisPoolConfig");
			for (int i = 0; i < jedisPoolConfig.getLength(); i++) {
				Element node = (Element) jedisPoolConfig.item(i);
				redisConfigObj.setMaxActive(Integer.parseInt(node
						.getElementsByTagName("maxActive").item(0)
						.getFirstChild().getNodeValue().trim()));
				redisConfigObj.setMaxIdle(Integer.parseInt(node
						.getElementsByTagName("maxIdle").item(0)
						.getFirstChild().getNodeValue().trim()));
				redisConfigObj.setMaxWait(Long.parseLong(node
						.getElementsByTagName("maxWait").item(0).getFirstChild()
						.getNodeValue().trim()));
				redisConfigObj.setTestOnBorrow(Boolean.parseBoolean(node
						.getElementsByTagName("testOnBorrow").item(0)
						.getFirstChild().getNodeValue().trim()));
				// The optional pool settings below are read only when present; otherwise the
				// object keeps its own defaults.
				if (node.getElementsByTagName("minIdle").item(0) != null) {
					redisConfigObj.setMinIdle(Integer.parseInt(node
							.getElementsByTagName("minIdle").item(0)
							.getFirstChild().getNodeValue().trim()));
				}
				if (node.getElementsByTagName("whenExhaustedAction").item(0) != null) {
					// Byte.parseByte accepts only -128 to 127 and throws outside that range.
					redisConfigObj.setWhenExhaustedAction(Byte.parseByte(node
							.getElementsByTagName("whenExhaustedAction")
							.item(0).getFirstChild().getNodeValue().trim()));
				}
				if (node.getElementsByTagName("testOnReturn").item(0) != null) {
					redisConfigObj.setTestOnReturn(Boolean.parseBoolean(node
							.getElementsByTagName("testOnReturn").item(0)
							.getFirstChild().getNodeValue().trim()));
				}
				if (node.getElementsByTagName("testWhileIdle").item(0) != null) {
					redisConfigObj.setTestWhileIdle(Boolean.parseBoolean(node
							.getElementsByTagName("testWhileIdle").item(0)
							.getFirstChild().getNodeValue().trim()));
				}
				if (node.getElementsByTagName("timeBetweenEvictionRunsMillis")
						.item(0) != null) {
					redisConfigObj
							.setTimeBetweenEvictionRunsMillis(Long
									.parseLong(node
											.getElementsByTagName(
													"timeBetweenEvictionRunsMillis")
											.item(0).getFirstChild()
											.getNodeValue().trim()));
				}
				if (node.getElementsByTagName("numTestsPerEvictionRun").item(0) != null) {
					redisConfigObj
							.setNumTestsPerEvictionRun(Integer.parseInt(node
									.getElementsByTagName(
											"numTestsPerEvictionRun").item(0)
									.getFirstChild().getNodeValue().trim()));
				}

				if (node.getElementsByTagName("minEvictableIdleTimeMillis")
						.item(0) != null) {
					redisConfigObj
							.setMinEvictableIdleTimeMillis(Long
									.parseLong(node
											.getElementsByTagName(
													"minEvictableIdleTimeMillis")
											.item(0).getFirstChild()
											.getNodeValue().trim()));
				}
			}

			// An instance without JedisShardInfo children gets an empty shard list. masterName is
			// optional, but serverIp and serverPort must be present with text.
			List<RedisShardObj> list = new ArrayList<RedisShardObj>();
			NodeList nList = instance_node
					.getElementsByTagName("JedisShardInfo");
			for (int i = 0; i < nList.getLength(); i++) {
				RedisShardObj obj = new RedisShardObj();
				Element node = (Element) nList.item(i);
				if (node.getElementsByTagName("masterName").item(0) != null) {
					obj.setMasterName(node.getElementsByTagName("masterName")
							.item(0).getFirstChild().getNodeValue().trim());
				}

				obj.setServerIp(node.getElementsByTagName("serverIp").item(0)
						.getFirstChild().getNodeValue().trim());
				obj.setServerPort(Integer.parseInt(node
						.getElementsByTagName("serverPort").item(0)
						.getFirstChild().getNodeValue().trim()));
				list.add(obj);
			}
			redisConfigObj.setShardList(list);
			redisConfigList.add(redisConfigObj);
		}

		// OCS instances are not returned; they go only into the shared map.
		NodeList ocsInstance = doc.getElementsByTagName("ocsInstance");
		for (int k = 0; k < ocsInstance.getLength(); k++) {
			OcsConfigObj obj = new OcsConfigObj();
			Element instance_node = (Element) ocsInstance.item(k);
			String id = instance_node.getAttribute("id").trim();
			String address = instance_node.getAttribute("address").trim();
			// Removes every space, not just the outer ones, e.g. "h1:11211, h2:11211" becomes
			// "h1:11211,h2:11211".
			address = address.replaceAll(" ", "");
			String userName = instance_node.getAttribute("userName").trim();
			String passWord = instance_node.getAttribute("passWord").trim();
			obj.setAddress(address);
			obj.setUserName(userName);
			obj.setPassWord(passWord);
			ocsMap.put(id, obj);
		}

		return redisConfigList;
	}

	/**
	 * Delegates to CacheUtil with a new XMLInputFactory, passing the shared lists as the places to
	 * store what it loads.
	 */
	public static void checkMemcache(URL url) {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		CacheUtil.loadMemcachedConfigFromURL(url, factory,
				memcachedClientconfigs, memcachedClientSocketPoolConfigs,
				memcachedClientClusterConfigs);

	}

	/**
	 * mecached测试
	 * @param configFile
	 * @return
	 */
	public static boolean mecacheTest(String configFile) {
		boolean isexist = false;
		try {
			Document doc = null;

			URL url = getClassForStatic().getClassLoader().getResource(
					configFile);

			if (url == null) {
				doc = XmlUtils.parse(new File(configFile));

			} else {
				doc = XmlUtils.parse(url.openStream());
			}
			// The parsed entries stay in the static lists; the result tells only that the parse worked.
			parseMemcacheObject(doc);
			isexist = true;

		} catch (Exception e) {
			isexist = false;
		}
		return isexist;
	}

	/**
	 * redis测试
	 * @param configFile
	 * @return
	 */
	public static boolean redisTest(String configFile) {
		boolean isexist = false;
		try {
			Document doc = null;

			URL url = getClassForStatic().getClassLoader().getResource(
					configFile);

			if (url == null) {
				doc = XmlUtils.parse(new File(configFile));

			} else {
				doc = XmlUtils.parse(url.openStream());
			}
			// The list is used only for printing its size, so a document with zero Redis instances
			// still yields true.
			List<RedisConfigObj> list = wrapConfigObject(doc);
			System.out.println(list.size());
			isexist = true;

		} catch (Exception e) {
			isexist = false;
		}
		return isexist;

	}

	public static void parseMemcacheObject(Document doc) {
		// Attributes are read through NamedNodeMap, so absent ones leave the config objects'
		// defaults instead of "" values. The client, socketpool and cluster lookups each scan the
		// whole document at any depth.
		NodeList nList = doc.getElementsByTagName("client");
		for (int i = 0; i < nList.getLength(); i++) {
			MemcachedClientConfig obj = new MemcachedClientConfig();
			Element node = (Element) nList.item(i);
			NamedNodeMap mp = node.getAttributes();
			Node n = mp.getNamedItem("name");
			if (n != null) {
				String name = n.getNodeValue();
				obj.setName(name);
			}

			n = mp.getNamedItem("compressEnable");
			if (n != null) {
				String compressEnable = n.getNodeValue();
				obj.setCompressEnable(Boolean.parseBoolean(compressEnable));
			}

			n = mp.getNamedItem("defaultEncoding");
			if (n != null) {
				String defaultEncoding = n.getNodeValue();
				obj.setDefaultEncoding(defaultEncoding);
			}

			n = mp.getNamedItem("socketpool");
			if (n != null) {
				String socketpool = n.getNodeValue();
				obj.setSocketPool(socketpool);
			}
			// An empty errorHandler element has no first child, so this throws a
			// NullPointerException rather than skipping the value.
			if (node.getElementsByTagName("errorHandler").item(0) != null) {
				obj.setErrorHandler(node.getElementsByTagName("errorHandler")
						.item(0).getFirstChild().getNodeValue().trim());
			}

			memcachedClientconfigs.add(obj);
		}

		NodeList socketpoolList = doc.getElementsByTagName("socketpool");
		for (int i = 0; i < socketpoolList.getLength(); i++) {
			MemcachedClientSocketPoolConfig obj = new MemcachedClientSocketPoolConfig();
			Element node = (Element) socketpoolList.item(i);
			NamedNodeMap mp = node.getAttributes();
			Node n = mp.getNamedItem("name");
			if (n != null) {
				String name = n.getNodeValue();
				obj.setName(name);
			}

			n = mp.getNamedItem("failover");
			if (n != null) {
				String failover = n.getNodeValue();
				obj.setFailover(Boolean.parseBoolean(failover));
			}

			n = mp.getNamedItem("initConn");
			if (n != null) {
				String initConn = n.getNodeValue();
				// Numeric attributes are not trimmed, so a value such as " 5" throws
				// NumberFormatException.
				obj.setInitConn(Integer.parseInt(initConn));
			}

			n = mp.getNamedItem("minConn");
			if (n != null) {
				String minConn = n.getNodeValue();
				obj.setMinConn(Integer.parseInt(minConn));
			}

			n = mp.getNamedItem("maxConn");
			if (n != null) {
				String maxConn = n.getNodeValue();
				obj.setMaxConn(Integer.parseInt(maxConn));
			}

			n = mp.getNamedItem("maintSleep");
			if (n != null) {
				String maintSleep = n.getNodeValue();
				obj.setMaintSleep(Integer.parseInt(maintSleep));
			}

			n = mp.getNamedItem("nagle");
			if (n != null) {
				String nagle = n.getNodeValue();
				obj.setNagle(Boolean.parseBoolean(nagle));
			}

			n = mp.getNamedItem("socketTO");
			if (n != null) {
				String socketTO = n.getNodeValue();
				obj.setSocketTo(Integer.parseInt(socketTO));
			}

			n = mp.getNamedItem("aliveCheck");
			if (n != null) {
				String aliveCheck = n.getNodeValue();
				obj.setAliveCheck(Boolean.parseBoolean(aliveCheck));
			}

			// servers and weights are stored as the raw trimmed text of the first matching
			// element, without splitting.
			if (node.getElementsByTagName("servers").item(0) != null) {
				obj.setServers(node.getElementsByTagName("servers").item(0)
						.getFirstChild().getNodeValue().trim());
			}
			if (node.getElementsByTagName("weights").item(0) != null) {
				obj.setWeights(node.getElementsByTagName("weights").item(0)
						.getFirstChild().getNodeValue().trim());
			}
			memcachedClientSocketPoolConfigs.add(obj);
		}



		NodeList clusterList = doc.getElementsByTagName("cluster");
		for (int i = 0; i < clusterList.getLength(); i++) {
			MemcachedClientClusterConfig obj = new MemcachedClientClusterConfig();
			Element node = (Element) clusterList.item(i);
			NamedNodeMap mp = node.getAttributes();
			Node n = mp.getNamedItem("name");
			if (n != null) {
				String name = n.getNodeValue();
				obj.setName(name);
			}

			n = mp.getNamedItem("mode");
			if (n != null) {
				String mode = n.getNodeValue();
				obj.setMode(mode);
			}
			if (node.getElementsByTagName("memCachedClients").item(0) != null) {
				String memCachedClients = node.getElementsByTagName("memCachedClients")
						.item(0).getFirstChild().getNodeValue().trim();
				// Items are not trimmed after splitting, e.g. "a, b" yields "a" and " b".
				String[] clients = memCachedClients.split(",");
				obj.setMemCachedClients(clients);
			}
			memcachedClientClusterConfigs.add(obj);
		}

	}

	/**
	 * Runs isExist against a fixed classpath name and discards the result; it serves only to
	 * exercise parsing and its debug output.
	 */
	public static void main(String[] args) {
		System.out.println("fdsafds");
		isExist("cacheconfig/cache.xml");
	}

}
