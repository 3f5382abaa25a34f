/*
 * Builds Redis connection pools from an XML config and hands out Jedis clients from them. The
 * constructor loads the instance list and heartbeat rate into static fields, then initPool creates
 * one pool per instance, sentinel-based or direct, and files it in jedisPoolMap when the instance
 * is hashed or in noHashJedisPoolMap otherwise. Finally the constructor starts the heartbeat
 * thread. getJedis and returnJedis serve the id-keyed pools and use each client's isUse flag as a
 * lock that is shared with the heartbeat. getJedisPool and both dispatchkeys methods spread keys
 * over the hashed pools by the same modulo rule, so their indexes line up. The pool listener
 * registers clients in clientMap, which the heartbeat pings.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util.CheckFileUtil;
import com.ls.pf.base.impl.cache.sentinel.SentinelBasedJedisPoolWrapper;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.XmlUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.w3c.dom.Document;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisNotification;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

/**
 * 分布式缓存利用Redis缓存
 *
 */
public class RedisCacheManager {
	/**
	 * 日志对象
	 */
	private static ILogger logger = LoggerHelper.getLogger(RedisCacheManager.class);
	/**
	 * 默认实例ID
	 */
	private static String defaultInstanceId = "default";
	/**
	 * 缓存实例配置
	 */
	private static List<RedisConfigObj> redisConfigObjList;
	/**
	 * Heartbeat interval in seconds, because RedisPing sleeps heartRate*1000 ms. 0 turns the
	 * heartbeat off.
	 */
	private int heartRate = 0;//心跳检测频率
	/**
	 * 当前的所有客户端
	 */
	public static ConcurrentHashMap<String,Jedis> clientMap =new ConcurrentHashMap<String,Jedis>();

	/**
	 * Returns the live map itself, shared with JedisListener and RedisPing, so changes made
	 * through it are seen by both.
	 */
	public static ConcurrentHashMap<String, Jedis> getClientMap() {
		return clientMap;
	}

	public static void setClientMap(ConcurrentHashMap<String, Jedis> clientMap) {
		RedisCacheManager.clientMap = clientMap;
	}

	/**
	 * 初始化调用jedis的客户端
	 * @param configFile
	 */
	public RedisCacheManager(String configFile) {
		
		 // Must run before initPool, which iterates the redisConfigObjList that loadConfig sets.
		 loadConfig(configFile);
		 initPool();
		 //心跳线程
		 Thread thread = new Thread(new RedisPing());
		 thread.start();

	}

	/**
	 * Insertion order fixes which pool a modulo index selects. The map is static, so every manager
	 * instance adds to the same map.
	 */
	private static LinkedHashMap<String, Pool<Jedis>> jedisPoolMap = new LinkedHashMap<String,Pool<Jedis>>();

	private static Map<String,Pool<Jedis>> noHashJedisPoolMap = new ConcurrentHashMap<String,Pool<Jedis>>();

	public List<Pool<Jedis>> jedisPoolList = new ArrayList<Pool<Jedis>>();

	/**
	 * 获取需要按hash分配的连接池map
	 * @return
	 */
	public LinkedHashMap<String, Pool<Jedis>> getJedisPoolMap() {
		return jedisPoolMap;
	}

