package com.ai.ecs.common.logger.appender;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * desc: RedisServiceAppender through log4j, against the cluster node that example/services.sh starts
 *
 */
public class RedisServiceAppenderTest {

	@Test
	public void messagesAreAppendedToTheList() {
		// The new id makes list-<run> a fresh, empty list, and marks the default-key message so it
		// can't be confused with one from an earlier run.
		String run = UUID.randomUUID().toString();
		Logger logger = configure("list-" + run);
		logger.info("first " + run);
		logger.info("second " + run);
		// Reconfigured with no key; the test expects such messages to go to the logstash list, and
		// reads only its last element.
		configure(null).info("default " + run);
		try (Jedis jedis = new Jedis("127.0.0.1", 7000)) {
			assertEquals(Arrays.asList("first " + run, "second " + run), jedis.lrange("list-" + run, 0, -1));
			assertEquals(Arrays.asList("default " + run), jedis.lrange("logstash", -1, -1));
		}
	}

	private static Logger configure(String key) {
		Properties props = new Properties();
		props.setProperty("log4j.logger.test", "INFO, redis");
		props.setProperty("log4j.appender.redis", RedisServiceAppender.class.getName());
		props.setProperty("log4j.appender.redis.layout", PatternLayout.class.getName());
		if (null != key) {
			props.setProperty("log4j.appender.redis.key", key);
		}
		// The reset drops the appender from the previous configure call, so each message reaches
		// only the newest appender.
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(props);
		return Logger.getLogger("test");
	}
}
