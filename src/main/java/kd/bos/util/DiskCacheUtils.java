/*
 * Stores byte streams on local disk under keys turned into file names, with an optional expiry
 * kept in a separate file of the same name. Writes go through prepare, which runs a throttled
 * purge of expired keys and deletes the key's old expiry. Reads check exists first, and exists
 * deletes a key whose expiry has passed. A key with no expiry file never expires.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 本地磁盘键值存储，可设过期时间：值存在 data/，过期时刻（毫秒）存在 ttl/，文件名为 URL 编码的键。
 * 目录取设置 diskcache.dir，默认 ${java.io.tmpdir}/diskcache；过期的键在读取时和每分钟一次的清理中删除
 */
public class DiskCacheUtils {

    /**
     * Resolved once at class load; changing diskcache.dir afterwards has no effect.
     */
    private static final Path ROOT = Paths.get(System.getProperty("diskcache.dir",
        Paths.get(System.getProperty("java.io.tmpdir"), "diskcache").toString())).toAbsolutePath();
    private static final Path DATA = ROOT.resolve("data");
    private static final Path TTL = ROOT.resolve("ttl");
    private static final long PURGE_INTERVAL_MS = 60_000L;
    /**
     * Starts at 0, so the first write after startup always purges.
     */
    private static final AtomicLong lastPurge = new AtomicLong();

    private DiskCacheUtils() {
    }

    /** 写入值（读完并关闭 in），原有的过期时间作废 */
    public static void cacheData(String key, InputStream in) {
        // try-with-resources closes the caller's stream even if preparing the directory or copying
        // fails.
        try (InputStream src = in) {
            Path data = prepare(key);
            Files.copy(src, data, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("disk cache write failed, key: " + key, e);
        }
    }

    /** 返回写入值的输出流，原有的过期时间作废 */
    public static OutputStream cacheOutputStream(String key) {
        // The caller owns the returned stream and must close it; until then, readers may see
        // partial data.
        try {
            return Files.newOutputStream(prepare(key));
        } catch (IOException e) {
            throw new UncheckedIOException("disk cache write failed, key: " + key, e);
        }
    }

    public static void setTimeout(String key, int seconds) {
        try {
            Files.createDirectories(TTL);
            // Computed in long arithmetic, so large second counts do not overflow int: 30 seconds
            // at 1,000,000 ms gives 1,030,000. Nothing checks that the data file exists, and zero
            // or negative seconds make the key expired on the next read.
            long expireAt = System.currentTimeMillis() + seconds * 1000L;
            Files.write(TTL.resolve(fileName(key)), Long.toString(expireAt).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new UncheckedIOException("disk cache set timeout failed, key: " + key, e);
        }
    }

    public static boolean exists(String key) {
        String name = fileName(key);
        if (!Files.isRegularFile(DATA.resolve(name))) {
            return false;
        }
        // Expired keys are deleted here, so exists has a side effect on disk.
        if (isExpired(name)) {
            delete(name);
            return false;
        }
        return true;
    }

    /** 值的输入流；不存在或已过期时返回 null */
    public static InputStream getData(String key) {
        if (!exists(key)) {
            return null;
        }
        try {
            return Files.newInputStream(DATA.resolve(fileName(key)));
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("disk cache read failed, key: " + key, e);
        }
    }

    public static void remove(String key) {
        delete(fileName(key));
    }

    private static Path prepare(String key) throws IOException {
        purgeExpired();
        String name = fileName(key);
        Files.createDirectories(DATA);
        // Removing the old expiry before writing makes the rewritten value permanent until
        // setTimeout is called again.
        Files.deleteIfExists(TTL.resolve(name));
        return DATA.resolve(name);
    }

    private static String fileName(String key) {
        // URL encoding turns '/' and '\' into %2F and %5C, so each key maps to one file name
        // directly inside DATA and TTL. "." and ".." pass through encoding unchanged, hence the
        // explicit check, which also rejects the empty key.
        String name = URLEncoder.encode(key, StandardCharsets.UTF_8);
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("invalid disk cache key: " + key);
        }
        return name;
    }

    private static boolean isExpired(String name) {
        try {
            String s = new String(Files.readAllBytes(TTL.resolve(name)), StandardCharsets.US_ASCII).trim();
            // Because of <=, a key counts as expired from its stored millisecond onward. A missing
            // or unparsable expiry file counts as not expired.
            return Long.parseLong(s) <= System.currentTimeMillis();
        } catch (IOException | NumberFormatException e) {
            // 没有过期时间，或正在写入
            return false;
        }
    }

    private static void delete(String name) {
        try {
            Files.deleteIfExists(DATA.resolve(name));
            Files.deleteIfExists(TTL.resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException("disk cache remove failed: " + name, e);
        }
    }

    /** 每分钟至多一次，删除所有已过期的键 */
    private static void purgeExpired() {
        long now = System.currentTimeMillis();
        long last = lastPurge.get();
        // The conditions short-circuit: first the interval check, then compareAndSet, so only one
        // of several racing threads purges. lastPurge advances even when TTL does not exist yet.
        if (now - last < PURGE_INTERVAL_MS || !lastPurge.compareAndSet(last, now) || !Files.isDirectory(TTL)) {
            return;
        }
        try (DirectoryStream<Path> ttls = Files.newDirectoryStream(TTL)) {
            for (Path ttl : ttls) {
                String name = ttl.getFileName().toString();
                if (isExpired(name)) {
                    // Only keys that have an expiry file are visited; data files without one are
                    // never purged.
                    delete(name);
                }
            }
        } catch (IOException | UncheckedIOException e) {
            // 清理失败不影响本次写入，下次再清理
        }
    }
}
