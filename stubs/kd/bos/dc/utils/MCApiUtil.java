package kd.bos.dc.utils;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 替身：管理中心（MC）的接口调用。数据来自 AccountUtils 读取的数据文件（设置 mc.datafile），
 * 按 params 的 key 取 "mc" 下的值。
 */
public class MCApiUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ErrorCode NOT_FOUND = new ErrorCode("626", "mc data not found");

    private MCApiUtil() {
    }

    /**
     * 返回 mc[key] 的 JSON 文本（值本身是字符串时返回该字符串）；没有该 key 时抛出错误码 626 的 KDException
     */
    public static Object getMCAPIInfo(String path, boolean isPost, Map<String, String> headers, Map<String, Object> params) {
        Object key = params == null ? null : params.get("key");
        JsonNode value = AccountUtils.data().path("mc").get(String.valueOf(key));
        if (key == null || value == null || value.isNull()) {
            throw new KDException(NOT_FOUND, path, key);
        }
        if (value.isTextual()) {
            return value.asText();
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError, "mc data of " + key);
        }
    }
}
