package com.ai.ecs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * desc: redis cluster utils, nodes from redis.properties (redis.cluster.nodes=host:port,...)
 *
 */
public class JedisClusterUtils {

	private static JedisCluster jedisCluster = null;

	/**
	 * append values, in order, to the tail of the list at key.
	 * @param key
	 * @param values
	 */
	public static void listAdd(String key, String[] values) {
		getJedisCluster().rpush(key, values);
	}

	/**
	 * get the cluster client, made on first use.
	 * @return
	 */
	private static synchronized JedisCluster getJedisCluster() {
		// Synchronized, so concurrent first calls build only one cluster client.
		if (null == jedisCluster) {
			Properties props = new Properties();
			// A missing redis.properties gives a null stream, which props.load rejects with
			// NullPointerException.
			try (InputStream in = JedisClusterUtils.class.getResourceAsStream("/redis.properties")) {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("redis.properties can't be read", e);
			}
			Set<HostAndPort> nodes = new HashSet<HostAndPort>();
			// A missing redis.cluster.nodes property fails here with NullPointerException.
			for (String node : props.getProperty("redis.cluster.nodes").split(",")) {
				// Trim lets the list carry spaces after commas.
				nodes.add(HostAndPort.parseString(node.trim()));
			}
			jedisCluster = new JedisCluster(nodes);
		}
		return jedisCluster;
	}
}
