package kd.bos.framework.lifecycle.services.sessionmanager;

/** 会话销毁钩子，经 META-INF/services 注册 */
public interface SessionDestroyListener {

    /** 会话超时销毁时调用，此时请求上下文已绑定 */
    void onDestroy(String sessionId);
}
