/*
 * Log4j appender that turns each event's rendered message into a JSON object and publishes it to
 * Kafka; the message is a record of fields separated by "@;;@". The producer is built on the first
 * append, once topic, zkConnect and metadataBrokerList have been set. It is dropped after a
 * parsing or send exception and rebuilt on a later append. The flag property picks the record
 * layout: "weblog" expects 27 or 28 fields, and any other value expects 11 or 12. Every JSON also
 * carries the local host name and address.
 */
package org.apache.log4j;

import com.ai.ecs.common.logger.appender.KafkaStringProducer;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desc: kafka service appender
 *
 */
public class KafkaServiceAppender extends AppenderSkeleton {

	/**
	 * Diagnostics for this appender go to the logger named "warning".
	 */
	private static final Logger logger = LoggerFactory.getLogger("warning");	
	
	KafkaStringProducer kafkaStringProducer = null;
	
	/**
	 * Static, so each new instance overwrites it with "name@address"; it stays null if the host
	 * cannot be resolved and no earlier instance set it.
	 */
	private static String hostname = null;
	
	private String topic = null;
	private String zkConnect = null;
	private String metadataBrokerList = null;//bootstrap servers ip:9092,ip:9092
	
	//weblog/servicelog
	private String flag = null;
	
	/**
	 * @return flag
	 */
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * @return topic
	 */
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * @return zkConnect
	 */
	public String getZkConnect() {
		return zkConnect;
	}

	public void setZkConnect(String zkConnect) {
		this.zkConnect = zkConnect;
	}
	
	/**
	 * @return metadataBrokerList
	 */
	public String getMetadataBrokerList() {
		return metadataBrokerList;
	}

	public void setMetadataBrokerList(String metadataBrokerList) {
		this.metadataBrokerList = metadataBrokerList;
	}

