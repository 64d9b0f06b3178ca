// Stands in for the host platform's OperationServiceHelper; holds only the members this project calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs save, submit, audit and confirmpush on stored bills. Save gives keys and bill numbers and
 * refuses an audited bill; submit needs status A and sets B, audit needs B and sets C, confirmpush
 * needs C.
 */
public class OperationServiceHelper {
    /** Status an operation needs, and the status it leaves. */
    private static final Map<String, String[]> STATUS_RULES = new HashMap<>();
    static {
        STATUS_RULES.put("submit", new String[] { "A", "B" });
        STATUS_RULES.put("audit", new String[] { "B", "C" });
        STATUS_RULES.put("confirmpush", new String[] { "C", "C" });
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pkIds)
            bills.add(BusinessDataServiceHelper.loadSingle(pk, entityNumber));
        return executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        // option is never read here and only the status rules above are checked, while the
        // platform hands the option to the operation and runs its validations.
        OperationResult result = new OperationResult();
        DataStore store = DataStore.get();
        for (DynamicObject bill : dataEntities) {
            DynamicObject stored = store.getStored(entityNumber, (Long) bill.getPkValue());
            String status = stored == null ? null : stored.getString("billstatus");
            String billNo = bill.getString("billno");
            String[] rule = STATUS_RULES.get(operationKey);
            if ("save".equals(operationKey) ? "C".equals(status) : !rule[0].equals(status)) {
                result.addRefusal(String.format("单据%s的状态为%s，不能执行%s。", billNo, status, operationKey));
                continue;
            }
            if ("save".equals(operationKey)) {
                if (billNo == null || billNo.isEmpty())
                    bill.set("billno", billNo = store.nextBillNo(entityNumber));
                store.save(bill);
            } else {
                stored.set("billstatus", rule[1]);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().put(bill.getPkValue(), billNo);
        }
        return result;
    }
}
