/*
 * Keeps session attributes in a distributed cache keyed by session id and renews session lifetimes
 * in batches rather than on each access. touchSession only records a timestamp in the shared
 * static map; a background thread started from the static block later scans that map, resets cache
 * expiry and an expiredTime attribute for entries old enough, groups database refresh parameters
 * by account for SessionManager, then removes the entries. All instances share the static cache
 * and map; an instance carries only its session id.
 */
package kd.bos.session.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.SessionIdUtils;
import kd.bos.cache.database.DistributeSessionCacheWrapper;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.metric.Gauge;
import kd.bos.metric.MetricSystem;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.session.service.SessionDBService;

import org.apache.commons.lang.StringUtils;

/**
 * 基于分布式缓存的SessionDAO实现类
 * 
 */
public class DistributeCacheSessionDAO implements SessionDAO {
	
	private static final Log log = LogFactory.getLog(DistributeCacheSessionDAO.class);
	
	private static final String config_prefix_key = "metric.session.prefix";
	private static String prefix = "kd.metrics.session.";
	
	private static Gauge<Integer> sessionGauge = null;
	
	/**
	 * distributed cache instance
	 */
	private static DistributeSessionCacheWrapper cache;
	
	private static ExpireDeamon expireDeamon;
	
	/**
	 * 过期守护线程的执行周期（毫秒）
	 */
	private static int expireDeamonPeriod = 5000;
	
	/**
	 * 缓存touch时间记录，key为会话ID，value为时间戳
	 */
	private static ConcurrentHashMap<String, Long> touchTimestampMap = new ConcurrentHashMap<String, Long>();
	
	static {
		cache = new DistributeSessionCacheWrapper();
		// Constructing ExpireDeamon starts its timer at once, running every 5000 ms against the
		// same cache.
		expireDeamon = new ExpireDeamon(cache,expireDeamonPeriod);
		String enable = System.getProperty("metrics.enable.sessionCount");

		// Only the exact lowercase value true enables the gauge; with no prefix property its name
		// is kd.metrics.session.activeCount.
		if("true".equals(enable)){
			String p = System.getProperty(config_prefix_key,prefix);
			String name = p + "activeCount";
			sessionGauge = new Gauge<Integer>() {
				@Override
				public Integer getValue() {
					return getCurrentSessionCount();
				}
			};
			MetricSystem.registerGauge(name, sessionGauge);
		}
		initTimeoutDaemon();
	}
	
	/**
	 * Turns recorded touches into cache and database expiry renewals; timeout (seconds before a
	 * touch is acted on) and loopInterval (ms between scans) are defaults that system properties
	 * override, read again on every pass.
	 */
	static class TimeoutCleaner extends Thread {
		private int timeout;
		private int loopInterval;
		
		TimeoutCleaner(String name, int timeout, int loopInterval) {
			super(name);
			this.timeout = timeout;
			this.loopInterval = loopInterval;
		}
		
		private int toSecond(long ms) {
			return (int) (ms / 1000);
		}
		
