/*
 * Lists sessions in two ways. One walks every session id known to the Redis session cache and
 * reads the requested attributes through a SessionDAO for each. The others first resolve the
 * account by id and then read session records from the database through SessionDBService,
 * returning an empty list when the account is unknown.
 */
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.session.service.SessionDBService;

/**
 * 1.获取当前所有有效Session
 *
 */
public class SessionQuery
{
	private static final String CLIENT_BATCH="batch";
	/**
	 * Shared instance used only to enumerate session ids.
	 */
	private static RedisSessionableCache cache = new RedisSessionableCache();
	private static String [] ACCOUNTID_USERID_ORGID={SesssionAttributes.key_accountId,SesssionAttributes.key_userId,SesssionAttributes.key_orgId};
	private static String [] ACCOUNTID_USERID={SesssionAttributes.key_accountId,SesssionAttributes.key_userId};
	
	/**
	 * 获取所有登录用户的Session信息
	 * @param attributes
	 * @return
	 */
	public static List<Map<String, String>> getAllSessions(String[] attributes)
	{
		Set<String> sessionIds = cache.getSessionIds();
		// One map per cached id, in iteration order, holding whatever the DAO returns for the
		// requested attributes.
		List<Map<String, String>> sessions = new ArrayList<Map<String, String>>(sessionIds.size());
		
		for (String globalSessionId : sessionIds)
		{
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
			Map<String, String> sessionProperties= sessionDAO.getAttributesAsMap(attributes);
			sessions.add(sessionProperties);
		}
		return sessions;
	}
	
	/**
	 * Converts each database SessionInfo of the account to a map with toMap, starting from an
	 * empty list of capacity 50.
	 */
	public static List<Map<String, String>> getAllSessions(String accountId,String[] attributes)
	{
		List<Map<String, String>> returnList = new ArrayList<Map<String, String>>(50);
		//先尝试查找
		Account account= AccountUtils.getAccountById(accountId);
		if(account!=null)
		{
		  List<SessionInfo> sessionList= getUserSessions(accountId);
		  if(sessionList!=null)
		  {
		    for(SessionInfo session:sessionList)
		    {
		      returnList.add(session.toMap());
		    }
		  }
		}
		
		return returnList;
	}
	
	public static List<String> getUserSessions(String accountId, String userId)
	{
		List<String> sessions = new ArrayList<String>();
		// An unknown account yields an empty list, so callers such as editOrgSessionByUserId then
		// change nothing.
		Account account= AccountUtils.getAccountById(accountId);
		if(account!=null) {
		  sessions = SessionDBService.getAllSessionsByUserId(account, userId);
		}
		return sessions;
	}
	
	public static List<SessionInfo> getUserSessions(String accountId)
	{
		Account account= AccountUtils.getAccountById(accountId);
		List<SessionInfo> sessions = new ArrayList<SessionInfo>();
		if(account!=null)  sessions = SessionDBService.getAllSessions(account);
		return sessions;
	}
	
	public static List<SessionInfo> getWebUserSessions(String accountId)
	{
	  List<SessionInfo> sessions = new ArrayList<SessionInfo>();
	  Account account= AccountUtils.getAccountById(accountId);
	  // Uses the database service's separate query for web-client sessions only.
	  if(account!=null)  sessions = SessionDBService.getAllWEBSessions(account);
	  return sessions;
	}
}
