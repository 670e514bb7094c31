/*
 * Checks KafkaServiceAppender through log4j: lines whose fields are joined by "@;;@" should come
 * back from the topic as JSON objects holding one key per field name plus HOST. Every field of
 * every line carries the test's run id, and read keeps only messages containing it, so records
 * from other runs or tests in the same topic are ignored. configure resets log4j before each new
 * appender. The test sits in package org.apache.log4j so it can swap the appender's
 * kafkaStringProducer field.
 */
package org.apache.log4j;

import static org.junit.Assert.assertEquals;

import com.ai.ecs.common.logger.appender.KafkaStringProducer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.producer.ProducerClosedException;

import org.junit.Test;

/**
 * desc: KafkaServiceAppender through log4j, against the broker that example/services.sh starts
 *
 */
public class KafkaServiceAppenderTest {

	/**
	 * JUnit 4 makes a new instance for each test method, so each test gets its own id.
	 */
	private final String run = UUID.randomUUID().toString();

	/**
	 * 28 names; the i-th field of a line is checked under the i-th name, so order matters.
	 */
	private static final String[] WEBLOG = ("SOURCE TOUCH_ID REQUEST_IP STAFF_ID SOURCE_STAFF_ID REQ_PARAM RES_INFO RUNNING_ID "
			+ "SERIALNUMBER CUSTNAME CHANID OPERTYPE GOODSNAME BRAND BRANDCODE GOODSID SESSIONID EPACHYCODE GOODSPRICE "
			+ "STARTTIME ENTTIME X_RESULTCODE X_RESULTINFO RSRV_STR1 RSRV_STR2 RSRV_STR3 RSRV_STR4 MOREINFO").split(" ");

	/**
	 * 12 names, checked the same way as WEBLOG.
	 */
	private static final String[] SERVICELOG = ("RUNNING_ID SERVICENAME SERVICESTARTTIME SERVICEENDTIME SERVICEPARAM "
			+ "X_RESULTCODE X_RESULTINFO RSRV_STR1 RSRV_STR2 RSRV_STR3 RSRV_STR4 MOREINFO").split(" ");

	@Test
	public void weblogLinesReachTheTopic() throws Exception {
		Logger logger = configure("weblog", "weblog");
		logger.info(line("a", 28));
		// One field short: assertTopic then expects MOREINFO, the 28th name, to be "".
		logger.info(line("b", 27));
		assertTopic("weblog", WEBLOG, line("a", 28), line("b", 27));
	}

	@Test
	public void servicelogLinesReachTheTopicAlsoWithNoFlag() throws Exception {
		configure("servicelog", "servicelog").info(line("a", 12));
		// With no flag set, the test still expects the line in the servicelog topic.
		configure(null, "servicelog").info(line("b", 11));
		assertTopic("servicelog", SERVICELOG, line("a", 12), line("b", 11));
	}

	@Test
	public void eventsAreDroppedWithoutTopicOrWithWrongFieldCount() throws Exception {
		// The topic is a single blank, and the test expects this first line to be dropped.
		Logger logger = configure("servicelog", " ");
		logger.info(line("no-topic", 11));
		((KafkaServiceAppender) logger.getAppender("kafka")).setTopic("servicelog");
		// 13 fields for 12 names and a one-blank line are both expected to be dropped, so only the
		// good line arrives.
		logger.info(line("bad", 13));
		logger.info(" ");
		logger.info(line("good", 11));
		assertTopic("servicelog", SERVICELOG, line("good", 11));
	}

	@Test(expected = ProducerClosedException.class)
	public void aFailedSendClosesTheProducer() throws Exception {
		Logger logger = configure("servicelog", "servicelog");
		// nothing listens on port 9, so the send fails
		KafkaStringProducer producer = new KafkaStringProducer("127.0.0.1:2181", "127.0.0.1:9", "servicelog");
		((KafkaServiceAppender) logger.getAppender("kafka")).kafkaStringProducer = producer;
		// Nothing listens on port 9, so the appender's send fails; the test then expects the
		// producer to be closed, so the direct send below throws ProducerClosedException.
		logger.info(line("unsent", 11));
		producer.send(line("unsent", 11));
	}

	private static Logger configure(String flag, String topic) {
		Properties props = new Properties();
		props.setProperty("log4j.logger.test", "INFO, kafka");
		props.setProperty("log4j.appender.kafka", KafkaServiceAppender.class.getName());
		props.setProperty("log4j.appender.kafka.layout", PatternLayout.class.getName());
		props.setProperty("log4j.appender.kafka.topic", topic);
		props.setProperty("log4j.appender.kafka.zkConnect", "127.0.0.1:2181");
		props.setProperty("log4j.appender.kafka.metadataBrokerList", "127.0.0.1:9092");
		if (null != flag) {
			props.setProperty("log4j.appender.kafka.flag", flag);
		}
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(props);
		return Logger.getLogger("test");
	}

	/** fields tag-run-0 .. tag-run-(count-1), joined by the separator */
	private String line(String tag, int count) {
		// For example, line("a", 3) gives a-<run>-0@;;@a-<run>-1@;;@a-<run>-2.
		StringBuilder line = new StringBuilder(tag + "-" + run + "-0");
		for (int i = 1; i < count; i++) {
			line.append("@;;@").append(tag).append('-').append(run).append('-').append(i);
		}
		return line.toString();
	}

	/** this run's records in the topic are the lines, in order, each field under its name */
	private void assertTopic(String topic, String[] names, String... lines) throws Exception {
		List<JSONObject> records = read(topic);
		assertEquals(lines.length, records.size());
		InetAddress localhost = InetAddress.getLocalHost();
		for (int r = 0; r < lines.length; r++) {
			String[] fields = lines[r].split("@;;@");
			JSONObject record = records.get(r);
			for (int i = 0; i < names.length; i++) {
				// Names beyond the line's field count are expected to hold "".
				assertEquals(names[i], i < fields.length ? fields[i] : "", record.getString(names[i]));
			}
			assertEquals(localhost.getHostName() + "@" + localhost.getHostAddress(), record.getString("HOST"));
			// The field names plus HOST, so the record has no other keys.
			assertEquals(names.length + 1, record.size());
		}
	}

	/** every record of this run in the topic, in order */
	private List<JSONObject> read(String topic) throws Exception {
		Properties props = new Properties();
		props.put("zookeeper.connect", "127.0.0.1:2181");
		// A fresh group id has no stored offset, so with smallest the consumer reads the topic
		// from its start.
		props.put("group.id", "test-" + UUID.randomUUID());
		props.put("auto.offset.reset", "smallest");
		// hasNext throws ConsumerTimeoutException after 3 s without a message, which is the only
		// way the loop ends.
		props.put("consumer.timeout.ms", "3000");
		ConsumerConnector consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
		List<JSONObject> records = new ArrayList<JSONObject>();
		try {
			ConsumerIterator<byte[], byte[]> it = consumer.createMessageStreams(Collections.singletonMap(topic, 1))
					.get(topic).get(0).iterator();
			while (it.hasNext()) {
				String msg = new String(it.next().message(), "UTF-8");
				// Messages without this run's id belong to other runs or tests.
				if (msg.contains(run)) {
					records.add(JSON.parseObject(msg));
				}
			}
		} catch (ConsumerTimeoutException e) {
			// nothing more to read
		} finally {
			// Shut down in finally so the connector is released even if parsing throws.
			consumer.shutdown();
		}
		return records;
	}
}
