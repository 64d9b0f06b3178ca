/*
 * Collects the units a material can be entered in by reading the bd_measureunitconv rows that
 * convert into its base unit with the given conversion type.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries shared by the pages.
 */
public class QueryUtil {

    /**
     * Units a material may use besides its base unit: the base unit plus every unit with a conversion
     * row of that material to the base unit with the given conversion type.
     */
    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String convertType) {
        List<Long> unitIds = new ArrayList<Long>();
        // The base unit comes first, so the list is never empty. Rows from units 20 and 30 to base
        // 10 give [10, 20, 30]. A row from the base unit to itself would list it twice.
        unitIds.add(baseUnitId);
        QFilter filter = new QFilter("material", QFilter.equals, materialId);
        filter.and("desmuid", QFilter.equals, baseUnitId);
        filter.and("converttype", QFilter.equals, convertType);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_measureunitconv", "measureunit", filter.toArray());
        for (DynamicObject row : rows) {
            unitIds.add(row.getLong("measureunit"));
        }
        return unitIds;
    }
}
