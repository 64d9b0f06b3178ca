// Stands in for the host platform's DynamicProperty; holds only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * One property of a type. It converts values set on it to its own type and gives the normalized
 * form that filters and change checks compare.
 */
public class DynamicProperty implements IDataEntityProperty {
    public enum Kind { TEXT, INTEGER, LONG, DECIMAL, BOOLEAN, DATE, REFERENCE, FLEX, MULBASEDATA, ENTRY }

    private final String name;
    private final Kind kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private final Object defaultValue;

    public DynamicProperty(String name, Kind kind, String refEntity, DynamicObjectType itemType, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    /** Entity a reference, flex or mulbasedata property refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Row type of an entry or mulbasedata property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isReference() {
        return kind == Kind.REFERENCE || kind == Kind.FLEX;
    }

    public boolean isCollection() {
        return kind == Kind.ENTRY || kind == Kind.MULBASEDATA;
    }

    public Object getDefaultValue() {
        return convert(defaultValue);
    }

    /** Converts a value to this property's type; a reference holds a DynamicObject or its key. */
    public Object convert(Object value) {
        if (value instanceof String && ((String) value).isEmpty() && kind != Kind.TEXT)
            value = null;
        if (value instanceof DynamicObject && !isReference())
            value = ((DynamicObject) value).getPkValue();
        switch (kind) {
            case TEXT:
                if (value == null)
                    return "";
                if (value instanceof Map || value instanceof Collection)
                    return JSON.toJSONString(value);
                return String.valueOf(value);
            case INTEGER:
                return value == null ? 0 : toDecimal(value).intValue();
            case LONG:
                return value == null ? 0L : toDecimal(value).longValue();
            case DECIMAL:
                return value == null ? BigDecimal.ZERO : toDecimal(value);
            case BOOLEAN:
                return toBoolean(value);
            case DATE:
                return toDate(value);
            case REFERENCE:
            case FLEX:
                if (value instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) value;
                    if (obj.getDataEntityType().getName().equals(refEntity))
                        return obj;
                    value = obj.getPkValue();
                }
                long key = value == null ? 0L : toDecimal(value).longValue();
                return key == 0L ? null : Long.valueOf(key);
            default:
                throw new IllegalArgumentException("property " + name + " is a collection and can't be set");
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Boolean)
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        return new BigDecimal(String.valueOf(value).trim());
    }

    private static boolean toBoolean(Object value) {
        if (value == null)
            return false;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Date toDate(Object value) {
        if (value == null)
            return null;
        if (value instanceof Date)
            return new Date(((Date) value).getTime());
        if (value instanceof Number)
            return new Date(((Number) value).longValue());
        String text = String.valueOf(value).trim();
        if (text.matches("\\d{9,}"))
            return new Date(Long.parseLong(text));
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /**
     * Normalized form for comparing: booleans "1"/"0", numbers by value, references by key, dates
     * as yyyy-MM-dd, the rest as text. An empty reference, number or boolean is "0", empty text "".
     */
    public String normalize(Object value) {
        if (value == null)
            return kind == Kind.TEXT || kind == Kind.DATE ? "" : "0";
        return normalizeValue(value);
    }

    /** Whether the value is this property's empty value: "0" is empty for a number, not for text. */
    public boolean isEmpty(Object value) {
        return normalize(value).equals(normalize(null));
    }

    public static String normalizeValue(Object value) {
        if (value == null)
            return "";
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        if (value instanceof DynamicObject)
            return normalizeValue(((DynamicObject) value).getPkValue());
        if (value instanceof Number)
            return toDecimal(value).stripTrailingZeros().toPlainString();
        if (value instanceof Date)
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        if (value instanceof Map || value instanceof Collection)
            return JSON.toJSONString(value);
        String text = String.valueOf(value);
        if (text.matches("-?\\d+(\\.\\d+)?"))
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        return text;
    }
}
