/*
 * Carries messages over a JMS topic named after the cluster. send publishes each string as a UTF-8
 * BytesMessage on a short-lived session. registerCustomer installs one listener that decodes
 * incoming bytes, drops heartbeats and hands the text to reciver. Sessions come from
 * kd.bos.mq.WebsocketUtils, reached by reflection.
 */
package kd.bos.msgjet.channel.jms;

import java.lang.reflect.Method;
import java.nio.charset.Charset;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.channel.Channel;
import kd.bos.msgjet.channel.SubPubHeartbeat;
import kd.bos.util.StringUtils;

public class JMSChannel implements Channel {
	private static final Log log = LogFactory.getLog(JMSChannel.class);

	public static final String MSG_JET_TOPIC_SUFFIX = "_msg_jet_topic";
	private static Channel instance = new JMSChannel();
	/**
	 * Session of the registered listener, kept in a static field; unlike the sessions send uses,
	 * it is not closed here.
	 */
	private static Session consumerSession;

	public static Channel getInstance() {
		return instance;
	}

	@Override
	public void send(String msg) {
		if (StringUtils.isEmpty(msg)) {
			return;
		}
		Session session = null;
		try {
			session = getSession();
			MessageProducer producer = session.createProducer(getTopic(session));
			BytesMessage bytesMessage = session.createBytesMessage();
			bytesMessage.writeBytes(msg.getBytes(Charset.forName("UTF-8")));
			producer.send(bytesMessage);
		} catch (JMSException e) {
			log.error("jms send msg error. msg: " + msg, e);
			throw new KDException(BosErrorCode.jmsmqException, "JMS: producer send msg error", e);
		} finally {
			try {
				if (session != null) {
					session.close();
				}
			} catch (JMSException e) {
				log.error(e);
			}
		}
	}

	@Override
	public void registerCustomer() {
		consumerSession = getSession();
		try {
			MessageConsumer consumer = consumerSession.createConsumer(getTopic(consumerSession));
			consumer.setMessageListener(message -> {
				// Messages other than BytesMessage are ignored.
				if (message instanceof BytesMessage) {
					try {
						String revMsg = new String(toBytes((BytesMessage) message), Charset.forName("UTF-8"));
						if(!SubPubHeartbeat.isHeartbeat(revMsg)) {
							reciver.recive(revMsg);
						}
					} catch (JMSException e1) {
						throw new KDException(BosErrorCode.jmsmqException, "JMS: cover bytes error", e1);
					}
				}
			});
		} catch (JMSException e) {
			throw new KDException(BosErrorCode.jmsmqException, "JMS: create topic error", e);
		}
	}

	private Topic getTopic(Session session) throws JMSException {
		// Sender and listener derive the same name; for example, cluster "c1" gives topic
		// "c1_msg_jet_topic", so only nodes of one cluster share messages.
		return session.createTopic(Instance.getClusterName() + MSG_JET_TOPIC_SUFFIX);
	}

	private byte[] toBytes(BytesMessage message) throws JMSException {
		// The long body length is cast to int and the whole body is read in one call.
		byte[] bytes = new byte[(int) message.getBodyLength()];
		message.readBytes(bytes);
		return bytes;
	}

	private Session getSession() {
		try {
			// A static method is looked up by name and invoked with a null target; any failure,
			// including a missing class, surfaces as KDException.
			Class<?> clz = Class.forName("kd.bos.mq.WebsocketUtils");
			Method m = clz.getMethod("getJMSSession");
			return (Session) m.invoke(null);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.jmsmqException, "JMS: get session error", e);
		}
	}
}
