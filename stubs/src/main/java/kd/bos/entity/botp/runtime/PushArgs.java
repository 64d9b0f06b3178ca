// Stands in for the host platform's PushArgs; holds only the members this project calls.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String ruleId;
    private List<ListSelectedRow> selectedRows;

    /** The rule file names the source and target entities. */
    public void setSourceEntityNumber(String sourceEntityNumber) {
    }

    /**
     * This and the next two setters ignore their value, whereas the platform's PushArgs keeps it
     * for the push.
     */
    public void setTargetEntityNumber(String targetEntityNumber) {
    }

    /** Rights are not checked by the stand-in. */
    public void setHasRight(boolean hasRight) {
    }

    public void setAppId(String appId) {
    }

    public void setDefOrgId(Long defOrgId) {
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /** The report is always built: each failed source bill gets one. */
    public void setBuildConvReport(boolean buildConvReport) {
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }
}
