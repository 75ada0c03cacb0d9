/*
 * An immutable pair of flags; CacheFactory chooses the failover wrapper only when both are true.
 */
package kd.bos.cache;

/**
 * 分布式缓存的高可用策略：是否启用故障切换，以及是否以数据库作备库
 */
public class DistributeCacheHAPolicy {

    private final boolean haEnable;

    private final boolean dbBackup;

    public DistributeCacheHAPolicy(boolean haEnable, boolean dbBackup) {
        this.haEnable = haEnable;
        this.dbBackup = dbBackup;
    }

    public boolean isHaEnable() {
        return haEnable;
    }

    public boolean isDbBackup() {
        return dbBackup;
    }
}
