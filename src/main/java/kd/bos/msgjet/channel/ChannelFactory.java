/*
 * Picks the publish/subscribe channel backend for this node and returns that backend's shared
 * instance from getInstance.
 */
package kd.bos.msgjet.channel;

import kd.bos.instance.Instance;
import kd.bos.msgjet.channel.fake.FakeChannelFactory;
import kd.bos.msgjet.channel.jms.JMSChannel;
import kd.bos.msgjet.channel.mq.MQAdaptChannel;
import kd.bos.msgjet.channel.rabbitmq.RabbitmqChannel;
import kd.bos.msgjet.channel.redis.RedisChannel;

public class ChannelFactory {

	public static Channel getChannel(){
		
		String channelType = System.getProperty("msgjet.channel.type", "redis");
		
		// A lightweight deployment always gets the fake channel, whatever msgjet.channel.type
		// says; otherwise that property, read on every call and defaulting to "redis", selects the
		// backend.
		if(Instance.isLightWeightDeploy()) {
			return FakeChannelFactory.getFakeChannel();
		}else if ("redis".equals(channelType)){
			return RedisChannel.getInstance();
		}else if("rabbitmq".equals(channelType)) {
			return RabbitmqChannel.getInstance();
		}else if("jms".equals(channelType)) {
		    return JMSChannel.getInstance();
		}else if("mq".equals(channelType)) {
		    return MQAdaptChannel.getInstance();
		}
		// Unknown types throw an Error, not an Exception, so catch (Exception) blocks such as the
		// heartbeat task's do not intercept it.
		throw new Error("not support msgjet channel type");
	}
}
