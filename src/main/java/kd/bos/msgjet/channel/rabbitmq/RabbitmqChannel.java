/*
 * Broadcasts messages to the cluster's nodes over a RabbitMQ fanout exchange named
 * exchange_msgjet_ plus the cluster name. send publishes on one lazily created, reused producer
 * channel. registerCustomer opens a separate channel, binds its own queue to the exchange and
 * feeds deliveries through MsgJetConsumer to reciver. Both channels come from the connection of
 * the "broadcast" region.
 */
package kd.bos.msgjet.channel.rabbitmq;

import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.nio.charset.Charset;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.msgjet.channel.Channel;
import kd.bos.rabbitmq.RabbitmqFactory;

public class RabbitmqChannel implements Channel {

	private static Channel instance = new RabbitmqChannel();

	protected static final String EXCHANGE_NAME = "exchange_msgjet_" + Instance.getClusterName();
	protected static final String EXCHANGE_REGION = "broadcast";
	protected static final String EXCHANGE_TYPE = "fanout";

	private volatile com.rabbitmq.client.Channel prodecerChannel;

	public static Channel getInstance() {
		return instance;
	}

	@Override
	public void send(String msg) {
		try {
			// The fanout exchange ignores the empty routing key and copies the message into every
			// bound queue, one per registerCustomer call.
			getBoradcastProducerChannel().basicPublish(EXCHANGE_NAME, "", null, msg.getBytes(Charset.forName("UTF-8")));
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "boradcast message error ");
		}
	}

	@Override
	public void registerCustomer() {
		try {
			com.rabbitmq.client.Channel channel = getChannel(EXCHANGE_REGION);
			// Declaring the exchange on both the sending and the receiving side lets whichever
			// starts first create it; repeating the declaration with the same type is harmless.
			channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE);
			// The server names the queue, and the no-argument declare makes it exclusive and
			// auto-deleted, so it lives only as long as this connection.
			String queueName = channel.queueDeclare().getQueue();
			channel.queueBind(queueName, EXCHANGE_NAME, "");
			MsgJetConsumer consumer = new MsgJetConsumer(channel);
			consumer.setReciver(reciver);
			// Auto-acknowledge is on, so MsgJetConsumer never acknowledges deliveries itself.
			channel.basicConsume(queueName, true, consumer);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "can't init channel");
		}
	}

	/**
	 * Double-checked lazy creation, rebuilt when the channel has closed; the field is volatile, so
	 * every thread sees a newly created channel.
	 */
	private com.rabbitmq.client.Channel getBoradcastProducerChannel() {
		if (prodecerChannel == null || !prodecerChannel.isOpen()) {
			synchronized (RabbitmqChannel.class) {
				if (prodecerChannel == null || !prodecerChannel.isOpen()) {
					try {
						com.rabbitmq.client.Channel channel = getChannel(EXCHANGE_REGION);
						channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE);
						prodecerChannel = channel;
					} catch (IOException e) {
						throw new KDException(e, BosErrorCode.rabbitmqException, "can't create channel");
					}
				}
			}
		}
		return prodecerChannel;
	}

	private static com.rabbitmq.client.Channel getChannel(String region) {
		Connection con = RabbitmqFactory.getConnectionByRegion(region);
		try {
			return con.createChannel();
		} catch (IOException e) {
			throw new KDException(BosErrorCode.rabbitmqException, new Object[]{"can't create channel", e});
		}
	}
}