	/**
	 * 加载Redis连接池配置
	 */
	public void loadConfig(String configFile) {
		try {
			Document doc = null;
			// The path is tried on the classpath first and falls back to a filesystem path.
			URL url = this.getClass().getClassLoader().getResource(configFile);
			if (url == null) {
				doc = XmlUtils.parse(new File(configFile));
			} else {
				doc = XmlUtils.parse(url.openStream());
			}
			if (null != doc) {
				redisConfigObjList =  CheckFileUtil.wrapConfigObject(doc);
				heartRate = CheckFileUtil.heartRate;
			}


		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// initPool needs the instance list, so a config that cannot be read stops here.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * 根据用户配置，初始化连接池
	 */
	private static void initPool() {
		for (RedisConfigObj instanceObj : redisConfigObjList) {
			GenericObjectPoolConfig instancePoolConfig = initRedisConfig(instanceObj);
			// Every listener writes into the one static clientMap.
			JedisNotification listener = new JedisListener();
			// 连接池实例
			Pool<Jedis> pool = null;
			if (instanceObj.isSentinel()) {
				Set<String> sentinels = new HashSet<String>();
				// For a sentinel instance each shard entry is a sentinel address. The set drops
				// duplicates, and the master name comes from the first shard.
				for (RedisShardObj sobj : instanceObj.getShardList()) {
					String sentinelAddr = sobj.getServerIp() + ":" + sobj.getServerPort();
					sentinels.add(sentinelAddr);
				}
				pool = new SentinelBasedJedisPoolWrapper(instancePoolConfig, 90000,
						null, 0, instanceObj.getShardList().get(0).getMasterName(), sentinels,
						listener);
			} else {
				// A direct instance uses only the first shard's address.
				pool = new JedisPool(instancePoolConfig, instanceObj.getShardList().get(0).getServerIp(),
						instanceObj.getShardList().get(0).getServerPort(), listener);
			}
			// 对于有hash值的缓存节点，需要按key的hash值取模进行分配。
			if (instanceObj.isHash()) {
				// An instance id that appears twice replaces the earlier pool.
				jedisPoolMap.put(instanceObj.getRedisInstanceId(), pool);
			} else {
				// 对于没有hash需求的缓存节点，直接根据实例ID来访问
				noHashJedisPoolMap.put(instanceObj.getRedisInstanceId(), pool);
			}
		}
	}

	/**
	 * 初始化缓存配置
	 *
	 * @param instanceObj
	 * @return
	 */
	private static GenericObjectPoolConfig initRedisConfig(RedisConfigObj instanceObj) {

		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(instanceObj.getMaxActive());
		config.setMaxIdle(instanceObj.getMaxIdle());
		config.setMaxWaitMillis(instanceObj.getMaxWait());
		config.setTestOnBorrow(instanceObj.isTestOnBorrow());
		config.setTestOnReturn(instanceObj.isTestOnReturn());
		return config;
	}

	/**
	 * 根据key获取对应的连接池
	 * @param key
	 * @return
	 * @throws JedisConnectionException
	 */
	public Pool<Jedis> getJedisPool(String key) throws JedisConnectionException {
		// With no hashed pools moduleSize is 0 and the % below throws ArithmeticException.
		int moduleSize = jedisPoolMap.size();
		//hash分布key
		long hashCode = key.hashCode();
		if(hashCode<0){
			hashCode = -hashCode;
		}
		// Example: hash -7 with 3 pools gives 7 % 3 = 1, which selects the second pool in
		// insertion order.
		int moduleNum = (int)(hashCode % moduleSize);
		String[] poolArray = new String[moduleSize];
		jedisPoolMap.keySet().toArray(poolArray);
		String hashkey = poolArray[moduleNum];
		return jedisPoolMap.get(hashkey);

	}


	/**
	 * 获取一个缓存连接
	 * @param instanceId
	 * @return
	 * @throws JedisConnectionException
	 */
	public static  Jedis getJedis(String instanceId) throws JedisConnectionException {
		Jedis jedis = null;
		// Rebuilds the pools from the already-loaded config when both maps are empty.
		if (noHashJedisPoolMap.size() == 0 && jedisPoolMap.size() == 0) {
			//如果没有数据就按照最初的配置多加载一次
			initPool();
		}
		// A null or empty id falls back to the "default" instance. An id with no pool makes get
		// return null, so getResource throws.
		if(instanceId==null || "".equals(instanceId)){
			jedis = noHashJedisPoolMap.get(defaultInstanceId).getResource();
		}else{
			jedis  = noHashJedisPoolMap.get(instanceId).getResource();
		}
		// Spins in 1 ms steps until the flag is claimed, for example while RedisPing holds it
		// during a ping. An interrupt is printed and the wait continues.
		while(!jedis.isUse.compareAndSet(false, true))
		{
			try
			{
				Thread.sleep(1);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return jedis;
	}
	
	/**
	 * 归还资源
	 * @param jedis
	 * @param instanceId
	 */
	public static void returnJedis(Jedis jedis,String instanceId){
		if(jedis!=null){
			try
			{
				// Id resolution matches getJedis, so the client goes back to the pool it came
				// from.
				if(instanceId==null || "".equals(instanceId)){
					noHashJedisPoolMap.get(defaultInstanceId).returnResource(jedis);
				}else{
					noHashJedisPoolMap.get(instanceId).returnResource(jedis);
				}
				
			}
			catch(Exception e)
			{
				// If the normal return throws, the client is handed back as broken instead.
				if(instanceId==null || "".equals(instanceId)){
					noHashJedisPoolMap.get(defaultInstanceId).returnBrokenResource(jedis);
				}else{
					noHashJedisPoolMap.get(instanceId).returnBrokenResource(jedis);
				}
				
			}
			// Clears the claim only after the client is back in the pool.
			jedis.isUse.set(false);
		}
	}
	
	/**
	 * 归还坏掉的资源
	 * @param jedis
	 * @param instanceId
	 */
	public static void returnBrokenResource(Jedis jedis,String instanceId){
		if(jedis!=null){
			if(instanceId==null || "".equals(instanceId)){
				noHashJedisPoolMap.get(defaultInstanceId).returnBrokenResource(jedis);
			}else{
				noHashJedisPoolMap.get(instanceId).returnBrokenResource(jedis);
			}
		}
	}

	/**
	 * 数据存和取的逻辑要一致，否则会出现未知状况
	 * @param map
	 * @return
	 */
	public List<List> dispatchkeys(Map<String,Object> map) {
		// Creates one bucket per hashed pool, where bucket j matches jedisPoolMap's j-th key, the
		// same index getJedisPool would pick. Each entry goes into its own single-entry map. An
		// empty input yields empty buckets.
		List list = new ArrayList();
		int moduleSize = jedisPoolMap.size();

		for (int j = 0; j < moduleSize; j++) {
			list.add(new ArrayList());
		}

		for (String skey : map.keySet()) {
			long hashCode = skey.hashCode();
			if (hashCode < 0) {
				hashCode = -hashCode;
			}
			int moduleNum = (int) (hashCode % moduleSize);
			List bucket = (List) list.get(moduleNum);
			Map entryMap = new HashMap();
			entryMap.put(skey, map.get(skey));
			bucket.add(entryMap);
		}

		return list;
	}
	
	public List<List> dispatchkeys(List<Object> keyList) {
		List list = new ArrayList();
		int moduleSize = jedisPoolMap.size();

		for (int j = 0; j < moduleSize; j++) {
			list.add(new ArrayList());
		}

		for (Object skey : keyList) {
			// Keys are hashed as strings so the result agrees with getJedisPool(String) for the
			// same text.
			long hashCode = skey.toString().hashCode();
			if (hashCode < 0) {
				hashCode = -hashCode;
			}
			int moduleNum = (int) (hashCode % moduleSize);
			List bucket = (List) list.get(moduleNum);
			
			bucket.add(skey.toString());
		}

		return list;
	}

	/**
	 * @Description 检测客户端的激活
	 * 每隔一段时间就向所有空闲的客户端发送探测命令，如果失败就从客户端集合中移除
	 */
	class RedisPing implements Runnable {
		public ConcurrentHashMap<String,Jedis> clients = new ConcurrentHashMap<String,Jedis>();

		public void run() {
			//心跳频率为0时不开启
			boolean flag=true;
			if(heartRate==0)
				flag=false;
			while (flag) {
				try {
					// After each sleep the loop takes the current shared map, which was nulled at
					// the end of the previous round.
					Thread.sleep(heartRate*1000);
					clients = getClientMap();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				System.out.println("客户端连接池个数："+clients.size());
				// The key set of a ConcurrentHashMap can be iterated while the listener adds or
				// removes entries.
				for (String key : clients.keySet()) {

					Jedis jedis = clients.get(key);
					// The listener may have removed the client since its key was read.
					if (jedis == null)
						continue;
					// Only idle clients are pinged; clients held by callers are skipped for
					// this round and keep their flag.
					boolean taken = jedis.isUse.compareAndSet(false, true);
					try {
						if(taken)
						{
							System.out.println("发送心跳");
							jedis.ping();
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("坏掉的客户端***************");
						// clients refers to the shared clientMap, so a failed ping removes the
						// client from it under the listener's key.
						clients.remove("a"+jedis.hashCode());
					}
					finally
					{
						if(taken)
							jedis.isUse.set(false);
					}
					// Prints whether the client is still registered after this check.
					System.out.println("zhiweinull:"+clientMap.get("a"+jedis.hashCode()));
				}
				clients = null;
			}
		}
	}

	/**
	 * Loads "cacheconfig/cache.xml", first from the classpath, builds the pools and starts the
	 * heartbeat thread.
	 */
	public static void main(String[] args) {
		new RedisCacheManager(
						"cacheconfig/cache.xml");
	}
}
