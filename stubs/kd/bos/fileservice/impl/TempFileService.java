package kd.bos.fileservice.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 替身：代替文件服务器的临时文件区。文件存放在本机目录（设置 fileserver.tempfile.dir，
 * 默认 ${java.io.tmpdir}/fileserver）下，路径即文件服务器路径；/tempfile/yyyyMMddHH 按过期时间分目录，
 * 每次上传时删除已过期的目录
 */
public class TempFileService implements FileService {

    private static final Log logger = LogFactory.getLog(TempFileService.class);

    private static final String DIR = "fileserver.tempfile.dir";

    private final Path root = Paths.get(System.getProperty(DIR,
        Paths.get(System.getProperty("java.io.tmpdir"), "fileserver").toString())).toAbsolutePath().normalize();

    @Override
    public boolean supportTempfile() {
        try {
            Files.createDirectories(root);
            return Files.isWritable(root);
        } catch (IOException e) {
            logger.warn("fileserver tempfile dir " + root + " is not usable", e);
            return false;
        }
    }

    @Override
    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    @Override
    public List<String> upload(FileItem[] items) {
        purgeExpired();
        List<String> paths = new ArrayList<>(items.length);
        for (FileItem item : items) {
            Path target = resolve(item.getPath());
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.uploadFailed, item.getPath());
            }
            paths.add(item.getPath());
        }
        return paths;
    }

    @Override
    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.deleteFailed, path);
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, path);
        }
    }

    /** 文件服务器路径转为本地路径，不允许跳出根目录 */
    private Path resolve(String path) {
        Path p = root.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root) || p.equals(root)) {
            throw new IllegalArgumentException("invalid fileserver path: " + path);
        }
        return p;
    }

    /** 删除 /tempfile 下过期时间（目录名 yyyyMMddHH）早于当前小时的目录 */
    private void purgeExpired() {
        Path tempDir = root.resolve("tempfile");
        if (!Files.isDirectory(tempDir)) {
            return;
        }
        String now = DateTimeFormatter.ofPattern("yyyyMMddHH").format(LocalDateTime.now());
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(tempDir, "??????????")) {
            for (Path dir : dirs) {
                if (dir.getFileName().toString().compareTo(now) < 0) {
                    deleteTree(dir);
                }
            }
        } catch (IOException e) {
            logger.warn("purge expired tempfiles failed", e);
        }
    }

    private void deleteTree(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(f);
            }
        }
    }
}
