// Stand-in of the host platform's page view: opens a page, drives its plug-ins and logs what it shows.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * A page: its model built from the page metadata, its controls, its plug-ins and the ordered log
 * of what it shows. The user's actions (click, f7, set, row, close, confirm, scan) enter here.
 */
public class FormView implements IFormView {
    private static int pageCount;

    private final FormShowParameter showParameter;
    private final FormView parentView;
    private final PageCache pageCache = new PageCache();
    /**
     * Page ids here run page1, page2 and so on, counted across every page the process opens, while
     * the platform generates its own page ids; so code that reads meaning into this pattern holds
     * only in this stub.
     */
    private final String pageId = "page" + (++pageCount);
    private final FormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractMobFormPlugin> plugins = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private OperationStatus status;
    private FormShowParameter shownForm;
    private ConfirmCallBackListener shownConfirm;

    /** A page without a model, such as the parent page that opens the edit pages. */
    public FormView() {
        this(new FormShowParameter(), null);
    }

    private FormView(FormShowParameter showParameter, FormView parentView) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.status = showParameter.getStatus();
        if (showParameter.getFormId() == null) {
            this.model = null;
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(showParameter.getFormId());
        this.model = new FormDataModel(type);
        model.setListeners(this::firePropertyChanged, e -> plugins.forEach(p -> p.afterDeleteRow(e)));
        for (DynamicProperty property : type.getProperties())
            addControls(property);
        for (String key : type.getButtons())
            controls.put(key, new Control(key));
        for (String key : type.getOperations())
            controls.putIfAbsent(key, new Control(key));
    }

    private void addControls(DynamicProperty property) {
        String key = property.getName();
        switch (property.getKind()) {
            case ENTRY:
                controls.put(key, new EntryGrid(key));
                property.getItemType().getProperties().forEach(this::addControls);
                break;
            case REFERENCE:
                controls.put(key, new BasedataEdit(key));
                break;
            case FLEX:
                controls.put(key, new FlexEdit(key, new FormDataModel(EntityMetadataCache.getDataEntityType(property.getRefEntity()))));
                break;
            default:
                controls.put(key, new FieldEdit(key));
        }
    }

