/*
 * Servlet filter that wraps each request in thread lifecycle start and end and stores the arrival
 * time in the thread-scoped store. While monitoring has paused the instance, it rejects the
 * request with 406. Otherwise it opens cache and database limiters and marks the thread as a web
 * call before passing on down the chain.
 */
package kd.bos.framework.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import kd.bos.cache.redis.CacheLimiter;
import kd.bos.db.DBLimiter;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadTruck;

import org.eclipse.jetty.server.Response;

public class ThreadLifeCycleFilter implements Filter {

    public static final String REQUEST_ENTER_TIME = "web.request_enter_time";

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            ThreadLifeCycleManager.start();

            ThreadTruck.put(REQUEST_ENTER_TIME, System.currentTimeMillis());
            // Only a Jetty Response receives the 406; other response types continue down the chain
            // even while paused.
            if (Instance.isPausedServiceByMonitor() && response instanceof Response) {
                ((Response) response).sendError(406, "service is paused by monitor");
                return;
            }

            CacheLimiter.init();
            DBLimiter.init();
            ThreadTruck.put("limiter.is_web_rpc", true);
            chain.doFilter(request, response);
        } finally {
            CacheLimiter.end();
            DBLimiter.end();
            ThreadLifeCycleManager.end();
        }
    }

    @Override
    public void init(FilterConfig arg0) {
    }

}
