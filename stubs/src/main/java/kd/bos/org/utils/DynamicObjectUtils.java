// Stands in for the host platform's kd.bos.org.utils.DynamicObjectUtils; holds only the members this project calls.
package kd.bos.org.utils;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectUtils {
    /** Copies every property of source, rows included, into target of the same type. */
    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObject copy = DataStore.copy(source);
        for (DynamicProperty property : copy.getDataEntityType().getProperties()) {
            if (property.isCollection()) {
                target.getDynamicObjectCollection(property.getName()).clear();
                target.getDynamicObjectCollection(property.getName()).addAll(copy.getDynamicObjectCollection(property.getName()));
            } else {
                target.set(property.getName(), copy.getRawValue(property.getName()));
            }
        }
    }
}
