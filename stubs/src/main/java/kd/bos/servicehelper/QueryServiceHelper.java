// Stands in for the host platform's QueryServiceHelper; holds only the members this project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Queries give flat rows of the selected properties; a reference is given as its key.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            field = field.trim();
            fields.add(field);
            DynamicProperty leaf = leaf(EntityMetadataCache.getDataEntityType(entityName), field);
            Kind kind = leaf.isReference() ? Kind.LONG : leaf.getKind();
            rowType.addProperty(new DynamicProperty(field, kind, null, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject obj : DataStore.get().find(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : fields)
                row.set(field, obj.get(field));
        }
        return rows;
    }

    private static DynamicProperty leaf(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        DynamicProperty property = type.getProperty(dot < 0 ? path : path.substring(0, dot));
        if (property == null)
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + path);
        if (dot < 0)
            return property;
        return leaf(EntityMetadataCache.getDataEntityType(property.getRefEntity()), path.substring(dot + 1));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Keys of the records that pass the filters, at most top of them (-1 for all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> keys = new ArrayList<>();
        // orderBy is never read here, so keys come in the store's order, while the platform sorts
        // them by it.
        for (DynamicObject obj : DataStore.get().find(entityName, filters)) {
            if (top >= 0 && keys.size() >= top)
                break;
            keys.add(obj.getPkValue());
        }
        return keys;
    }
}
