/*
 * Accepts browser WebSocket connections at /msgwatch/ and pushes text to them. Each connection is
 * authenticated on open, and again on every complete incoming message, with a token from a tenant
 * cookie or the query string. Connections that pass and carry an identifytype parameter are
 * indexed in two static maps, one from identifier to sessions and one from session back to
 * identifier. A read/write lock guards changes to these maps. sendMessage fans text out over those
 * maps. Listeners loaded through ServiceLoader are told of connect, message and close events,
 * filtered by the listenerType query parameter.
 */
package kd.bos.msgjet.websocket.tomcat;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;

import kd.bos.context.OperationContextCreator;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.TokenUtils;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;

@ServerEndpoint(value="/msgwatch/",configurator=GetRequestConfigurator.class)
public class MsgwatchEndpoint extends Endpoint {

	/**
	 * Query parameter whose value names the cookie that holds the token.
	 */
	private static final String TENANTSESSIONKEY="tenantsessionkey";
	/**
	 * Comma-joined class names of listeners allowed to register, extended by the
	 * websocket.listener.config system property. The filter uses substring matching, so a class is
	 * accepted when its full name appears anywhere in this text.
	 */
	private static String LISTENER_CONFIG="kd.bos.web.WebSocketIdRecorder,kd.bos.web.qing.QingWebSockerListener,kd.bos.print.service.helper.ClientMsgListener,"+
			System.getProperty("websocket.listener.config","");
	
	/**
	 * Identifier to its open sessions. The inner sets are plain HashSets, so this code adds and
	 * removes members only while holding the write lock.
	 */
	private static Map<String, Set<Session>> map = new ConcurrentHashMap<String, Set<Session>>();
	/**
	 * Reverse index from session to identifier. Its key set is also the broadcast target when
	 * sendMessage gets a null identifier.
	 */
	private static Map<Session, String> sessionIdentifyMap = new ConcurrentHashMap<Session, String>();
	private  static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private  static ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private  static ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
	private static Log log = LogFactory.getLog(MsgwatchEndpoint.class);
	/**
	 * Listeners keyed by class name, so a second instance of the same class replaces the first.
	 */
	private static Map<String, WebSocketListener> listeners =  new ConcurrentHashMap<>();

	static {
		registerListener();
	}