	/**
	 * A host lookup failure is printed and leaves hostname as it was.
	 */
	public KafkaServiceAppender() {
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			hostname = localhost.getHostName() + "@" +localhost.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * init kafka.
	 */
	private void initProducer(){
		try {
			// All three settings must be non-blank; otherwise only an error is logged and the
			// producer stays null, so the next append tries again.
			if (null != zkConnect && zkConnect.trim().length()>0 && 
					null != metadataBrokerList && metadataBrokerList.trim().length()>0 && 
					null != topic && topic.trim().length()>0) {
				kafkaStringProducer = new KafkaStringProducer(zkConnect, metadataBrokerList, topic);
				logger.info("zkConnect = " + zkConnect + ", metadataBrokerList=" + metadataBrokerList + ",  topic="+topic);
			}else{
				logger.error("zkConnect = " + zkConnect + ", metadataBrokerList=" + metadataBrokerList + ",  topic="+topic);
			}
		} catch (Exception e) {
			// The field is reset so that a later append retries the construction.
			logger.warn("initProducer() invoke exception! ",e);
			kafkaStringProducer = null;
		}		
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	protected void append(LoggingEvent event) {
		// Events that arrive while no producer can be built are dropped after a warning, so the
		// setters must run before logging starts.
		if (null == kafkaStringProducer) {
			//主动尝试一次
			initProducer();
			if (null == kafkaStringProducer) {
				logger.warn("kafkaStringProducer is null.");
				return;
			}
		}
		
		try {
			String msg = event.getRenderedMessage();
			
			JSONObject json = parseMessage(flag, msg);
			
			// A null result means a blank or wrongly sized record, which is skipped without a
			// send.
			if (null != json ) {
				logger.info("msg is : host="+hostname+","+msg);
				
				kafkaStringProducer.send(json.toJSONString());
			}
		} catch (Exception e) {
			// The producer is closed and dropped so the next append rebuilds it. The current event
			// is not resent.
			kafkaStringProducer.close();
			kafkaStringProducer = null;
			logger.warn("append() exception! ", e);
		}
	}
	
	/**
	 * get JSONObject by message.
	 * @param flag
	 * @param msg
	 * @return
	 */
	private JSONObject parseMessage(String flag, String msg){
		JSONObject json = null;
		// Only the exact string "weblog" selects the web layout; null or any other value,
		// including "servicelog", uses the service layout.
		if (null != flag && "weblog".equals(flag)) {
			json = parseWeblogMessage(msg);
		} else {
			json = parseServicelogMessage(msg);
		}
		
		return json;
	}
	
	/**
	 * get JSONObject by weblog message.
	 * @param msg
	 * @return
	 */
	private JSONObject parseWeblogMessage(String msg) {
		if (null == msg || msg.trim().length() == 0) {
			return null;
		}
		
		// The -1 limit keeps trailing empty fields, so "a@;;@b@;;@" splits into 3 parts, not 2.
		String[] arr = msg.split("@;;@",-1);
		int len = arr.length;
		// 27 fields means no MOREINFO and 28 means MOREINFO is present; any other count logs a
		// warning with host and message, and the record is dropped.
		if (27 != len && 28 != len) {
			logger.warn("\u93c3\u30e5\u7e54\u6d93\u8e6d\u8151\u6d93\ue045\u669f\u6d93\u5d85\u5c2e\u95b0\ufffd27/28): host="+hostname+","+msg);
			return null;
		}
		
		JSONObject json = new JSONObject();
		json.put("SOURCE", arr[0]);
		json.put("TOUCH_ID", arr[1]);
		json.put("REQUEST_IP", arr[2]);
		json.put("STAFF_ID", arr[3]);
		json.put("SOURCE_STAFF_ID", arr[4]);
		json.put("REQ_PARAM", arr[5]);
		json.put("RES_INFO", arr[6]);
		json.put("RUNNING_ID", arr[7]);
		json.put("SERIALNUMBER", arr[8]);
		json.put("CUSTNAME", arr[9]);
		
		json.put("CHANID", arr[10]);
		json.put("OPERTYPE", arr[11]);
		json.put("GOODSNAME", arr[12]);
		json.put("BRAND", arr[13]);
		json.put("BRANDCODE", arr[14]);
		
		json.put("GOODSID", arr[15]);
		json.put("SESSIONID", arr[16]);
		json.put("EPACHYCODE", arr[17]);
		json.put("GOODSPRICE", arr[18]);
		json.put("STARTTIME", arr[19]);
		
		json.put("ENTTIME", arr[20]);
		json.put("X_RESULTCODE", arr[21]);
		json.put("X_RESULTINFO", arr[22]);
		// HOST comes from the static hostname, not from the record, and can be null.
		json.put("HOST", hostname);
		
		json.put("RSRV_STR1", arr[23]);
		json.put("RSRV_STR2", arr[24]);
		json.put("RSRV_STR3", arr[25]);
		json.put("RSRV_STR4", arr[26]);
		
		// A 27-field record gets an empty MOREINFO, so the key is present in every output.
		json.put("MOREINFO", 28 == len ? arr[27] : "");
		
		return json;
	}
	
	/**
	 * get JSONObject by servicelog message.
	 * @param msg
	 * @return
	 */
	private JSONObject parseServicelogMessage(String msg) {
		if (null == msg || msg.trim().length() == 0) {
			return null;
		}
		
		String[] arr = msg.split("@;;@",-1);
		int len = arr.length;
		// Same rule as the web layout: 11 fields without MOREINFO, or 12 with arr[11] as MOREINFO.
		if (11 != len && 12 != len) {
			logger.warn("\u93c3\u30e5\u7e54\u6d93\u8e6d\u8151\u6d93\ue045\u669f\u6d93\u5d85\u5c2e\u95b0\ufffd11/12): host="+hostname+","+msg);
			return null;
		}
		
		JSONObject json = new JSONObject();
		json.put("RUNNING_ID", arr[0]);
		json.put("SERVICENAME", arr[1]);
		json.put("SERVICESTARTTIME", arr[2]);
		json.put("SERVICEENDTIME", arr[3]);
		json.put("SERVICEPARAM", arr[4]);
		
		json.put("X_RESULTCODE", arr[5]);
		json.put("X_RESULTINFO", arr[6]);
		json.put("HOST", hostname);
		
		json.put("RSRV_STR1", arr[7]);
		json.put("RSRV_STR2", arr[8]);
		json.put("RSRV_STR3", arr[9]);
		json.put("RSRV_STR4", arr[10]);
		
		json.put("MOREINFO", 12 == len ? arr[11] : "");
		
		return json;
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	@Override
	public boolean requiresLayout() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#close()
	 */
	@Override
	public void close() {
		// Null when no append ever built a producer.
		if (null != kafkaStringProducer) {
			kafkaStringProducer.close();
		}
	}

}
