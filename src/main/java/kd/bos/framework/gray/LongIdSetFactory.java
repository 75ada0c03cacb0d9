/*
 * Creates and converts LongIdSet instances backed by roaring bitmaps to and from strings;
 * serializing a null set returns null rather than throwing.
 */
package kd.bos.framework.gray;

import java.io.IOException;

public class LongIdSetFactory {

    public static LongIdSet createLong() {
        return new RoaringLongIdSet();
    }

    public static LongIdSet deSeriablize(String str) throws IOException {
        return new RoaringLongIdSet(RoaringUtils.deseriablize(str));
    }

    public static String seriablize(LongIdSet bset) throws IOException {
        if (bset == null) {
            return null;
        } else {
            return bset.toSeriablizeString();
        }
    }

}
