// Stands in for the host platform's EntityMetadataCache; holds only the members this project calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

/**
 * Loads entity and page types lazily from the classpath file metadata/&lt;name&gt;.json.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject json = read(name);
            type = new MainEntityType(name);
            type.getPlugins().addAll(names(json, "plugins"));
            type.getOperations().addAll(names(json, "operations"));
            type.getButtons().addAll(names(json, "buttons"));
            fill(type, json, false);
            TYPES.put(name, type);
        }
        return type;
    }

    private static JSONObject read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null)
                throw new IllegalArgumentException("no metadata for entity " + name);
            return JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> names(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.<String>emptyList();
    }

    private static void fill(DynamicObjectType type, JSONObject json, boolean entryRow) {
        type.addProperty(new DynamicProperty("id", Kind.LONG, null, null, null));
        if (entryRow)
            type.addProperty(new DynamicProperty("seq", Kind.INTEGER, null, null, null));
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                Object spec = fields.get(field);
                String typeName = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
                Object defaultValue = spec instanceof JSONObject ? ((JSONObject) spec).get("default") : null;
                type.addProperty(property(field, typeName, defaultValue));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entry);
                fill(rowType, entries.getJSONObject(entry), true);
                type.addProperty(new DynamicProperty(entry, Kind.ENTRY, null, rowType, null));
            }
        }
    }

    private static DynamicProperty property(String name, String typeName, Object defaultValue) {
        switch (typeName) {
            case "text":
                return new DynamicProperty(name, Kind.TEXT, null, null, defaultValue);
            case "integer":
                return new DynamicProperty(name, Kind.INTEGER, null, null, defaultValue);
            case "long":
                return new DynamicProperty(name, Kind.LONG, null, null, defaultValue);
            case "decimal":
                return new DynamicProperty(name, Kind.DECIMAL, null, null, defaultValue);
            case "boolean":
                return new DynamicProperty(name, Kind.BOOLEAN, null, null, defaultValue);
            case "date":
                return new DynamicProperty(name, Kind.DATE, null, null, defaultValue);
            default:
                if (typeName.startsWith("mulbasedata:")) {
                    String refEntity = typeName.substring("mulbasedata:".length());
                    DynamicObjectType rowType = new DynamicObjectType(name);
                    rowType.addProperty(new DynamicProperty("id", Kind.LONG, null, null, null));
                    rowType.addProperty(new DynamicProperty("fbasedataid", Kind.REFERENCE, refEntity, null, null));
                    return new DynamicProperty(name, Kind.MULBASEDATA, refEntity, rowType, null);
                }
                if (typeName.startsWith("flex:"))
                    return new DynamicProperty(name, Kind.FLEX, typeName.substring("flex:".length()), null, defaultValue);
                return new DynamicProperty(name, Kind.REFERENCE, typeName, null, defaultValue);
        }
    }
}
