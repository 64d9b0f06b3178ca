/*
 * Base class for mobile form plug-ins that shortens common calls on the view and model. It covers
 * status checks, custom open parameters, header and entry-row values, basedata values and their
 * keys, entry rows, and registering row-click and F7 listeners by control key. Subclasses call
 * these helpers from their event handlers. triggerChangeEvent is the one piece of state they
 * share.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 移动端表单插件基类：包装页面模型的取值、赋值、分录行和控件监听。
 */
public abstract class OcbaseFormMobPlugin extends AbstractMobFormPlugin {
    /**
     * Whether propertyChanged handles changes; the plug-ins set it back to true after their
     * handlers.
     */
    protected boolean triggerChangeEvent = true;

    /**
     * Each check tests one status, so a view in any other status makes all three false.
     */
    protected boolean isAddNew() {
        return this.getView().getStatus() == OperationStatus.ADDNEW;
    }

    protected boolean isEdit() {
        return this.getView().getStatus() == OperationStatus.EDIT;
    }

    protected boolean isView() {
        return this.getView().getStatus() == OperationStatus.VIEW;
    }

    /** 页面打开参数 */
    protected Object getParameter(String key) {
        // Untyped: the caller casts to whatever the opener stored under the key.
        return this.getView().getFormShowParameter().getCustomParam(key);
    }

    protected void setValue(String key, Object value) {
        this.getModel().setValue(key, value);
    }

    protected void setValue(String key, Object value, int rowIndex) {
        this.getModel().setValue(key, value, rowIndex);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getValue(String key) {
        return (T) this.getModel().getValue(key);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getValue(String key, int rowIndex) {
        return (T) this.getModel().getValue(key, rowIndex);
    }

    protected DynamicObject getF7Value(String key) {
        // Valid only on basedata fields; any other field's value fails this cast.
        return (DynamicObject) this.getModel().getValue(key);
    }

    protected DynamicObject getF7Value(String key, int rowIndex) {
        return (DynamicObject) this.getModel().getValue(key, rowIndex);
    }

    protected DynamicObject getEntryF7Value(String entryKey, String key, int rowIndex) {
        return this.getRowInfo(entryKey, rowIndex).getDynamicObject(key);
    }

    /** 基础资料主键，未选择时为null */
    protected Object getF7PKValue(String key) {
        // An empty field gives null; a selected one gives its key object as stored.
        DynamicObject value = this.getF7Value(key);
        return value == null ? null : value.getPkValue();
    }

    protected Object getF7PKValue(String key, int rowIndex) {
        DynamicObject value = this.getF7Value(key, rowIndex);
        return value == null ? null : value.getPkValue();
    }

    protected DynamicObject getRowInfo(String entryKey, int rowIndex) {
        return this.getModel().getEntryEntity(entryKey).get(rowIndex);
    }

    protected int getCurrentRowIndex(String entryKey) {
        return this.getModel().getEntryCurrentRowIndex(entryKey);
    }

    protected int getRowIndex(PropertyChangedArgs e) {
        // Only the first change of the set is used, so a batch change over several rows reports
        // the first one's row.
        return e.getChangeSet()[0].getRowIndex();
    }

    protected void addRowClickListener(RowClickEventListener listener, String... entryKeys) {
        for (String entryKey : entryKeys) {
            // The control is cast by assignment, so each key must name an entry grid; any other
            // control fails with ClassCastException.
            EntryGrid grid = this.getControl(entryKey);
            grid.addRowClickListener(listener);
        }
    }

    protected void addF7Listener(BeforeF7SelectListener listener, String... fieldKeys) {
        for (String fieldKey : fieldKeys) {
            // Same rule as for row clicks: every key must name a basedata field edit.
            BasedataEdit edit = this.getControl(fieldKey);
            edit.addBeforeF7SelectListener(listener);
        }
    }

    protected void setMustInput(String fieldKey, boolean mustInput) {
        FieldEdit edit = this.getControl(fieldKey);
        edit.setMustInput(mustInput);
    }
}
