// Stand-in of the host platform's API (not the real platform): JSON (de)serialization (fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
