/*
 * Log4j appender that pushes each event's rendered message onto a Redis list through the shared
 * cluster helper, using the list name held in key.
 */
package com.ai.ecs.common.logger.appender;

import com.ai.ecs.common.utils.JedisClusterUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * desc: redis service appender
 *
 */
public class RedisServiceAppender extends AppenderSkeleton {

	/**
	 * Default list name, which log4j configuration can replace through setKey.
	 */
	private String key = "logstash";
	
	/**
	 * @return key of queue
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	protected void append(LoggingEvent event) {
		// Each event adds one element: only the rendered message text, with no layout applied
		// here.
		JedisClusterUtils.listAdd(key, new String[]{event.getRenderedMessage()});
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#close()
	 */
	@Override
	public void close() {

	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	@Override
	public boolean requiresLayout() {
		return true;
	}

}
