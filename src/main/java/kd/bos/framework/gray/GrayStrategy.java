/*
 * Decides which application group serves an app for a user during a gray upgrade, using a strategy
 * held in a system property. initStrategy parses that property into two shared maps keyed by
 * appid_accountid, one holding per-account user sets and one holding group names, and rebuilds
 * them when the property changes. getAppGroup resolves one app for the current request context.
 * The getUserAppGroup overloads list app-to-group mappings for a user or for a whole account, and
 * they expand a wildcard app entry to every registered app through a per-group cache.
 */
package kd.bos.framework.gray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Cluster;
import kd.bos.instance.GrayUpdateExtension;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;

public class GrayStrategy {
    private static final String GRAPSTRATEGY_KEY = "upgrade.graystrategy";

    /**
     * Marks a user list given as one serialized bitset of numeric ids instead of plain id strings.
     */
    public static final String USERBITSET_PRE = "userbitset:";

    private final static Log log = LogFactory.getLog(GrayStrategy.class);

    /**
     * Wildcard used both as an appid, meaning every app, and as a user id, meaning every user of
     * the account.
     */
    public static final String ALL = "*";

    // appid_accountid -> {accountid -> userset}
    private static Map<String, Map<String, Set<String>>> userStrategyMaps =
            new ConcurrentHashMap<>(2);
    // appid_accountid -> appgroup
    private static Map<String, String> appGrayGroups =
            new ConcurrentHashMap<>(2);

