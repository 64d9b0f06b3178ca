// Stands in for the host platform's DynamicObjectSerializeUtil; holds only the members this project calls.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSONArray;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Objects to JSON text and back, references by key.
 */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        // type is never read here, unlike on the platform.
        JSONArray array = new JSONArray();
        for (Object obj : objs)
            array.add(DataStore.toJson((DynamicObject) obj));
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSONArray.parseArray(text);
        Object[] objs = new Object[array.size()];
        for (int i = 0; i < objs.length; i++)
            objs[i] = DataStore.fromJson(type, array.getJSONObject(i));
        return objs;
    }
}
