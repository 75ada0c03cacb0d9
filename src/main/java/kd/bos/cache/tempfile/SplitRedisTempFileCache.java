/*
 * Stores temporary files in Redis as one hash per file id. The content is cut into chunks kept
 * under fields splitData_0, splitData_1 and so on, beside fields for the file name, the
 * comma-joined list of chunk fields and the total byte count. Every save and saveAsUrl overload
 * ends in saveAsId, which writes the hash and returns its id; the url forms pair that id with the
 * connection's config key. Reads go through get, which loads the metadata and builds a stream over
 * the chunk list. compress reads several stored files back, zips them in a local temp directory
 * and stores the zip as a new entry.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

import kd.bos.api.Probe;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.util.FileUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.zip.ZipOutputStream;

import redis.clients.jedis.util.SafeEncoder;

/**
 * 使用分片存储的redis来存储临时文件
 * */
public class SplitRedisTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {
	/**
	 * Prefix for the url in error messages and in the FileNotFoundException raised while zipping.
	 */
	private static final String URL_ = "url: ";
	/**
	 * Local directory under the JVM temp dir where compress builds zip files before storing them;
	 * getFileUrl creates it when missing.
	 */
	private static final String zipTempDir = System.getProperty("java.io.tmpdir") + "/ierpupload";
	private static final Log logger = LogFactory.getLog(SplitRedisTempFileCache.class);

	//分片数据大小，单位:M
	private static final String TEMPFILE_REDIS_SPLITE_SIZE = "redis.tempfile.splite.size";

	/**
	 * Names of the hash fields that hold metadata; get reads them through the same constants, so
	 * changing a value leaves entries already in Redis unreadable.
	 */
	private static final String FILENAME = "fileName";
	private static final String SPLITDATAKEYS = "splitDataKeys";
	private static final String TOTALSIZE = "toalSize";
	/**
	 * A chunk field is this prefix plus a zero-based index, for example splitData_0 for the first
	 * chunk.
	 */
	private static final String SPLITDATAKEY_PREFIX = "splitData_";

	@Override
	public String saveAsUrl(String filename, InputStream in, int timeout) {
		// checkFile returns the stream to use, so the reassigned value replaces the caller's
		// stream from here on.
		timeout = checkTimeout(timeout);
		in = checkFile(in, filename);
		TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
		String id = saveAsId(jedisInfo, filename, in, timeout);
		// The url carries the config key of the connection that was used, so later reads can
		// locate the same store.
		return makeUrl(jedisInfo.configKey, id);
	}

