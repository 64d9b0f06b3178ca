// Stand-in of the host platform's data store: the in-memory records the host's services read and write.
package kd.bos.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Entity name -> primary key -> record. Loads and saves copy, so callers edit their own objects
 * until they save. Keys come from one counter above the largest key loaded.
 */
public class DataStore {
    private static DataStore current = new DataStore();

    private final Map<String, TreeMap<Long, DynamicObject>> records = new HashMap<>();
    private final Map<String, Integer> billNoSeqs = new HashMap<>();
    private long lastKey;

    public static DataStore get() {
        return current;
    }

    /** Replaces the store with the records of a data file. */
    public static DataStore load(String path) {
        try {
            DataStore store = new DataStore();
            JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (String entity : data.keySet()) {
                for (Object record : data.getJSONArray(entity)) {
                    DynamicObject obj = fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) record);
                    store.table(entity).put((Long) obj.getPkValue(), obj);
                    store.lastKey = Math.max(store.lastKey, store.maxKey(obj));
                }
            }
            for (TreeMap<Long, DynamicObject> table : store.records.values())
                for (DynamicObject obj : table.values())
                    store.assignKeys(obj);
            current = store;
            return store;
        } catch (IOException e) {
            throw new IllegalArgumentException("can't read data file " + path, e);
        }
    }

    private TreeMap<Long, DynamicObject> table(String entity) {
        return records.computeIfAbsent(entity, k -> new TreeMap<>());
    }

    private long maxKey(DynamicObject obj) {
        long max = (Long) obj.getPkValue();
        for (DynamicProperty property : obj.getDataEntityType().getProperties())
            if (property.isCollection())
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName()))
                    max = Math.max(max, maxKey(row));
        return max;
    }

    /** Gives keys to the object and its rows that have none. */
    public void assignKeys(DynamicObject obj) {
        if ((Long) obj.getPkValue() == 0L)
            obj.set("id", ++lastKey);
        for (DynamicProperty property : obj.getDataEntityType().getProperties())
            if (property.isCollection())
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName()))
                    assignKeys(row);
    }

    /** A copy of the stored record, or null. */
    public DynamicObject load(String entity, long pk) {
        DynamicObject stored = table(entity).get(pk);
        return stored == null ? null : copy(stored);
    }

    /** The stored record itself, for the host's own services. */
    public DynamicObject getStored(String entity, long pk) {
        return table(entity).get(pk);
    }

    /** Stored records that pass all filters, in key order. */
    public List<DynamicObject> find(String entity, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            boolean pass = true;
            for (int i = 0; filters != null && i < filters.length && pass; i++)
                pass = filters[i] == null || filters[i].test(obj);
            if (pass)
                found.add(obj);
        }
        return found;
    }

    /** Gives keys where missing and stores a copy. */
    public void save(DynamicObject obj) {
        assignKeys(obj);
        table(obj.getDataEntityType().getName()).put((Long) obj.getPkValue(), copy(obj));
    }

    /** Next bill number of an entity: the part of its name after "_", upper case, and a sequence. */
    public String nextBillNo(String entity) {
        int seq = billNoSeqs.merge(entity, 1, Integer::sum);
        return String.format("%s-%04d", entity.substring(entity.indexOf('_') + 1).toUpperCase(), seq);
    }

    public static DynamicObject copy(DynamicObject obj) {
        return fromJson(obj.getDataEntityType(), toJson(obj));
    }

    /** The record as JSON: references by key, dates as epoch millis, rows as arrays. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.getRawValue(property.getName());
            if (property.isCollection()) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value)
                    rows.add(toJson(row));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    /** A record of the type from JSON; a mulbasedata value may list plain keys. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String name : json.keySet()) {
            DynamicProperty property = type.getProperty(name);
            if (property == null || !property.isCollection()) {
                obj.set(name, json.get(name));
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
            for (Object row : json.getJSONArray(name)) {
                if (row instanceof JSONObject) {
                    rows.add(fromJson(property.getItemType(), (JSONObject) row));
                } else {
                    rows.addNew().set("fbasedataid", row);
                }
            }
        }
        return obj;
    }
}
