// Stands in for the host platform's DynamicObject; holds only the members this project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A record of an entity type. Values are kept by property name; a reference holds its key until
 * first read, then the loaded record. "x_id" reads or sets the key of reference x, and a dotted
 * path reads through references. A property the type lacks throws.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property.isCollection())
                values.put(property.getName(), new DynamicObjectCollection(property.getItemType()));
            else
                values.put(property.getName(), property.getDefaultValue());
        }
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                String rest = name.substring(dot + 1);
                if (head == null)
                    return "id".equals(rest) ? 0L : null;
                return ((DynamicObject) head).get(rest);
            }
            return getReferenceProperty(name) == null ? fail(name) : getKey(name.substring(0, name.length() - 3));
        }
        Object value = values.get(name);
        // A reference still holding its key is filled here with a fresh copy of the record from
        // DataStore, and that copy is kept for later reads; the platform's DynamicObject does no
        // loading on get and returns the references as its loader filled them.
        if (property.isReference() && value instanceof Long) {
            value = DataStore.get().load(property.getRefEntity(), (Long) value);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicProperty reference = getReferenceProperty(name);
            if (reference == null)
                fail(name);
            values.put(reference.getName(), reference.convert(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            return;
        }
        values.put(name, property.convert(value));
    }

    /** Key of reference property x, 0L when empty, without loading the record. */
    private Long getKey(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject)
            return (Long) ((DynamicObject) value).getPkValue();
        return value == null ? 0L : (Long) value;
    }

    private DynamicProperty getReferenceProperty(String name) {
        if (!name.endsWith("_id"))
            return null;
        DynamicProperty property = type.getProperty(name.substring(0, name.length() - 3));
        return property != null && property.isReference() ? property : null;
    }

    private Object fail(String name) {
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject)
            value = ((DynamicObject) value).getPkValue();
        if (value == null || "".equals(value))
            return 0L;
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString()).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean)
            return (Boolean) value;
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null)
            return BigDecimal.ZERO;
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The value as stored: a reference gives its record or key without loading it. */
    public Object getRawValue(String name) {
        if (type.getProperty(name) == null)
            fail(name);
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