    /**
     * Per-group map of every registered appid to that group, cleared whenever the registered app
     * list is not served from cache.
     */
    private static Map<String, Map<String, String>> allAppGroupCache;
    static {
        // Loads the current strategy, then parses it again on each change notification for the
        // strategy key.
        initStrategy();
        ConfigurationUtil.observeChange(GRAPSTRATEGY_KEY, new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                initStrategy();
            }
        });

        allAppGroupCache = new ConcurrentHashMap<>(2);
    }

    /**
     * Returns defaultGroup when gray upgrade is off, and the main group when the request lacks an
     * account or a user. Otherwise the user is matched against the strategy, falling back to the
     * main group when nothing matches.
     */
    public static String getAppGroup(String appid) {
        if (!AppGroup.isGrayUpgrade()) {
            return "defaultGroup";
        }
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getAccountId() == null || rc.getUserId() == null) {
            return AppGroup.getMainAppGroup(appid);
        }
        String userid = rc.getUserId();
        String accountid = rc.getAccountId();

        log.info("GrayStrategy.getAppGroup: accountid=" + accountid + " , uid=" + userid + ",appid=" + appid);

        String allKey = getKey(ALL, accountid);
        String appKey = getKey(appid, accountid);

        // A wildcard-app entry for the account takes precedence over an app-specific one; isAllApp
        // records which key the group must be read from.
        Map<String, Set<String>> accountSetStrategy = userStrategyMaps.get(allKey);
        boolean isAllApp = accountSetStrategy != null;
        if (accountSetStrategy == null) {
            accountSetStrategy = userStrategyMaps.get(appKey);
        }

        if (accountSetStrategy != null) {
            Set<String> userSet = accountSetStrategy.get(accountid);
            // Matches when the set holds the user id or the wildcard, so a set such as {u1, *}
            // matches any user of that account.
            if (userSet != null && (userSet.contains(userid) || userSet.contains(ALL))) {
                String groupid = isAllApp ? appGrayGroups.get(allKey) :  appGrayGroups.get(appKey);
                log.info("GrayStrategy.getAppGroup" + groupid);
                return groupid;
            }
        }
        return AppGroup.getMainAppGroup(appid);
    }

    /**
     * With a wildcard-app entry, a matching user gets every registered app mapped to that one
     * group. Otherwise each appid_accountid key whose set holds the user adds one appid entry, and
     * a non-matching user gets an empty map.
     */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        Map<String, String> appGroup = new HashMap<>(2);
        String allKey = getKey(ALL, accountId);
        if (userStrategyMaps.containsKey(allKey)) {
            Set<String> userSet = userStrategyMaps.get(allKey).get(accountId);
            if (userSet != null && (userSet.contains(userId) || userSet.contains(ALL))) {
                return getAllAPPGourp(appGrayGroups.get(allKey));
            }
        } else {
            userStrategyMaps.forEach((appkey, accountSetStrategy) -> {
                Set<String> userSet = accountSetStrategy.get(accountId);
                if (userSet != null && appkey.endsWith("_" + accountId) && (userSet.contains(userId) || userSet.contains(ALL))) {
                    String group = appGrayGroups.get(appkey);
                    // Strips the trailing _accountId to recover the appid: for key fi_acc1 and
                    // account acc1, 7 minus 4 minus 1 keeps the first 2 characters, fi.
                    String appid = appkey.substring(0, appkey.length() - accountId.length() - 1);
                    appGroup.put(appid, group);
                }
            });
        }
        return appGroup;
    }

    /**
     * Works like the user overload, but an account qualifies whenever its user set is non-empty,
     * whatever users it holds.
     */
    public static Map<String, String> getUserAppGroup(String accountId) {
        Map<String, String> appGroup = new HashMap<>(2);
        String allKey = getKey(ALL, accountId);
        if (userStrategyMaps.containsKey(allKey)) {
            Set<String> userSet = userStrategyMaps.get(allKey).get(accountId);
            if (userSet != null && userSet.size() > 0) {
                return getAllAPPGourp(appGrayGroups.get(allKey));
            }
        } else {
            userStrategyMaps.forEach((appkey, accountSetStrategy) -> {
                Set<String> userSet = accountSetStrategy.get(accountId);
                if (userSet != null && appkey.endsWith("_" + accountId) && userSet.size() > 0) {
                    String group = appGrayGroups.get(appkey);
                    String appid = appkey.substring(0, appkey.length() - accountId.length() - 1);
                    appGroup.put(appid, group);
                }
            });
        }
        return appGroup;
    }

    private static Map<String, String> getAllAPPGourp(String group) {
        Cluster.RegiestAppids rappids = Cluster.getClusterRegiestAppIds();
        // A registration list that did not come from cache clears every cached group, so mappings
        // are rebuilt against the current appids.
        if (!rappids.isFromcache()) {
            allAppGroupCache.clear();
        }
        // Memoizes one map per group name, in which every registered appid points to that same
        // group.
        return allAppGroupCache.computeIfAbsent(group, k -> {
            HashMap<String, String> m = new HashMap<>(2);
            rappids.getAppids().forEach(appid -> {
                m.put(appid, group);
            });
            return m;
        });
    }

    /**
     * Expected JSON: keys are appid:group pairs separated by comma or semicolon, and values map
     * comma- or semicolon-separated account ids to user id lists. For example
     * {"a1:g1,a2:g2":{"acc1":["u1"]}} yields a1_acc1 to g1 and a2_acc1 to g2, both pointing at
     * {acc1: {u1}}.
     */
    public static void initStrategy() {
        String strategyStr = System.getProperty(GRAPSTRATEGY_KEY);
        // When the property is absent, the maps loaded earlier are kept. Parse errors are caught
        // and logged here rather than thrown, including those raised from the change listener.
        if (strategyStr != null) {
            try {
                // The installed extension may rewrite the raw strategy text before it is parsed.
                strategyStr = GrayUpdateExtension.getExtension().preHandleGrayStrategy(strategyStr);
                Map<String, Map<String, List<String>>> _userStrategyMaps =
                        (Map) JSONUtils.cast(strategyStr, ConcurrentHashMap.class, new Class[] { String.class, ConcurrentHashMap.class });
                userStrategyMaps.clear();
                appGrayGroups.clear();
                _userStrategyMaps.forEach((appids_str, accountidsMap) -> {
                    String[] appids = appids_str.split(",|;");
                    Map<String, Set<String>> accountMapSet = new ConcurrentHashMap<>(2);
                    accountidsMap.forEach((k, v) -> {
                        Set<String> userSet = new HashSet<>();
                        // A single entry starting with the bitset prefix is replaced by the ids it
                        // decodes; if decoding fails, the error is logged and the prefixed string
                        // itself stays as the only user entry.
                        if (v.size() == 1 && v.get(0).startsWith(USERBITSET_PRE)) {
                            try {
                                v = getUserSet(v.get(0));
                            } catch (Exception e1) {
                                log.error("GrayStrategy parse strategy error," + v, e1);
                            }
                        }
                        userSet.addAll(v);
                        // Every account named in one spec shares this same Set instance.
                        String[] accountids = k.split(",|;");
                        for (String accountid : accountids) {
                            accountMapSet.put(accountid, userSet);
                        }
                    });

                    for (String appidPair : appids) {
                        // Splits an app spec such as fi:g1 into appid fi and group g1.
                        String[] appPair = appidPair.split(":");
                        String appid = appPair[0];
                        String appGroup = appPair[1];
                        accountMapSet.forEach((accountid, userSet) -> {
                            String key = getKey(appid, accountid);
                            appGrayGroups.put(key, appGroup);
                            // Each key points to the whole account map of its strategy entry,
                            // which is why lookups then index it by accountid again.
                            userStrategyMaps.put(key, accountMapSet);
                        });
                    }
                });
            } catch (Exception e) {
                log.error("GrayStrategy parse strategy error,", e);
            }
        }
    }

    /**
     * Strips the prefix, decodes the rest into a roaring id set and turns each long id into its
     * decimal string.
     */
    private static List<String> getUserSet(String string) throws IOException {
        List<String> userlist = new ArrayList<>(2);
        string = string.substring(USERBITSET_PRE.length());
        LongIdSet result = LongIdSetFactory.deSeriablize(string);
        Set<Long> lset = result.getAll();
        lset.forEach((lv) -> {
            userlist.add(String.valueOf(lv));
        });
        return userlist;
    }

    /**
     * Builds the shared map key: fi and acc1 give fi_acc1, and the wildcard gives *_acc1.
     */
    private static String getKey(String appid, String accountid) {
        return appid + "_" + accountid;
    }
}
