/*
 * Copies values between a mobile page and a bill through configured field pairs. getExtColsMap
 * reads the ocdbd_mobextend rows of a page and bill entity. loadMobExtend uses the pairs to fill
 * the page model from a bill, and setMobExtToOrmExt writes page values back into a bill object.
 * Each copy queries the pairs again.
 */
package kd.occ.ocbase.business.mobextends;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Extension fields of a mobile page: pairs of page field and bill field configured in ocdbd_mobextend.
 */
public class MobExtendHelper {

    /**
     * Configured pairs of the page and bill entity, page field -> bill field.
     */
    public static Map<String, String> getExtColsMap(String pageId, String billEntity) {
        QFilter filter = new QFilter("pageid", QFilter.equals, pageId);
        filter.and("billentity", QFilter.equals, billEntity);
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_mobextend", "mobfield,billfield", filter.toArray());
        // LinkedHashMap keeps the query order, so copies run in that order. Two rows with the same
        // page field leave the later row's bill field. No rows give an empty map, and both copy
        // methods then do nothing.
        Map<String, String> extColsMap = new LinkedHashMap<String, String>();
        for (DynamicObject row : rows) {
            extColsMap.put(row.getString("mobfield"), row.getString("billfield"));
        }
        return extColsMap;
    }

    /**
     * Copies the bill's values into the page header for each pair whose page field is a header field
     * of the page and whose bill field is a field of the bill.
     */
    public static void loadMobExtend(IDataModel model, String pageId, DynamicObject bill, String billEntity) {
        DynamicObject pageData = model.getDataEntity();
        for (Map.Entry<String, String> extCols : getExtColsMap(pageId, billEntity).entrySet()) {
            // Both sides are checked, so a pair naming a field that either side lacks is skipped
            // instead of set.
            if (pageData.containsProperty(extCols.getKey()) && bill.containsProperty(extCols.getValue())) {
                model.setValue(extCols.getKey(), bill.get(extCols.getValue()));
            }
        }
    }

    /**
     * Copies the page object's values into the bill object (header or entry row) for each pair that
     * both objects have.
     */
    public static void setMobExtToOrmExt(DynamicObject from, DynamicObject to, String pageId, String billEntity) {
        for (Map.Entry<String, String> extCols : getExtColsMap(pageId, billEntity).entrySet()) {
            if (from.containsProperty(extCols.getKey()) && to.containsProperty(extCols.getValue())) {
                // The pair is read in the opposite direction to loadMobExtend: the page field is
                // the source and the bill field the target.
                to.set(extCols.getValue(), from.get(extCols.getKey()));
            }
        }
    }
}
