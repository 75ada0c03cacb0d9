/*
 * Publishes a fixed heartbeat string through the configured channel at a set period while
 * websocket.subpub.heartbeat.enable is true. Receivers call isHeartbeat to recognise and drop it.
 */
package kd.bos.msgjet.channel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SubPubHeartbeat {
	private static final Log log = LogFactory.getLog(SubPubHeartbeat.class);
	public static final String HEARTBEAT_MSG = "SUBPUB_HEARTBEAT_MSG";
	public static final String HEARTBEAT_ENABLE = "websocket.subpub.heartbeat.enable";
	private static final String HEARTBEAT_PERIOD = "websocket.subpub.heartbeat.period";
	private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
	
	public static void start() {
		if(heartbeatEnable()) {
			log.info("Subscribe/Publish in Websocket start.");
			// The first send is after one minute, then one every period minutes (default 2).
			// Failures are logged and caught, because an exception escaping a fixed-rate task
			// cancels all later runs.
			ses.scheduleAtFixedRate(()->{
				try {
					ChannelFactory.getChannel().send(HEARTBEAT_MSG);
				} catch (Exception e) {
					log.error("Subscribe/Publish heartbeat send error", e);
				}
			}, 1, getPeriod(), TimeUnit.MINUTES);
		}
	}

	public static boolean heartbeatEnable() {
		return Boolean.parseBoolean(System.getProperty(HEARTBEAT_ENABLE, "false"));
	}
	
	private static int getPeriod() {
		return Integer.getInteger(HEARTBEAT_PERIOD, 2);
	}
	
	/**
	 * Returns false while heartbeats are disabled, so a heartbeat string arriving then is passed
	 * on like any other message.
	 */
	public static boolean isHeartbeat(String msg) {
		return heartbeatEnable() && HEARTBEAT_MSG.equals(msg);
	}
}
