/*
 * Wraps DynamicObject reads so that a null object gives 0 or false instead of an exception. The
 * reference variant of getPkValue delegates to the plain one.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads of DynamicObject values.
 */
public class DynamicObjectUtils {

    /**
     * Primary key of the object; 0 when the object (or its key) is null.
     */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        // The key must be numeric: a Long key 5003 gives 5003, while a non-numeric key fails this
        // cast.
        return ((Number) obj.getPkValue()).longValue();
    }

    /**
     * Primary key of the object's reference under the key; 0 when the object or the reference is null.
     */
    public static long getPkValue(DynamicObject obj, String key) {
        // A null object stops here, before getDynamicObject is called on it.
        return obj == null ? 0L : getPkValue(obj.getDynamicObject(key));
    }

    /**
     * Long value of the key; 0 when the object is null.
     */
    public static long getLong(DynamicObject obj, String key) {
        return obj == null ? 0L : obj.getLong(key);
    }

    /**
     * Boolean value of the key; false when the object is null.
     */
    public static boolean getBoolean(DynamicObject obj, String key) {
        return obj != null && obj.getBoolean(key);
    }
}
