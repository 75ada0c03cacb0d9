/*
 * Streams a temp file whose bytes are stored as fields of one Redis hash, fetching each field with
 * HGET only after the previous chunk has been used up. The read methods take bytes from the
 * current chunk. fill moves through the field queue in order, and fetch borrows and returns a
 * connection for each chunk. available reports the totalSize given to the constructor minus the
 * bytes returned so far, not the bytes already fetched.
 */
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

import kd.bos.api.Probe;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.redis.JedisClient;

import redis.clients.jedis.util.SafeEncoder;

/**
 * 分片临时文件的读取流：按队列顺序逐个读取 hash 字段 splitData_N，用到时才去 Redis 取
 */
class MyInputStream extends InputStream {

    /**
     * Encoded once from the id; every field is read from this single hash key.
     */
    private final byte[] key;
    private final Queue<String> fields;
    /**
     * Counts down from totalSize as bytes are returned; close sets it to 0.
     */
    private int remaining;
    /**
     * Starts empty so the first read finds pos 0 >= length 0 and fetches the first field.
     */
    private byte[] chunk = new byte[0];
    private int pos;

    MyInputStream(String id, Queue<String> fields, int totalSize) {
        this.key = SafeEncoder.encode(id);
        this.fields = fields;
        this.remaining = totalSize;
    }

    @Override
    public int available() {
        return remaining;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        // Only reached after fill confirmed at least one unread byte in the current chunk.
        remaining--;
        return chunk[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // A single read never spans two fields, e.g. len 100 with 30 bytes left in the chunk
        // returns 30, and the next call fetches the next field.
        int n = Math.min(len, chunk.length - pos);
        System.arraycopy(chunk, pos, b, off, n);
        pos += n;
        remaining -= n;
        return n;
    }

    @Override
    public void close() {
        // Emptying the queue makes later reads return -1 without going to Redis.
        fields.clear();
        chunk = new byte[0];
        pos = 0;
        remaining = 0;
    }

    /** 当前分片读完时取下一个分片；没有分片了返回 false */
    private boolean fill() throws IOException {
        // A loop rather than an if, so a zero-length field value is skipped and the next field
        // fetched.
        while (pos >= chunk.length) {
            String field = fields.poll();
            if (field == null) {
                return false;
            }
            chunk = fetch(field);
            pos = 0;
        }
        return true;
    }

    private byte[] fetch(String field) throws IOException {
        CacheLimiter.checkCount();
        Probe.touch("redis");
        JedisClient jedis = TempFileJedisUtil.getJedis().jedis;
        boolean isBroken = false;
        byte[] data;
        try {
            data = jedis.getJedis().hget(key, SafeEncoder.encode(field));
        } catch (RuntimeException e) {
            // Flags the connection so release disconnects it; the finally block returns the
            // connection on both the success and failure paths.
            isBroken = true;
            throw new IOException("read tempfile chunk " + field + " failed", e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
        // 分片已过期或被删除
        if (data == null) {
            throw new IOException("tempfile chunk " + field + " of " + SafeEncoder.encode(key) + " is missing");
        }
        return data;
    }
}
