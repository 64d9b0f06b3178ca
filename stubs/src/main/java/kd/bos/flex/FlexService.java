// Stands in for the host platform's FlexService; holds only the members this project calls.
package kd.bos.flex;

import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;

public class FlexService {
    /** Id of the stored combination with the same values, or of a new one saved now. */
    public static long saveFlexData(MainEntityType type, FlexEntireData data) {
        DynamicObject values = data.getFlexData();
        QFilter same = null;
        for (DynamicProperty property : type.getProperties()) {
            if ("id".equals(property.getName()))
                continue;
            QFilter one = new QFilter(property.getName(), QFilter.equals, property.normalize(values.get(property.getName())));
            same = same == null ? one : same.and(one);
        }
        List<DynamicObject> found = DataStore.get().find(type.getName(), same == null ? null : same.toArray());
        if (!found.isEmpty())
            return (Long) found.get(0).getPkValue();
        DynamicObject combination = DataStore.copy(values);
        combination.set("id", 0L);
        DataStore.get().save(combination);
        return (Long) combination.getPkValue();
    }
}