	@Override
	public String saveAsUrl(String filename, byte[] bytes, int timeout) {
		// The stream wraps the array in memory; the catch exists only because openBufferedStream
		// declares IOException.
		InputStream in = null;
		try {
			in = ByteSource.wrap(bytes).openBufferedStream();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
		return saveAsUrl(filename, in, timeout);
	}

	/**
	 * Writes the placeholder field and sets the expiry, stores the chunks, then writes the
	 * metadata fields, and returns the id they were written under.
	 */
	private String saveAsId(TempFileJedisUtil.JedisInfo jedisInfo, String filename, InputStream in, int timeout) {
		timeout = toExpireTime(timeout);
		
		JedisClient jedis = jedisInfo.jedis;
		boolean isBroken = false;
		String id = createId();
		byte[] key = SafeEncoder.encode(id);
		
		try {
			//文件大小
			int length = in.available();
			checkMaxsize(filename, length);
			//文件总长度
			length = 0;
			
			byte [] mapKey;
			String mapKeyStr;

			//存放每个文件分段的key值，用于获取文件的redisCache的key用
			List<String> splitDataKeys = new ArrayList<>(10);

			//文件分割大小，单位M
			int spliteSize = Integer.parseInt(System.getProperty(TEMPFILE_REDIS_SPLITE_SIZE, "10")) * 1024 * 1024;

			//buffer to save file data
			final byte[] buffer = new byte[spliteSize];

			//分隔后的数据长度
			int len;

			//分片存储时，每片的key:splitData_{dataIndex}
			int splitTime = 0;
			len = -1;

			CacheLimiter.checkCount();
			Probe.touch("redis");
			// 业务Hash必须包含1个字段,保证jedis.expire设置命令能成功
			jedisInfo.jedis.hsetnx(id, "mapKey-placeholder", "");
			// expire returns 1 only when the key exists, which is why the placeholder field is
			// written first; any other result aborts the save and the catch deletes the id.
			if (jedisInfo.jedis.expire(key, timeout) != 1) {
				throw new KDException(BosErrorCode.redisWrite,"redis set timeout error! id=" + id);
			}
			//split and store the file
			while( (len = in.read(buffer)) != -1){
				mapKeyStr = SPLITDATAKEY_PREFIX + splitTime;
				mapKey = SafeEncoder.encode(mapKeyStr);

				//写入失败时换一个新id重试
				while (true) {
					CacheLimiter.checkCount();
					long stored = -1;
					Probe.touch("redis");
					//hsetnx:设置insert成功返回1，否则返回0.
					if (len == spliteSize) {
						CacheLimiter.checkCountTotalSize(buffer);
						stored = jedisInfo.jedis.hsetnx(key, mapKey, buffer);
					} else {
						byte[] bytes = new byte[len];
						System.arraycopy(buffer, 0, bytes, 0, len);
						CacheLimiter.checkCountTotalSize(bytes);
						stored = jedisInfo.jedis.hsetnx(key, mapKey, bytes);
					}

					// hsetnx returns 0 when the field already exists; the chunk is then retried
					// under a freshly generated id.
					if( stored != 0){
						length += len;
						splitTime++;
						//记录每部分保存的key值用于获取分隔后的文件用
						splitDataKeys.add(mapKeyStr);
						break;
					}
					id = createId();
					key = SafeEncoder.encode(id);
				}
			} //end while

			//将文件key值用逗号统一存起来
			StringBuilder splitDataKeysStr = new StringBuilder();
			String splitKey;
			// Joins the field names, giving e.g. "splitData_0,splitData_1,splitData_2"; an empty
			// file gives an empty string.
			for(int i = 0; i < splitDataKeys.size(); i++){
				splitKey = splitDataKeys.get(i);
				if(i != 0){
					splitDataKeysStr.append(',');
				}
				splitDataKeysStr.append(splitKey);
			}

			CacheLimiter.checkCount();
			Probe.touch("redis");
			// The file name is written after all chunks, and get treats a hash without it as
			// absent.
			jedisInfo.jedis.hsetnx(id, FILENAME, filename);
			CacheLimiter.checkCount();
			Probe.touch("redis");
			jedisInfo.jedis.hsetnx(id, SPLITDATAKEYS, splitDataKeysStr.toString());
			CacheLimiter.checkCount();
			Probe.touch("redis");
			jedisInfo.jedis.hsetnx(id, TOTALSIZE, String.valueOf(length));

			return id;
		} catch (Exception e) {
			// On any failure the client is released as broken and the hash under the current id is
			// deleted before rethrowing.
			isBroken = true;
			Probe.touch("redis");
			jedis.del(id);
			throw new KDException(BosErrorCode.redisWrite, "save key:" + id, e);
		} finally {
			TempFileJedisUtil.release(jedis, isBroken);
			// The input stream is closed on every path, so callers cannot reuse it after a save.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	@Override
	public Map<String, String> save(String filename, InputStream in, int timeout) {
		timeout = checkTimeout(timeout);
		in = checkFile(in, filename);
		TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
		Map<String, String> items = new HashMap<String, String>();
		// Returns the config key and id as separate entries instead of joining them into a url.
		items.put("configKey", jedisInfo.configKey);
		items.put("id", saveAsId(jedisInfo, filename, in, timeout));
		return items;
	}

	@Override
	public Map<String, String> save(String filename, byte[] bytes, int timeout) {
		InputStream in = null;
		try {
			in = ByteSource.wrap(bytes).openBufferedStream();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
		return save(filename, in, timeout);
	}

	@Override
	public Content download(HttpServletRequest request) {
		// The download paths pass isCheck true to getRealId, while the public get(configKey, id)
		// passes false.
		String id = request.getParameter("id");
		String configKey = request.getParameter("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey, id, true);
	}


	public Content download(Map<String, String> params) {
		String id = params.get("id");
		String configKey = params.get("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey, id, true);
	}

	
	@Override
	public Content get(String configKey, String id) {
		return get(configKey, id, false);
	}
	
	/**
	 * Resolves the id, reads the metadata fields and returns null when the entry has no file name;
	 * Redis errors become redisRead.
	 */
	private Content get(String configKey, String id, boolean isCheck) {
		

		id = getRealId(id, isCheck);

		TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
		JedisClient jedis = jedisInfo.jedis;
		boolean isBroken = false;
		String fileName = null;

		try {
			CacheLimiter.checkCount();
			Probe.touch("redis");
			if( null == (fileName = jedis.hget(id, FILENAME))){
				return null;
			}
			//分片存储数据的redisKey召回
			Probe.touch("redis");
			String splitDataKeys = jedis.hget(id, SPLITDATAKEYS);
			// The total size is parsed as an int; the chunk list is split on commas and empty
			// pieces are dropped, so an empty file yields an empty queue.
			int dataCount = Integer.parseInt(jedis.hget(id, TOTALSIZE));
			
			Queue<String> redisKeyQueue = new LinkedList<String>();
			for( String dataId : splitDataKeys.split(",")){
				if( StringUtils.isNotEmpty(dataId)){
					redisKeyQueue.offer(dataId);
				}
			}
			// The stream receives the hash id, the chunk fields in stored order and the total
			// size; the content length is taken from its available().
			InputStream in = new MyInputStream(id, redisKeyQueue, dataCount);
			return new Content(in.available(), in, fileName);
		} catch (Exception e) {
			isBroken = true;
			throw new KDException(BosErrorCode.redisRead, "get key:" + id + ", configKey:" + configKey, e);
		} finally {
			TempFileJedisUtil.release(jedis, isBroken);
		}
	}

	private  boolean exists(String configKey, String id) {
		TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
		JedisClient jedis = jedisInfo.jedis;
		boolean isBroken = false;
		try {
			CacheLimiter.checkCount();
			Probe.touch("redis");
			// Tests only whether the hash key exists, so this is true as soon as the placeholder
			// field is written.
			return jedis.exists(id);
		} catch (Exception e) {
			isBroken = true;
			throw new KDException(BosErrorCode.redisRead,
					"exists get key:" + id + ",configKey:" + configKey, e);
		} finally {
			TempFileJedisUtil.release(jedis, isBroken);
		}
	}

	/**
	 * 删除key
	 * */
	public void delete(String configKey, String id){
		TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
		JedisClient jedis = jedisInfo.jedis;
		boolean isBroken = false;
		try {
			CacheLimiter.checkCount();
			Probe.touch("redis");
			// One del removes the whole hash: all chunks and the metadata.
			jedis.del(id);
		} catch (Exception e) {
			isBroken = true;
			throw new KDException(BosErrorCode.redisRead,
					"delete get key:" + id + ",configKey:" + configKey, e);
		} finally {
			TempFileJedisUtil.release(jedis, isBroken);
		}
	}
	
	@Override
	public InputStream getInputStream(String url) {
		try {
			Map<String, String> urlParams = parseUrl(url);
			String id = urlParams.get("id");
			String configKey = urlParams.get("configKey");
			configKey = decodeConfigKey(configKey);
			// For a missing entry, get returns null, and the resulting exception is rethrown as
			// downloadFailed with the url.
			return get(configKey, id).getInputStream();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, URL_ + url, e);
		}
	}

	@Override
	public boolean exists(String url) {
		try {
			Map<String, String> urlParams = parseUrl(url);
			String id = urlParams.get("id");
			String configKey = urlParams.get("configKey");
			configKey = decodeConfigKey(configKey);
			return exists(configKey, id);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, URL_ + url, e);
		}
	}

	@Override
	public String saveAsFullUrl(String filename, InputStream in, int timeout) {
		String url = saveAsUrl(filename, in, timeout);
		// The full url is the client context path followed by the relative url, so this works only
		// inside a web request.
		return getUrlPrefix() + url;
	}

	@Override
	public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
		String url = saveAsUrl(filename, bytes, timeout);
		return getUrlPrefix() + url;
	}

	private String getUrlPrefix() {
		RequestContext rc = RequestContext.get();
		// Outside a request context, or without a client path, saving fails with
		// storageFileSaveFailed.
		if (rc == null || rc.getClientFullContextPath() == null)
			throw new KDException(BosErrorCode.storageFileSaveFailed,
					"Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
		return rc.getClientFullContextPath();
	}

	@Override
	public void remove(String url) {
		try {
			Map<String, String> urlParams = parseUrl(url);
			String id = urlParams.get("id");
			String configKey = urlParams.get("configKey");
			configKey = decodeConfigKey(configKey);
			delete(configKey , id);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.deleteFailed, URL_ + url, e);
		}
	}


	/**
	 * Stores the local zip as a temp file entry and deletes the local file in finally, whether or
	 * not storing succeeded; a failed delete is only logged.
	 */
	private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
		String url;
		File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
		try (InputStream zipIn = new FileInputStream(zipFile)) {
			url = saveAsUrl(zipName, zipIn, timeout);
		}catch(FileNotFoundException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed,"temp file " + zipFileUrl + " read failed.");
        }finally{
			if (!zipFile.delete()) {
				logger.warn("删除文件失败!文件路径:" + zipFile.getAbsolutePath());
			}
		}

		return url;
	}

	private void filesZipToTempdir(String[] urls, String zipFileUrl) {
		File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
		// Each listed url is read back through get and added as one zip entry named after its
		// stored file name; a url whose id is not found fails here, and a failed zip is deleted.
		try (OutputStream out = new FileOutputStream(zipFile);ZipOutputStream zos = new ZipOutputStream(out);) {
			zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
			for (String url : urls) {
				Map<String, String> urlParams = parseUrl(url);
				String id = urlParams.get("id");
				String configKey = urlParams.get("configKey");
				Content content = get(configKey, id);
				if (content == null) {
					throw new FileNotFoundException(URL_ + url);
				}
                try (InputStream in = content.getInputStream()) {
                    // Each stored file becomes one zip entry named after its stored file name, and
                    // its stream is closed after the entry is written.
                    doZip(in, zos, content.getFilename());
                }
            }
		}catch (IOException e) {
			// A partly written zip is removed before the error is rethrown.
			zipFile.delete();
			throw new KDException(e, BosErrorCode.uploadFailed);
 		}
	}

	
	@Override
	public String compress(String zipName, String[] urls, int timeout) {
		// A null name makes getFileUrl choose a fresh id with a .zip suffix, so parallel calls
		// write separate local files.
		String zipFileUrl = getFileUrl(null);
		zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
		filesZipToTempdir(urls, zipFileUrl);
		return saveAndDelZipFile(zipName, timeout, zipFileUrl);
	}
	
	@Override
	@Deprecated
	public String filesZip(String zipName, String[] urls, int timeout) {
		return compress(zipName, urls, timeout);
	}
	
	@Override
	public  TempFileOutput newOutput(String filename, int timeout) {
		timeout = checkTimeout(timeout);
		return new RedisTempFileOutput(filename, timeout);
	}


	/**
	 * Buffers every written byte in memory and counts them against checkMaxsize; saveAsUrl stores
	 * the whole buffer through saveAsId in one go.
	 */
	class RedisTempFileOutput implements TempFileOutput {
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private String filename;
		private int timeout;
		private int bytelen = 0;

		public RedisTempFileOutput(String filename, int timeout) {
			this.filename = filename;
			this.timeout = timeout;
		}

		@Override
		@Deprecated
		public String flush() {
			return saveAsUrl();
		}

		@Override
		public void write(byte[] bytes) {
			try {
				// The running total, not the single write, is checked, so the limit applies to the
				// sum of all writes.
				bytelen += bytes.length;
				checkMaxsize(filename, bytelen);
				out.write(bytes);
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.uploadFailed);
			} finally {
				try {
					// Closing a ByteArrayOutputStream has no effect, so later writes and saveAsUrl
					// still see the buffered bytes.
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}

		@Deprecated
		@Override
		public void write(byte[] bytes, int off, int len) {
			try {
				bytelen += len;
				checkMaxsize(filename, bytelen);
				out.write(bytes, off, len);
			}finally {
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}

		@Override
		public String saveAsUrl() {
			try {
				TempFileJedisUtil.JedisInfo jedinsInfo = TempFileJedisUtil.getJedis();
				InputStream in = null;
				try {
					in = ByteSource.wrap(out.toByteArray()).openBufferedStream();
				} catch (IOException e) {
					throw new KDException(e, BosErrorCode.uploadFailed);
				}
				// Each call stores a new entry under a new id, holding everything written so far.
				return makeUrl(jedinsInfo.configKey, saveAsId(jedinsInfo, filename, in, timeout));
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	};


	/**
	 * Returns a path inside zipTempDir, creating the directory when missing; it uses the given
	 * name, or an id plus ".zip" when the name is null.
	 */
	private String getFileUrl(String fileName) {
		Path tempDir = Paths.get(zipTempDir);
		if(!tempDir.toFile().exists()) {
			try {
				Files.createDirectories(tempDir);
			}catch(Exception ex) {
				throw new KDException(ex, BosErrorCode.createDirectoryFailed, "can't create directory, path:'" + zipTempDir + "'");
			}
		}
		if(fileName != null) {
			return zipTempDir + "/" + fileName;
		} else {
			String id = createId();
			return zipTempDir + "/" + id + ".zip";
		}
	}
	
}
