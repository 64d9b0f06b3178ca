// Stands in for the host platform's BusinessDataServiceHelper; holds only the members this project calls.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** A copy of the stored record; throws when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        long key = pk == null ? 0L : new BigDecimal(String.valueOf(pk)).longValue();
        DynamicObject obj = DataStore.get().load(entityName, key);
        if (obj == null)
            throw new KDBizException(String.format("数据不存在：%s %s", entityName, pk));
        return obj;
    }

    /** Copies of the whole records that pass the filters; every property can be read. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is never read here, so whole records come back, whereas the platform
        // loads only the listed properties.
        List<DynamicObject> found = DataStore.get().find(entityName, filters);
        DynamicObject[] objs = new DynamicObject[found.size()];
        for (int i = 0; i < objs.length; i++)
            objs[i] = DataStore.copy(found.get(i));
        return objs;
    }
}
