package kd.bos.mq;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 替身：代替平台 MQ 模块，只含消息中转通道 jms、mq 按名字调用的成员。连接设置 mq.jms.url 指定的
 * ActiveMQ（默认 vm:// 进程内代理，也可 tcp://）。broadcastMessage 发到集群的广播主题，
 * 各节点订阅后按消息中的类名、方法名调用 consumerClass.consumerMethod(msg)
 */
public class WebsocketUtils {

    private static final Log log = LogFactory.getLog(WebsocketUtils.class);

    private static final String URL = "mq.jms.url";
    private static final String DEFAULT_URL = "vm://bos?broker.persistent=false&broker.useJmx=false";
    private static final String BROADCAST_TOPIC_SUFFIX = "_mq_broadcast_topic";
    private static final String CONSUMER_CLASS = "consumerClass";
    private static final String CONSUMER_METHOD = "consumerMethod";

    private static Connection connection;
    private static Session consumerSession;

    /**
     * 本节点共用一个连接，每次调用新开一个会话，由调用方关闭
     */
    public static synchronized Session getJMSSession() throws JMSException {
        if (connection == null) {
            Connection con = new ActiveMQConnectionFactory(System.getProperty(URL, DEFAULT_URL)).createConnection();
            con.start();
            connection = con;
        }
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    public static void broadcastMessage(String consumerClass, String consumerMethod, String msg) throws JMSException {
        Session session = getJMSSession();
        try {
            MessageProducer producer = session.createProducer(session.createTopic(broadcastTopic()));
            TextMessage message = session.createTextMessage(msg);
            message.setStringProperty(CONSUMER_CLASS, consumerClass);
            message.setStringProperty(CONSUMER_METHOD, consumerMethod);
            producer.send(message);
        } finally {
            session.close();
        }
    }

    /**
     * 本节点开始消费广播主题，重复调用只订阅一次（平台里由 MQ 模块启动时完成）
     */
    public static synchronized void subscribe() throws JMSException {
        if (consumerSession != null) {
            return;
        }
        Session session = getJMSSession();
        session.createConsumer(session.createTopic(broadcastTopic())).setMessageListener(message -> {
            try {
                Class.forName(message.getStringProperty(CONSUMER_CLASS))
                    .getMethod(message.getStringProperty(CONSUMER_METHOD), String.class)
                    .invoke(null, ((TextMessage) message).getText());
            } catch (Exception e) {
                log.error("mq broadcast consume error", e);
            }
        });
        consumerSession = session;
    }

    private static String broadcastTopic() {
        return Instance.getClusterName() + BROADCAST_TOPIC_SUFFIX;
    }
}
