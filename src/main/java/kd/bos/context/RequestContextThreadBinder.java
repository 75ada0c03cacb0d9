/*
 * Keeps a per-thread map of request fields, stored in ThreadTruck under "rcinfo", for log output.
 * The static initializer loads LogRequestContext providers through ServiceLoader, and bind lets
 * the chosen provider rewrite the base map before it is stored.
 */
package kd.bos.context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.LogRequestContext;
import kd.bos.thread.ThreadTruck;

public class RequestContextThreadBinder {

	private static final Log log = LogFactory.getLog(RequestContextThreadBinder.class);

	/**
	 * When the system property log.anonymity.enable is true, the user name is left out of the map.
	 */
	private static final boolean logAnonymityEnable = Boolean.getBoolean("log.anonymity.enable");

	private static LogRequestContext logRequestContext = null;

	static {
		ServiceLoader<LogRequestContext> serviceLoader = ServiceLoader.load(LogRequestContext.class);
		Iterator itr = serviceLoader.iterator();
		// A later provider overwrites an earlier one, so the last one that loads wins; exceptions
		// and errors are logged and loading continues.
		while (itr.hasNext()) {
			try {
				Object logReqCont = itr.next();
				if (logReqCont instanceof LogRequestContext) {
					logRequestContext = (LogRequestContext) logReqCont;
					log.info("MsgAdvancedCreator serviceLoader successfully loaded class: " + logReqCont.getClass().getName());
				}

			} catch (Exception | Error e) {
				log.warn("Load LogRequestContext failed,errorMessage:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 将Requestcontext设置到当前线程 Map的key值是常量，提供给日志取用
	 * 
	 * @param rc
	 */
	public static void bind(RequestContext rc) {
		Map<String, String> map;
		map = createThreadRequestTagMap(rc);
		if (logRequestContext != null) {
			// Whatever the provider returns replaces the base map entirely.
			map = logRequestContext.createRequestContextMap(map, rc);
		}
		ThreadTruck.put("rcinfo", map);
	}

	private static Map<String, String> createThreadRequestTagMap(RequestContext rc) {
		Map<String, String> map = new HashMap<>();
		map.put("tenantId", rc.getTenantId());
		// The org id is stored as a string, for example 0 becomes "0".
		map.put("orgId", String.valueOf(rc.getOrgId()));
		map.put("userId", rc.getUserId());
		if (!logAnonymityEnable) {
			map.put("userName", rc.getUserName());
		}
		map.put("traceId", rc.getTraceId());
		map.put("accountId", rc.getAccountId());
		map.put("userOpenId", rc.getUserOpenId());
		return map;
	}

}
