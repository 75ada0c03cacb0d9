package kd.bos.framework.gray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.framework.gray.impl.GrayAppGroupStrategy;
import kd.bos.instance.GrayUpdateExtension;
import kd.bos.testutil.SystemProperties;

public class GrayStrategyTest {

    private final Map<String, String> saved = new HashMap<>();
    private final RequestContext before = RequestContext.get();

    private void prop(String key, String value) {
        if (!saved.containsKey(key)) {
            saved.put(key, System.getProperty(key));
        }
        SystemProperties.setOrClear(key, value);
    }

    private void strategy(String json) {
        prop("upgrade.graystrategy", json);
        GrayStrategy.initStrategy();
    }

    private static void context(String accountId, String userId) {
        RequestContext rc = RequestContext.create();
        rc.setAccountId(accountId);
        rc.setUserId(userId);
    }

    private static Map<String, String> groups(String group, String... appids) {
        Map<String, String> m = new HashMap<>();
        for (String appid : appids) {
            m.put(appid, group);
        }
        return m;
    }

    @After
    public void restore() {
        saved.forEach(SystemProperties::setOrClear);
        GrayStrategy.initStrategy();
        RequestContext.set(before);
    }

    @Test
    public void routesUserOfContextToGrayGroup() {
        assertTrue(GrayUpdateExtension.getExtension() instanceof StdGrayUpdateExtension);
        prop("appgroup.grayupgrade", "true");
        prop("appgroup.main", "g10main");
        prop("appgroup.current", "g10node");
        strategy("{\"fi:g10a,hr:g10a\": {\"g10acc1;g10acc9\": [\"11\"]}}");
        GrayAppGroupStrategy rpc = new GrayAppGroupStrategy();

        context("g10acc1", "11");
        assertEquals("g10a", GrayStrategy.getAppGroup("fi"));
        assertEquals("g10a", rpc.getAppGroup("hr"));
        assertEquals("g10main", rpc.getAppGroup("gl"));
        assertEquals("g10node", rpc.getRegisterAppName("fi"));

        context("g10acc1", "12");
        assertEquals("g10main", GrayStrategy.getAppGroup("fi"));
        context("g10acc1", null);
        assertEquals("g10main", GrayStrategy.getAppGroup("fi"));
    }

    @Test
    public void outsideGrayUpgradeAnswersDefaultGroup() {
        prop("appgroup.grayupgrade", "false");
        strategy("{\"fi:g10a\": {\"g10acc1\": [\"11\"]}}");
        context("g10acc1", "11");
        assertEquals("defaultGroup", GrayStrategy.getAppGroup("fi"));
    }

    @Test
    public void userAppGroupListsAppsOfUserAndAccount() {
        strategy("{\"fi:g10b,hr:g10b\": {\"g10acc2\": [\"21\"]}}");
        assertEquals(groups("g10b", "fi", "hr"), GrayStrategy.getUserAppGroup("21", "g10acc2"));
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("22", "g10acc2"));
        assertEquals(groups("g10b", "fi", "hr"), GrayStrategy.getUserAppGroup("g10acc2"));
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("g10acc0"));

        // accounts of different id lengths in one entry: each names only its own apps
        strategy("{\"bd:grayC\": {\"4004;40055\": [\"4001\"]}}");
        assertEquals(groups("grayC", "bd"), GrayStrategy.getUserAppGroup("4001", "4004"));
        assertEquals(groups("grayC", "bd"), GrayStrategy.getUserAppGroup("4001", "40055"));
        assertEquals(groups("grayC", "bd"), GrayStrategy.getUserAppGroup("4004"));
        assertEquals(groups("grayC", "bd"), GrayStrategy.getUserAppGroup("40055"));
    }

    @Test
    public void starStrategyCoversRegisteredAppsAndTakesPrecedence() {
        prop("appgroup.grayupgrade", "true");
        prop("cluster.appids", "fi, hr,g10app");
        strategy("{\"*:g10s\": {\"g10acc3\": [\"*\"]}, \"fi:g10f\": {\"g10acc3\": [\"31\"]}}");
        context("g10acc3", "31");
        assertEquals("g10s", GrayStrategy.getAppGroup("fi"));
        assertEquals(groups("g10s", "fi", "hr", "g10app"), GrayStrategy.getUserAppGroup("99", "g10acc3"));
        assertEquals(groups("g10s", "fi", "hr", "g10app"), GrayStrategy.getUserAppGroup("g10acc3"));
    }

    @Test
    public void userbitsetEntryHoldsIdsOfBitmap() throws Exception {
        LongIdSet ids = LongIdSetFactory.createLong();
        ids.add(5L);
        ids.add((1L << 40) + 1);
        String text = LongIdSetFactory.seriablize(ids);
        assertTrue(text, text.matches("[A-Za-z0-9+/=]+"));
        LongIdSet back = LongIdSetFactory.deSeriablize(text);
        assertEquals(new HashSet<>(Arrays.asList(5L, (1L << 40) + 1)), back.getAll());
        assertEquals(2, back.count());
        assertNull(LongIdSetFactory.seriablize(null));

        strategy("{\"fi:g10u\": {\"g10acc5\": [\"userbitset:" + text + "\"]}}");
        assertEquals(groups("g10u", "fi"), GrayStrategy.getUserAppGroup(String.valueOf((1L << 40) + 1), "g10acc5"));
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("6", "g10acc5"));
    }

    @Test
    public void appEntryWithoutGroupFailsParse() {
        strategy("{\"fi:g10a\": {\"g10acc4\": [\"41\"]}}");
        assertEquals(groups("g10a", "fi"), GrayStrategy.getUserAppGroup("41", "g10acc4"));
        strategy("{\"fi\": {\"g10acc4\": [\"41\"]}}");
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("41", "g10acc4"));
    }
}
