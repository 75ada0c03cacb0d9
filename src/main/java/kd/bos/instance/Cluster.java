/*
 * Parses the comma-separated app id list on demand and memoizes the last raw value and its result,
 * so callers can skip work when fromcache is true.
 */
package kd.bos.instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 集群信息：集群内注册的应用 id 取自系统属性 cluster.appids（逗号分隔）
 */
public class Cluster {

    private static String lastValue;
    private static List<String> lastAppids;

    private Cluster() {
    }

    /**
     * 设置值与上次相同时返回上次的解析结果，并标记为来自缓存
     */
    public static synchronized RegiestAppids getClusterRegiestAppIds() {
        String value = System.getProperty("cluster.appids", "");
        // The raw text is compared, so " a,b" and "a,b" count as different values even though they
        // parse alike.
        if (lastAppids != null && value.equals(lastValue)) {
            return new RegiestAppids(lastAppids, true);
        }
        List<String> appids = new ArrayList<>();
        // Blank entries are dropped and the rest trimmed: " a, ,b" gives [a, b], and an empty
        // property gives an empty list.
        for (String appid : value.split(",")) {
            if (!appid.trim().isEmpty()) {
                appids.add(appid.trim());
            }
        }
        lastValue = value;
        // Unmodifiable and shared across calls, so no caller can alter the cached list.
        lastAppids = Collections.unmodifiableList(appids);
        return new RegiestAppids(lastAppids, false);
    }

    public static class RegiestAppids {
        private final Collection<String> appids;
        private final boolean fromcache;

        public RegiestAppids(Collection<String> appids, boolean fromcache) {
            this.appids = appids;
            this.fromcache = fromcache;
        }

        public boolean isFromcache() {
            return fromcache;
        }

        public Collection<String> getAppids() {
            return appids;
        }
    }
}
