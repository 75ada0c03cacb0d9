/*
 * Queues session ids with a timestamp and, on a daemon timer, resets each queued session's cache
 * expiry to its timeout less the time it waited. expireNow and the timer task share the concurrent
 * map; construction starts the timer immediately.
 */
package kd.bos.session.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.SessionIdUtils;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 定时异步重设会话缓存的超时时间。
 *
 */
public class ExpireDeamon {

	private static final Log log = LogFactory.getLog(ExpireDeamon.class);

	/**
	 * 分布式Session缓存
	 */
	private DistributeSessionableCache cache;

	/**
	 * 需要过期的会话，键为会话ID，值为时间戳
	 */
	private ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<String, Long>();

	public ExpireDeamon(DistributeSessionableCache cache, int period) {
		super();
		this.cache = cache;

		Timer timer = new Timer("SessionExpireDeamon", true);
		// Delay 0 runs the first pass at once; the task logs failures so the timer keeps running.
		timer.schedule(createTimeTask(), 0, period);
	}

	private TimerTask createTimeTask() {
		return new TimerTask() {
			@Override
			public void run() {
				try {
					runOnce();
				} catch (Exception e) {
					log.error("SessionExpireDeamon run error", e);
				}
			}
		};
	}

	/**
	 * 取出所有待处理的会话，重设其缓存超时时间
	 */
	protected void runOnce() {
		if (map.isEmpty()) {
			return;
		}
		// Works on a copy; only the copied entries are removed, so a session queued again meanwhile
		// stays for the next run.
		HashMap<String, Long> todo = new HashMap<String, Long>();
		todo.putAll(map);
		todo.forEach(map::remove);
		for (Map.Entry<String, Long> entry : todo.entrySet()) {
			_expire(entry.getKey(), entry.getValue());
		}
	}

	public void expireNow(String sessionId) {
		// A repeat request before the next pass replaces the timestamp with the later one.
		map.put(sessionId, System.currentTimeMillis());
	}

	private void _expire(String sessionId, long timestamp) {
		// The millisecond difference is cast to int before dividing: timeout 1800 queued 7000 ms
		// ago gives delta 7 and an expiry of 1793 s.
		int delta = (int) (System.currentTimeMillis() - timestamp) / 1000;
		int timeout = SessionIdUtils.getTimeout(sessionId);
		// 缓存的超时时间 = 会话超时时间 - 用掉的时间。
		int seconds = timeout - delta;
		cache.expireAfter(sessionId, seconds);
	}
}
