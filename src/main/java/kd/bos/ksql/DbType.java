/*
 * Keeps one fixed table of database names and integer codes, filled once in the static block, and
 * both lookups scan it linearly in insertion order.
 */
package kd.bos.ksql;

import java.util.LinkedHashMap;
import java.util.Map;

/** KSQL 数据库类型编码与名称的互查 */
public class DbType {

    /**
     * LinkedHashMap keeps insertion order, and each code appears once, so getName finds at most
     * one name.
     */
    private static final Map<String, Integer> CODES = new LinkedHashMap<>();

    static {
        CODES.put("Oracle", 2);
        CODES.put("PostgreSQL", 5);
        CODES.put("MySQL", 6);
        CODES.put("DM", 11);
        CODES.put("GS", 12);
        CODES.put("GS100", 13);
        CODES.put("GaussDB", 14);
        CODES.put("KingBase", 15);
        CODES.put("Vastbase", 16);
        CODES.put("TDSQL", 17);
        CODES.put("GBase", 18);
        CODES.put("TiDB", 19);
        CODES.put("YasDB", 20);
    }

    private DbType() {
    }

    /** 名称不区分大小写；未知或 null 返回 -1 */
    public static int getValue(String name) {
        for (Map.Entry<String, Integer> e : CODES.entrySet()) {
            // equalsIgnoreCase with a null argument returns false, so getValue(null) falls through
            // to -1, while "mysql" matches MySQL and yields 6.
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return -1;
    }

    /** 未知编码返回 null */
    public static String getName(int code) {
        for (Map.Entry<String, Integer> e : CODES.entrySet()) {
            if (e.getValue() == code) {
                return e.getKey();
            }
        }
        return null;
    }
}
