// Stands in for the host platform's ConvertOperationResult; holds only the members this project calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * The unsaved target bills of a push, and a report per source bill.
 */
public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess) && !targets.isEmpty();
    }

    public String getMessage() {
        return isSuccess() ? "" : String.format("%d张源单下推失败。", billReports.stream().filter(r -> !r.isSuccess()).count());
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
