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
        prop("appgroup.main", "demomain");
        prop("appgroup.current", "demonode");
        strategy("{\"fi:demoa,hr:demoa\": {\"demoacc1;demoacc9\": [\"11\"]}}");
        GrayAppGroupStrategy rpc = new GrayAppGroupStrategy();

        context("demoacc1", "11");
        assertEquals("demoa", GrayStrategy.getAppGroup("fi"));
        assertEquals("demoa", rpc.getAppGroup("hr"));
        assertEquals("demomain", rpc.getAppGroup("gl"));
        assertEquals("demonode", rpc.getRegisterAppName("fi"));

        context("demoacc1", "12");
        assertEquals("demomain", GrayStrategy.getAppGroup("fi"));
        context("demoacc1", null);
        assertEquals("demomain", GrayStrategy.getAppGroup("fi"));
    }

    @Test
    public void outsideGrayUpgradeAnswersDefaultGroup() {
        prop("appgroup.grayupgrade", "false");
        strategy("{\"fi:demoa\": {\"demoacc1\": [\"11\"]}}");
        context("demoacc1", "11");
        assertEquals("defaultGroup", GrayStrategy.getAppGroup("fi"));
    }

    @Test
    public void userAppGroupListsAppsOfUserAndAccount() {
        strategy("{\"fi:demob,hr:demob\": {\"demoacc2\": [\"21\"]}}");
        assertEquals(groups("demob", "fi", "hr"), GrayStrategy.getUserAppGroup("21", "demoacc2"));
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("22", "demoacc2"));
        assertEquals(groups("demob", "fi", "hr"), GrayStrategy.getUserAppGroup("demoacc2"));
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("demoacc0"));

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
        prop("cluster.appids", "fi, hr,demoapp");
        strategy("{\"*:demos\": {\"demoacc3\": [\"*\"]}, \"fi:demof\": {\"demoacc3\": [\"31\"]}}");
        context("demoacc3", "31");
        assertEquals("demos", GrayStrategy.getAppGroup("fi"));
        assertEquals(groups("demos", "fi", "hr", "demoapp"), GrayStrategy.getUserAppGroup("99", "demoacc3"));
        assertEquals(groups("demos", "fi", "hr", "demoapp"), GrayStrategy.getUserAppGroup("demoacc3"));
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

        strategy("{\"fi:demou\": {\"demoacc5\": [\"userbitset:" + text + "\"]}}");
        assertEquals(groups("demou", "fi"), GrayStrategy.getUserAppGroup(String.valueOf((1L << 40) + 1), "demoacc5"));
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("6", "demoacc5"));
    }

    @Test
    public void appEntryWithoutGroupFailsParse() {
        strategy("{\"fi:demoa\": {\"demoacc4\": [\"41\"]}}");
        assertEquals(groups("demoa", "fi"), GrayStrategy.getUserAppGroup("41", "demoacc4"));
        strategy("{\"fi\": {\"demoacc4\": [\"41\"]}}");
        assertEquals(Collections.emptyMap(), GrayStrategy.getUserAppGroup("41", "demoacc4"));
    }
}
