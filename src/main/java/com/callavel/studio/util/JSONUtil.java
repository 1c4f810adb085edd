/*
 * Thin wrappers over fastjson's JSON class that turn Java objects into JSON text and back, either
 * into generic maps and lists or into a typed list.
 */
package com.callavel.studio.util;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * json与java对象之间的转换(基于fastjson)
 */
public class JSONUtil {

	/**
	 * 把java对象转为json串
	 */
	public static String serialize(Object object) {
		// 同一对象多处引用时也完整输出，不生成"$ref"，以便浏览器端直接使用
		return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
	}

	/**
	 * 把json串转为java对象：对象为Map，数组为List，其余为对应的简单值
	 */
	public static Object deserialize(String json) {
		return JSON.parse(json);
	}

	/**
	 * 把json数组转为指定类型对象的列表
	 */
	public static <T> List<T> toList(JSONArray array, Class<T> clazz) {
		// Each array element is converted to clazz. The array must not be null.
		return array.toJavaList(clazz);
	}
}
