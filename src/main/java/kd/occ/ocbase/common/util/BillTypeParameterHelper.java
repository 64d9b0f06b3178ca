/*
 * Reads bill type parameter records through SystemParamServiceHelper. The record is found either
 * by the naming rule that appends _btparam to the bill form or by an explicit parameter form.
 * getBillTypeParameterValue reads one value from such a record.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Bill type parameters: the parameter record of a bill type and its values.
 */
public class BillTypeParameterHelper {

    /**
     * Parameter record of the bill type, from the parameter form named after the bill form
     * (ococic_transbill -> ococic_transbill_btparam); null when none.
     */
    public static DynamicObject getBillTypeParameterByConstants(String formId, long billTypeId) {
        return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, formId + "_btparam", billTypeId);
    }

    /**
     * Value of the key in the bill type's parameter record; null when the bill type has no record.
     */
    public static Object getBillTypeParameterValue(String formId, String paramFormId, long billTypeId, String key) {
        DynamicObject parameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
        // The result is untyped; the caller casts it to the type of the parameter's field.
        return parameter == null ? null : parameter.get(key);
    }
}
