/*
 * Converts objects to JSON and JSON back to maps or lists of maps with one shared Jackson 1.x
 * ObjectMapper, wrapping any failure in a RuntimeException that keeps the cause.
 */
package com.ixvovik.vstore.runtime.util;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * JSON工具（Jackson 1.x）
 */
public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException("转换JSON失败！" + e.getMessage(), e);
        }
    }

    public static <K, V> Map<K, V> fromJson(String json) {
        try {
            // K and V are erased at runtime, so values come back as Jackson's default types
            // whatever the caller names.
            return MAPPER.readValue(json, new TypeReference<Map<K, V>>() {
            });
        } catch (Exception e) {
            throw new RuntimeException("解析JSON失败！json=" + json, e);
        }
    }

    public static List<Map<String, Object>> fromJsonList(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (Exception e) {
            throw new RuntimeException("解析JSON失败！json=" + json, e);
        }
    }
}
