/*
 * Implements LongIdSet over a 64-bit roaring bitmap, delegating membership, insertion and
 * cardinality to the bitmap and string serialization to the RoaringUtils helper.
 */
package kd.bos.framework.gray;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.roaringbitmap.longlong.LongIterator;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class RoaringLongIdSet implements LongIdSet {

    private Roaring64NavigableMap map;

    protected RoaringLongIdSet() {
        map = new Roaring64NavigableMap();
    }

    protected RoaringLongIdSet(Roaring64NavigableMap map) {
        this.map = map;
    }

    /**
     * Copies every id into a new HashSet, so cost and memory grow with the set's size, and changes
     * to the returned set leave the bitmap untouched.
     */
    @Override
    public Set<Long> getAll() {
        Set<Long> set = new HashSet<>(2);
        LongIterator li = map.getLongIterator();
        while (li.hasNext()) {
            set.add(li.next());
        }
        return set;
    }

    @Override
    public void add(long user) {
        map.addLong(user);
    }

    @Override
    public long count() {
        return map.getLongCardinality();
    }

    @Override
    public String toSeriablizeString() throws IOException {
        return RoaringUtils.seriablize(map);
    }

    @Override
    public boolean exist(long user) {
        return map.contains(user);
    }
}