	/**
	 * Validates the token and, on failure, closes the session with close code 4001 before
	 * returning false. Callers just stop on false.
	 */
	private static boolean check(Session session,String token){
		//设置流程要上下文
		OperationContextCreator.getOrCreateForBos();
		boolean isValite = false;
		isValite = TokenUtils.checkToken(token);
		if(!isValite) {
			try {
				session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(4001), "not Authed session  in cluster "+ Instance.getClusterName()));
			} catch (IOException e) {
				if(Boolean.getBoolean("websocket.log.enable")) {
					log.error("MsgwatchEndpoint onOpen close exception", e);
				}
			}
		}
		return isValite;
	}
	/**
	 * Resolves the token in two steps. If tenantsessionkey is present, the cookie it names wins,
	 * and the token query parameter is the fallback. If both are missing, the session is closed
	 * here and null is returned, and check then rejects that null.
	 */
	private static String getToken(Session session) {
		HandshakeRequest request = (HandshakeRequest)session.getUserProperties().get(HandshakeRequest.class.getName());
		String tenantKey = getParamterFromQueryStr(request,TENANTSESSIONKEY);
		String token = null;
		if(tenantKey!=null) {
			String wstk = getFromCookie(request,tenantKey);
			if(wstk!=null) {
				token = wstk;
			}else {
				token = getParamterFromQueryStr(request,"token");
				if(token==null) {
					try {
						session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(4001), "not Authed in cluster "+ Instance.getClusterName()+",cannt got tenant session of "+tenantKey));
					} catch (IOException e) {
						OperationContextCreator.getOrCreateForBos();
						if(Boolean.getBoolean("websocket.log.enable")) {
							log.error("MsgwatchEndpoint onOpen close exception", e);
						}
					}
				}
			}
		}else {
			token = getParamterFromQueryStr(request,"token");
		}
		return token;
	}
	/**
	 * Only the first value of a repeated parameter is used. An absent key yields null.
	 */
	private static String getParamterFromQueryStr(HandshakeRequest request,String key){
		List<String> tokenLs = request.getParameterMap().get(key);
		if(tokenLs!=null) {
			return tokenLs.get(0);
		}else {
			return null;
		}
	}
	/**
	 * Reads only the first cookie header and splits it on ';', then on the first '='. For example,
	 * with "a=1; wstk=x=y" and key "wstk", the result is "x=y". Names are trimmed but values are
	 * not.
	 */
	private static String getFromCookie(HandshakeRequest req,String wstkid ){
		
		List<String> list = req.getHeaders().get("cookie");
		if(wstkid==null||list==null ||list.size()==0) {
			return null;
		}
		String[] cookieStrs = list.get(0).split(";");
		for(String cookieStr:cookieStrs) {
			if(!cookieStr.contains("=")) {
				continue;
			}
			String[] cookieArr = cookieStr.split("=", 2);
			if(wstkid.equals(cookieArr[0].trim())) {
				return cookieArr[1];
			}
		}
		return null;
	}
	/**
	 * Must run under the write lock. Drops the session from both maps, and removes the identifier
	 * entry once its set becomes empty so the map does not keep empty sets.
	 */
	private static void removeSession(Session session) {
		String ident = sessionIdentifyMap.remove(session);
		if(ident != null){
			Set<Session> identifySet = getIdentifySet(ident);
			identifySet.remove(session);
			if(identifySet.isEmpty()) {
				map.remove(ident);
			}
		}
	}
	
	private static Set<Session> getIdentifySet(String id){
		return map.computeIfAbsent(id, (k) -> new HashSet<Session>());
	}
	/**
	 * Passing null sends to every session that registered an identifier. Closed sessions are
	 * collected under the read lock and removed afterwards under the write lock. The send itself
	 * happens outside any lock and is asynchronous, so a send error is only logged.
	 */
	public static void sendMessage(String identifyId, String msg) {
		
		//设置流程要上下文
		OperationContextCreator.getOrCreateForBos();
		boolean isOutputWebsocketLog=Boolean.getBoolean("websocket.log.enable");
		if(isOutputWebsocketLog) {
			log.info("sendBrowerMsg from websocket:"+identifyId+",message:"+msg);
		}
		Set<Session> s;
		if(identifyId == null){
			s = sessionIdentifyMap.keySet();
		} else {
			s = map.getOrDefault(identifyId, Collections.emptySet()); 
		}	
		
		Set<Session> removeSet = new HashSet<Session>();
		Set<Session> sendSet = new HashSet<Session>();
		
			try {
				rlock.lock();
				s.forEach(session -> {
					if(session.isOpen()){
						sendSet.add(session);
					}else{
						removeSet.add(session);
					}
				});
			}finally
			{
				rlock.unlock();
			}
			
			// 先收集可发送的session，再集中异步发送
			sendSet.forEach(session -> {
				try {
					session.getAsyncRemote().sendText(msg);
				} catch (Exception e) {
					log.error("session sendText error:", e);
				}
			});
		
		if(!removeSet.isEmpty()){
			try {
				wlock.lock();
				removeSet.forEach(session -> removeSession(session));
			} finally
			{
				wlock.unlock();
			}
		}
	}
	
	/**
	 * Runs once during class initialisation. A listener that fails to load or construct is logged
	 * and skipped, so the remaining listeners still load.
	 */
	private static void registerListener() {
		ServiceLoader<WebSocketListener> serviceLoader = ServiceLoader.load(WebSocketListener.class);
		Iterator itr = serviceLoader.iterator();
		while(itr.hasNext()) {
			try {
				Object listener = itr.next();
				if(listener instanceof WebSocketListener) {
					if(LISTENER_CONFIG.contains(listener.getClass().getName())){
						registerListener((WebSocketListener)listener);
					}					
				}
			} catch (Exception | Error e) {
				//单个监听器加载失败，不影响其他监听器加载
				log.warn("Load WebSocketListener failed,errorMessage:"+e.getMessage(),e);
			}
		}
	}	
	
	private static void registerListener(WebSocketListener listener) {
		listeners.put(listener.getClass().getName(), listener);
		log.info("MsgwatchEndpoint serviceLoader successfully loaded class: {}", listener.getClass().getName());
    }

    /**
     * Matches when both values are null or both are equal. For example, a listener with type null
     * only receives connections that sent no listenerType parameter.
     */
    private static boolean isContain(String type,String paramListener){
	    return  (paramListener==null && type==null)||(paramListener != null && paramListener.equals(type));
	}
	
	
	/**
	 * Order matters here. Authentication comes first, so rejected sessions get no handler and no
	 * registration. Sessions without identifytype still get a message handler but are neither
	 * indexed nor announced to listeners. The token is passed to listeners as the session id.
	 */
	public void onOpen(Session session, EndpointConfig config) {
		if(!session.isOpen()) {
			return;
		}
		String token = getToken(session);
		if(!check(session,token)) {
			return;
		}
		
		session.addMessageHandler(new MsgwatchMessageHandler(session));
		HandshakeRequest request = (HandshakeRequest)session.getUserProperties().get(HandshakeRequest.class.getName());
		String ident = getParamterFromQueryStr(request,"identifytype");
		String paramListener = getParamterFromQueryStr(request,"listenerType");
		try {
			wlock.lock();
			if(ident!=null) {
				getIdentifySet(ident).add(session);
				sessionIdentifyMap.put(session, ident);
			}					
		}finally{
			wlock.unlock();
		}
		if(ident!=null) {
			//进行连接事件监听
			listeners.forEach((k,v) -> {
				try {
					if(isContain(v.getType(),paramListener)){
						v.onConnect(new WebSocketObject() {
							@Override
							public String getSessionId() {
								return token;
							}

							@Override
							public String getIdentifyType() {
								return ident;
							}
						});
					}
				} catch (Exception e) {
					log.error(e);
				}
			});
		}
		
	}

	
	public void onError(Session session, Throwable throwable) {

	}

	
	
	/**
	 * 关闭连接时移除session，并通知关闭事件监听器
	 * @param session
	 * @param closeReason
	 */
	public void onClose(Session session, CloseReason closeReason) {
		
		// Deregisters before notifying, so a sendMessage racing with close no longer targets this
		// session.
		try {
			wlock.lock();
			removeSession(session);
		}finally{
			wlock.unlock();
		}
		
		HandshakeRequest request = (HandshakeRequest)session.getUserProperties().get(HandshakeRequest.class.getName());
		String tenantKey = getParamterFromQueryStr(request,TENANTSESSIONKEY);
		// The token is resolved again from the handshake without closing anything. A null
		// tenantKey makes getFromCookie return null, which falls through to the token parameter.
		// Listeners are notified only when both a token and an identifier are found.
		String wstk = getFromCookie(request,tenantKey);
		if(wstk==null) {
			wstk = getParamterFromQueryStr(request,"token");
		}
		String ident = getParamterFromQueryStr(request,"identifytype");
		String paramListener = getParamterFromQueryStr(request,"listenerType");
		if(wstk!=null&&ident!=null) {
			String token =wstk ;
			//进行关闭事件监听
			listeners.forEach((k,v) -> {
				try {
					if(isContain(v.getType(),paramListener)){
						v.onClose(new WebSocketObject() {
							@Override
							public String getSessionId() {
								return token;
							}
							
							@Override
							public String getIdentifyType() {
								return ident;
							}
						});
					}
				} catch (Exception e) {
					OperationContextCreator.getOrCreateForBos();
					log.error(e);
				}
			});
		}
	}
	
	/**
	 * One instance per session, created in onOpen, so the accumulated buffer is never shared
	 * between connections.
	 */
	private static class MsgwatchMessageHandler implements MessageHandler.Partial<String>{
		private Session session;
		private StringBuilder partial = new StringBuilder();
		
		private MsgwatchMessageHandler(Session session){
			this.session = session;
		}
		@Override
		public void onMessage(String message, boolean last) {
			// 分片到齐后整条交给监听器
			partial.append(message);
			// Fragments are buffered until the final one arrives. The buffer is then emptied
			// before any further checks, so a rejected message leaves no leftover text.
			if(!last) {
				return;
			}
			String whole = partial.toString();
			partial.setLength(0);
			// The token is re-validated for each complete message. A failure closes the session
			// and the message is dropped.
			String token = MsgwatchEndpoint.getToken(session);
			if(!MsgwatchEndpoint.check(session,token)) {
				return;
			}
			HandshakeRequest request = (HandshakeRequest)session.getUserProperties().get(HandshakeRequest.class.getName());
			String ident = MsgwatchEndpoint.getParamterFromQueryStr(request,"identifytype");
			String paramListener = MsgwatchEndpoint.getParamterFromQueryStr(request,"listenerType");
			//进行消息监听
			listeners.forEach((k,v)-> {
				try {
					if(MsgwatchEndpoint.isContain(v.getType(),paramListener)){
						v.onMessage(new WebSocketObject() {
							@Override
							public String getSessionId() {
								return token;
							}
							@Override
							public String getIdentifyType() {
								return ident;
							}
						},whole);
					}
				} catch (Exception e) {
					log.error(e);
				}
			});
		}
		
	}
	
	

}