    /**
     * Opens a page: builds its model with defaults, creates and attaches its plug-ins, then calls
     * registerListener and afterCreateNewData on each.
     */
    public static FormView open(String formId, OperationStatus status, Map<String, Object> customParams, FormView parentView) {
        FormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setCustomParams(customParams);
        FormView view = new FormView(parameter, parentView);
        for (String className : view.model.getDataEntityType().getPlugins()) {
            try {
                AbstractMobFormPlugin plugin = (AbstractMobFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can't create plug-in " + className, e);
            }
        }
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view.model)));
        return view;
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        plugins.forEach(p -> p.propertyChanged(e));
    }

    public List<String> getLog() {
        return log;
    }

    private void log(String line) {
        log.add(line);
    }

    // ---- what the user does ----

    /** A tap on a button or operation; an operation then runs. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null)
            throw new IllegalArgumentException("page has no control " + key);
        for (AbstractMobFormPlugin plugin : new ArrayList<>(control.getClickListeners()))
            plugin.click(new EventObject(control));
        if (model.getDataEntityType().getOperations().contains(key))
            runOperation(key);
    }

    /** The user edits a field; an entry field without a row means the current row. */
    public void setValue(String key, Object value, int row) {
        if (key.startsWith("$$")) {
            setFlexValue(key, value, row);
            return;
        }
        selectRow(key, row);
        model.setValue(key, value);
    }

    /** Makes the row current when the field is an entry field and a row is given; gives the entry, null for a header field. */
    private String selectRow(String key, int row) {
        String entry = model.getEntryKey(key);
        if (entry != null && row >= 0)
            model.setEntryCurrentRowIndex(entry, row);
        return entry;
    }

    /**
     * Edits one aux property sub-field "$$field__sub" and reports the change under that key. The
     * flex model first shows the edited row's combination (its sub-fields, or none).
     */
    private void setFlexValue(String key, Object value, int row) {
        String[] parts = key.substring(2).split("__");
        String entry = selectRow(parts[0], row);
        FlexEdit flexEdit = getControl(parts[0]);
        DynamicObject combination = (DynamicObject) model.getValue(parts[0]);
        for (DynamicProperty sub : flexEdit.getFlexModel().getDataEntityType().getProperties())
            flexEdit.getFlexModel().setValue(sub.getName(), combination == null ? null : combination.get(sub.getName()));
        flexEdit.getFlexModel().setValue(parts[1], value);
        int current = entry == null ? 0 : model.getEntryCurrentRowIndex(entry);
        IDataEntityProperty property = () -> key;
        firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] { new ChangeData(current) }));
    }

    /** Opens a picker: BeforeF7Select, then the candidates that pass the filters (none when cancelled). */
    public List<DynamicObject> f7(String key, int row) {
        String entry = selectRow(key, row);
        DynamicProperty property = model.getProperty(key);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, entry == null ? -1 : model.getEntryCurrentRowIndex(entry));
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners())
            listener.beforeF7Select(e);
        List<DynamicObject> candidates = new ArrayList<>();
        if (e.isCancel()) {
            log("f7 " + key + " cancelled");
            return candidates;
        }
        Object range = e.getFormShowParameter().getCustomParam("range");
        for (DynamicObject obj : DataStore.get().find(property.getRefEntity(), e.getCustomQFilters().toArray(new QFilter[0]))) {
            if (range == null || ((Collection<?>) range).stream().anyMatch(k -> String.valueOf(k).equals(String.valueOf(obj.getPkValue()))))
                candidates.add(obj);
        }
        StringBuilder line = new StringBuilder("f7 " + key + ":");
        for (DynamicObject obj : candidates)
            line.append(' ').append(describe(obj));
        log(line.toString());
        return candidates;
    }

    /** "key(number name)" of a record. */
    public static String describe(DynamicObject obj) {
        StringBuilder text = new StringBuilder().append(obj.getPkValue()).append('(');
        text.append(obj.containsProperty("number") ? obj.getString("number") : "");
        if (obj.containsProperty("name") && obj.getString("name") != null)
            text.append(' ').append(obj.getString("name"));
        return text.append(')').toString();
    }

    /** A tap on a row of an entry grid. */
    public void rowClick(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = getControl(entry);
        for (RowClickEventListener listener : grid.getRowClickListeners())
            listener.entryRowClick(new RowClickEvent(grid, row));
    }

    public void deleteRow(String entry, int row) {
        model.deleteEntryRow(entry, row);
    }

    /** Closes the form last shown, returning its data: a JSON array becomes Object[], other JSON its text. */
    public void closeForm(String returnJson) {
        FormShowParameter form = shownForm;
        shownForm = null;
        if (form == null)
            throw new IllegalStateException("no form is shown");
        Object returnData = null;
        if (returnJson != null && returnJson.trim().startsWith("["))
            returnData = JSONArray.parseArray(returnJson).toArray();
        else if (returnJson != null)
            returnData = JSON.parse(returnJson).toString();
        log("form " + form.getFormId() + " closed");
        CloseCallBack callBack = form.getCloseCallBack();
        if (callBack != null)
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
    }

    /** Answers the confirm last shown. */
    public void answerConfirm(boolean yes) {
        ConfirmCallBackListener listener = shownConfirm;
        shownConfirm = null;
        if (listener == null)
            throw new IllegalStateException("no confirm is shown");
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
    }

    /** The client's scan result, sent as the custom event of the app or of WeChat. */
    public void scan(boolean app, String code) {
        String args = app ? JSON.toJSONString(java.util.Collections.singletonMap("qrcode_str", code))
                : JSON.toJSONString(java.util.Collections.singletonMap("value", code));
        CustomEventArgs e = new CustomEventArgs(this, app ? "callappmethod" : "wxscanqrcode", app ? "scanqrcode" : "scancode", args);
        plugins.forEach(p -> p.customEvent(e));
    }

    /**
     * Runs an operation: beforeDoOperation (cancel stops it), the page operation, which checks the
     * must-input fields except for scanqrcode, then afterDoOperation with its result.
     */
    private void runOperation(String key) {
        AbstractOperate operate = new AbstractOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractMobFormPlugin plugin : plugins)
            plugin.beforeDoOperation(before);
        if (before.isCancel())
            return;
        OperationResult result = new OperationResult();
        if ("scanqrcode".equals(key)) {
            log("client scans a code");
        } else {
            for (Control control : controls.values()) {
                if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()
                        && model.getProperty(control.getKey()).isEmpty(model.getValue(control.getKey())))
                    result.addRefusal(String.format("请填写“%s”。", control.getKey()));
            }
            if (!result.isSuccess())
                showOperationResult(result);
        }
        for (AbstractMobFormPlugin plugin : plugins)
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result));
    }

    // ---- IFormView ----

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormView getParentView() {
        return parentView;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        log("status " + status);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class)
            throw new IllegalArgumentException("no service " + type.getName());
        // The proxy here only logs the control key and method name and drops the arguments, while
        // the platform's proxy passes the call with its arguments on to the control on the client.
        IClientViewProxy proxy = (key, method, args) -> log("client " + key + "." + method);
        return (T) proxy;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Showing a form here only remembers it and logs its id and custom params, while the
        // platform opens the form on the client; a later showForm replaces the remembered one, and
        // closeForm plays the user closing it.
        shownForm = parameter;
        log("form " + parameter.getFormId() + " shown " + JSON.toJSONString(parameter.getCustomParams()));
    }

    @Override
    public void showTipNotification(String message) {
        // Tips, errors, successes and messages only go to the log here, while the platform shows
        // them to the user on the client.
        log("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        log("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        // The confirm is only logged and its listener kept until answerConfirm, while the platform
        // shows a message box on the client and calls the plug-in's confirmCallBack when the user
        // answers; a second showConfirm here overwrites the first listener.
        shownConfirm = listener;
        log("confirm [" + listener.getCallBackId() + "]: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        log("operation result: " + String.join(",", result.getMessages()));
    }

    @Override
    public void invokeOperation(String operationKey) {
        log("operation " + operationKey + " invoked");
        runOperation(operationKey);
    }

    @Override
    public void close() {
        // Closing here only logs a line, and the page keeps its model and stays usable, while the
        // platform's close removes the page from the client.
        log("page closed");
    }
}
