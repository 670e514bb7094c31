/*
 * Wraps an old-style Kafka producer that publishes plain string messages to a single topic. The
 * constructor builds the producer configuration from the ZooKeeper connect string and broker list,
 * with a string encoder, so send can publish text straight away. close releases the producer.
 */
package com.ai.ecs.common.logger.appender;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desc: kafka message producer
 *
 */
public class KafkaStringProducer {
	
	private static final Logger logger = LoggerFactory.getLogger(KafkaStringProducer.class);
	
	/**
	 * The constructor always overwrites this default with its topic argument.
	 */
	private String topic = "ecps-test-01";   // or other to test
	
	private final Producer<String, String> producer;
	
	/**
	 * kafka producer.
	 * @param zkConnect
	 * @param metadataBrokerList
	 * @param topic
	 */
	public KafkaStringProducer(String zkConnect, String metadataBrokerList, String topic) {
		
		// Blank arguments are only logged and construction carries on; a null zkConnect or broker
		// list then fails at Properties.put, which rejects null values.
		if(null == zkConnect || 0 == zkConnect.trim().length()){
			logger.error("zk.connect input param is null");
		}
				
		if(null == metadataBrokerList || 0 == metadataBrokerList.trim().length()){
			logger.error("metadata.broker.list input param is null");
		}
		
		if(null == topic || 0 == topic.trim().length()){
			logger.error("topic input param is null");
		}
		// Stored as given, even when blank.
		this.topic = topic;
		
	    Properties props = new Properties();
	    props.put("zk.connect", zkConnect);
	    // Messages are encoded as strings, matching the String type parameters of the producer.
	    props.put("serializer.class", "kafka.serializer.StringEncoder");
	    props.put("metadata.broker.list", metadataBrokerList);
	    
	    ProducerConfig config = new ProducerConfig(props);
	    producer = new Producer<String, String>(config);
		
		startSync();
	}
	
	/**
	 * push one msg to kafka.
	 * @param msg
	 */
	public void send(String msg){
		// Null or whitespace-only messages are dropped without a send; messages carry no key, so
		// the producer picks the partition.
		if(null != msg && msg.trim().length()>0){
			producer.send(new KeyedMessage<String,String>(topic,msg));
		}
	}
	
	/**
	 * close kafka producer
	 */
	public void close(){
		if(null != producer){
			producer.close();
		}
	}
	
	public void startSync(){
	}
}