		@Override
		public void run() {
			// Never exits: an interrupt during the sleep is only logged, and due keys are
			// collected into a list before any of them is processed.
			while (true) {
				ArrayList<String> keys = null;
				Iterator<Map.Entry<String, Long>> iter = touchTimestampMap
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Long> entry = iter.next();
					long time = entry.getValue().longValue();
					// Age counts from the first touch since the entry was last removed; with the
					// default 60 s, a touch 61 s old qualifies, while 60.9 s does not because
					// toSecond truncates to 60.
					if (toSecond(System.currentTimeMillis() - time) > getFreshTimeOut()) {
						if (keys == null) {
							keys = new ArrayList<String>();
						}
						keys.add(entry.getKey());
					}
				}
				if (keys != null) {
					// 按账套分组的刷新参数
					Map<String,List<Object[]>> accountList = new HashMap<String,List<Object[]>>();
					
					for (String key : keys) {
						try {
							int timeout = SessionIdUtils.getTimeout(key);
							boolean isAPI = false;
							if (SessionIdUtils.isAPI(key)) {
								timeout = SessionIdUtils.getAPITimeout(key);
								isAPI = true;
							}
							
							// Remaining lifetime is the session timeout less the seconds since the
							// touch: timeout 1800 touched 90 s ago gives ttl 1710, used for the
							// cache, the expiredTime attribute and SessionManager's value (1710 *
							// 2 = 3420).
							int ttl = timeout
									- toSecond(System.currentTimeMillis()
											- touchTimestampMap.get(key));
							SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(key);
							if (sessionDAO != null) {
								sessionDAO.setAttribute("expiredTime", 
										String.valueOf(DateUtils.plusSecondsWithDate(new Date(), ttl).getTime()));
							}
							
							cache.expireAfter(key, ttl);
							
							String accountId = SessionIdUtils.getAccountIdFromKey(key);
							List<Object[]> paramList = accountList.get(accountId);
							if(paramList == null){
								paramList = new ArrayList<Object[]>();
							}
							
							// The database parameter uses the full timeout from now, not ttl;
							// putting the list back creates the account's group on its first key.
							paramList.add(SessionDBService.getSqlParameter(key, DateUtils.plusSecondsWithDate(new Date(), timeout)));
							
							accountList.put(accountId, paramList);
							
							SessionManager.expireCacheValue(key, ttl * 2);
														
							// Removal comes last, so a key whose processing throws stays in the
							// map for the next pass, while the remaining keys still run.
							touchTimestampMap.remove(key);
						} catch (Exception t) {
							log.warn(t);
						}
					}
					
					// 批量刷新session
					refreshSessions(accountList);
				}

				try {
					Thread.sleep(getLoopInterval());
				} catch (InterruptedException e) {
					log.warn(e);
				}
			}
			
		}
		
		/*
		 * 批量刷新session
		 */
		private void refreshSessions(Map<String,List<Object[]>> accountList){
			if(accountList != null){
				for(Map.Entry<String, List<Object[]>> entry:accountList.entrySet()){
					String accountId = entry.getKey();
					List<Object[]> list = entry.getValue();
					// session_refresh_need_batch defaults to true, so lists go in chunks unless
					// the property holds another non-empty value.
					if(getFreshNeedBatch()){
						stepFresh(accountId,list);
					}else{
						refreshSessionList(accountId,list);
					}
				}
			}
		}
		
		private void refreshSessionList(String accountId ,List<Object[]> list){
			try {
				// Failures are logged per account so other accounts' batches still run; a null
				// account is passed on with a null tenant id, and the bound context is closed
				// after the batch.
				Account account = AccountUtils.getAccountById(accountId);
				// This thread has no request context of its own: bind the account's, so that the
				// tenant-scoped sync switch is read for it.
				try (AutoCloseable ac = new RequestContextInfo(account == null ? null : account.getTenantId(), accountId)
						.setupThreadRequestContext()) {
					SessionManager.refreshBatchSession(account, list);
				}
			} catch (Exception e) {
				log.warn(e);		
			}
		}
		
		/**
		 * Sends chunks of session_loop_refresh_step_interval entries (default 500): 1200 entries
		 * go as 0–499, 500–999, then 1000–1199, which ends the loop; an empty list still makes one
		 * call with an empty chunk. When session_refresh_need_sleep is on (default), it pauses
		 * after every chunk, the last included.
		 */
		private void stepFresh(String accountId,List<Object[]> list){
			int step = getFreshStepInterval();
			int i = 1;
			boolean isOk = true;
			while(isOk){
				List<Object[]> needList = null;
				if(i*step < list.size()){
					needList = copyList(list,(i-1)*step,step);
				}else{
					needList = copyList(list,(i-1)*step,list.size()-(i-1)*step);
					isOk = false;
				}
				refreshSessionList(accountId,needList);
				
				if(getFreshNeedSleep()){
					try {
						Thread.sleep(getFreshSleepInterval());
					} catch (Exception e) {
						log.warn(e);
					}
				}
				
				i++;
			}
		}
		
		/**
		 * Returns an empty list, not a partial copy, when src is null or the range runs past its
		 * end.
		 */
		private List<Object[]> copyList(List<Object[]> src,int start,int count){
			List<Object[]> reutrnList = new ArrayList<Object[]>();
			if(src != null && src.size() >= start + count){
			   for(int i = 0; i < count; i++){
				   reutrnList.add(src.get(start+i));
			   }
			}
			
			return reutrnList;
		}
		
