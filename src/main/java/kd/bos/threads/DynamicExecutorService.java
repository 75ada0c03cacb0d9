/*
 * Adds getters and setters for core and maximum pool size, plus active, current and largest thread
 * counts, to ExecutorService.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public interface DynamicExecutorService extends ExecutorService {
    void setCorePoolSize(int corePoolSize);
    void setMaximumPoolSize(int maximumPoolSize);
    int getCorePoolSize();
    int getMaximumPoolSize();
    int getActiveCount();
    int getPoolSize();
    int getLargestPoolSize();
}
