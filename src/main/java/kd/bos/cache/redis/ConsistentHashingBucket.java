/*
 * Places each bucket name at 160 points on a ring of 64-bit murmur3 hashes, kept sorted in a
 * TreeMap. A key goes to the first point at or after its own hash, wrapping to the lowest point.
 * The hash function and UTF-8 encoding are fixed, so placement depends only on the bucket list and
 * the key. Adding or removing a bucket moves only the keys near its points.
 */
package kd.bos.cache.redis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * 一致性哈希分桶：同一个键在任何 JVM 上都落到同一个桶
 */
public class ConsistentHashingBucket {

    /** 每个桶在环上的虚拟节点数，使键分布均匀 */
    private static final int VIRTUAL_NODES = 160;

    private static final HashFunction HASH = Hashing.murmur3_128();

    private final List<String> buckets;

    private final TreeMap<Long, String> ring = new TreeMap<>();

    public ConsistentHashingBucket(List<String> buckets) {
        // The copy is made before building the ring, so later changes to the caller's list affect
        // neither getBuckets nor the ring.
        this.buckets = Collections.unmodifiableList(new ArrayList<>(buckets));
        for (String bucket : this.buckets) {
            for (int i = 0; i < VIRTUAL_NODES; i++) {
                // Each point is named "bucket#i"; if two points hash to the same value, the bucket
                // put later owns it.
                ring.put(hash(bucket + "#" + i), bucket);
            }
        }
    }

    /**
     * 没有桶时返回 null
     */
    public String getBucket(String key) {
        if (ring.isEmpty()) {
            return null;
        }
        Map.Entry<Long, String> entry = ring.ceilingEntry(hash(key));
        // ceilingEntry is null when the key hashes above the highest point; the ring then wraps to
        // its lowest point.
        return entry != null ? entry.getValue() : ring.firstEntry().getValue();
    }

    public Collection<? extends String> getBuckets() {
        return buckets;
    }

    private static long hash(String text) {
        // asLong takes the first eight bytes of the 128-bit murmur3 result.
        return HASH.hashString(text, StandardCharsets.UTF_8).asLong();
    }
}
