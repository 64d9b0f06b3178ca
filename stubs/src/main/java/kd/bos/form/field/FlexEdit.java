// Stands in for the host platform's FlexEdit; holds only the members this project calls.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;

/**
 * The aux property control; its flex model holds the sub-field values the user edits.
 */
public class FlexEdit extends FieldEdit {
    private final IDataModel flexModel;

    public FlexEdit(String key, IDataModel flexModel) {
        super(key);
        this.flexModel = flexModel;
    }

    public IDataModel getFlexModel() {
        return flexModel;
    }
}
