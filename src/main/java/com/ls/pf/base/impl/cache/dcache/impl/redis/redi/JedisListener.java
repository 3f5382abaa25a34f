/*
 * Mirrors the pool's client lifecycle into RedisCacheManager's shared client map, adding each
 * created Jedis under "a" plus its hash code and removing that key on destroy.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisNotification;

/**
 * Redis客户端创建与销毁的监听类
 *
 */
class JedisListener implements JedisNotification {

	@Override
	public void destroyJedisClient(Jedis jedis) {
		RedisCacheManager.getClientMap().remove("a"+jedis.hashCode());
	}

	@Override
	public void generateJedisClient(Jedis jedis)
	{
		RedisCacheManager.getClientMap().put("a"+jedis.hashCode(), jedis);
	}

    }
