/*
 * Static helpers over fastjson that turn objects into JSON text and parse JSON text into a typed
 * object or a typed list.
 */
package io.dcloud.akssmartcityapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * 将Java对象转化为json字符串
     */
    public static String toJson(Object object) {
        // Repeated references to the same object are written out in full instead of as fastjson
        // $ref markers.
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 将json字符串转化为Java对象
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * 将json字符串转化为实体对象列表
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
