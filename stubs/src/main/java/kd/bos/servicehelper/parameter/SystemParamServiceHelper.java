// Stands in for the host platform's SystemParamServiceHelper; holds only the members this project calls.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    /** The parameter record of paramFormId kept for the bill type (field billtypeid), or null. */
    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        // formId is never read here, unlike on the platform.
        DynamicObject[] params = BusinessDataServiceHelper.load(paramFormId, "id", new QFilter("billtypeid", QFilter.equals, billTypeId).toArray());
        return params.length == 0 ? null : params[0];
    }
}