		private int getFreshTimeOut(){
			return SystemPropertyUtils.getInteger("", "session_timeout", timeout);
		}
		
		private int getLoopInterval(){
			return SystemPropertyUtils.getInteger("", "session_loop_refresh_interval", loopInterval);
		}
		
		private boolean getFreshNeedBatch(){
			return getBooleanProperty("session_refresh_need_batch","",true);
		}
		
		/**
		 * Looks up with an empty tenant, so the name tried first is the key prefixed by an
		 * underscore, then the bare key; a non-empty value other than true gives false, and an
		 * absent or empty one keeps the default.
		 */
		private boolean getBooleanProperty(String properKey,String tenantId,boolean defaultValue){
			boolean returnValue = defaultValue;
			
			String batchString = SystemPropertyUtils.getProptyByTenant(properKey,"");
			
			if(StringUtils.isNotEmpty(batchString) && !"true".equalsIgnoreCase(batchString.trim()))
				returnValue = false;
			else if(StringUtils.isNotEmpty(batchString) && "true".equalsIgnoreCase(batchString.trim()))
				returnValue = true;
			
			return returnValue;
		}
		
		private boolean getFreshNeedSleep(){
			return getBooleanProperty("session_refresh_need_sleep","",true);
		}
		
		private int getFreshSleepInterval(){
			return SystemPropertyUtils.getInteger("", "session_loop_refresh_sleep_interval", 500);
		}
		
		private int getFreshStepInterval(){
			return SystemPropertyUtils.getInteger("", "session_loop_refresh_step_interval", 500);
		}

	}
	
	/**
	 * bind session with uuid
	 */
	private String sessionId;
	
	public DistributeCacheSessionDAO(String uuid) {
		super();
		sessionId = uuid;
	}
	
	protected static Integer getCurrentSessionCount(){
		return cache.getSessionCount();
	}

	@Override
	public void touchSession() {
		// Only the first touch after the entry's last removal is kept, so repeated access does not
		// push the renewal back.
		touchTimestampMap.putIfAbsent(sessionId, System.currentTimeMillis());
	}
	
	private static void touch(String sessionId) {
	}
	
	private static void initTimeoutDaemon() {
		TimeoutCleaner cleaner = new TimeoutCleaner("Session-Timeout-Daemon", 60, 2 * 60 * 1000);
		cleaner.start();
	}

	@Override
	public String getSessionId() {
		return this.sessionId;
	}

	@Override
	public String getAttribute(String key) {
		touch(sessionId);
		return cache.get(sessionId, key);
	}

	@Override
	public String[] getAttributes(String[] keys) {
		touch(sessionId);
		List<String> atts = cache.get(sessionId, keys);
		if (atts == null) {
			return null;
		} else {
			return atts.toArray(new String[atts.size()]);
		}
	}
	
	@Override
	public Map<String, String> getAttributesAsMap(String[] keys) {
		touch(sessionId);
		List<String> atts = cache.get(sessionId, keys);
		// Values pair with keys by position, so the cache result must hold one value per key in
		// key order; an empty or null result gives null, not an empty map.
		if (atts == null || atts.size() == 0) {
			return null;
		} else {
			Map<String, String> result = new HashMap<>(atts.size());
			for (int i = 0; i < keys.length; i++) {
				result.put(keys[i], atts.get(i));
			}
			return result;
		}
	}

	@Override
	public void setAttribute(String key, String value) {
		touch(sessionId);
		cache.put(sessionId, key, value);
	}

	@Override
	public void setAttributes(Map<String, String> map) {
		touch(sessionId);
		cache.put(sessionId, map);
	}

	@Override
	public void remove()  {
		cache.remove(sessionId);
	}
	
	@Override
	public void expireAfter(int second) {
		cache.expireAfter(sessionId, second);
	}
	
	@Override
	public void removeByKeyPrefix(String keyPrefix) {
		// get all keys
		List<String> keys = cache.getKeysWithPrefix(sessionId,
				keyPrefix);

		if (keys != null && !keys.isEmpty()) {
			cache.remove(sessionId, keys.toArray(new String[keys.size()]));
		}
		touch(sessionId);
	}

	@Override
	public void initSessionId(String accountId) {
		cache.addSessionId(sessionId,accountId);
	}

	@Override
	public void updateExpireTimeout() {
		// do nothing
		
	}

}
