/*
 * Validates local file paths given as strings and returns them normalized.
 */
package kd.bos.util;

import java.nio.file.Paths;

/**
 * 文件路径工具
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 规范化本地文件路径；含 ".." 段（路径穿越）或空字符的路径抛 IllegalArgumentException
     */
    public static String checkFileUrl(String path) {
        if (path == null || path.isEmpty() || path.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("invalid file path: " + path);
        }
        // Backslashes count as separators for this check on every platform, so "a\..\b" is
        // rejected even where '\' is an ordinary file-name character. Absolute paths are allowed.
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("invalid file path: " + path);
            }
        }
        // normalize drops "." segments and repeated separators, so "a/./b//c" gives "a/b/c" where
        // '/' is the separator.
        return Paths.get(path).normalize().toString();
    }
}
