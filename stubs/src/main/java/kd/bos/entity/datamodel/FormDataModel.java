// Stand-in of the host platform's page model: the page's data, its rows and its change events.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Holds one page object built from the page type with its defaults. setValue converts the value
 * and reports a change only when the value really changes. An entry field without a row means the
 * entry's current row; new rows become current, deleting rows moves it (-1 when none).
 */
public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener = e -> { };
    private Consumer<AfterDeleteRowEventArgs> deleteListener = e -> { };

    public FormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListeners(Consumer<PropertyChangedArgs> changeListener, Consumer<AfterDeleteRowEventArgs> deleteListener) {
        this.changeListener = changeListener;
        this.deleteListener = deleteListener;
    }

    /** Name of the entry holding the field, or null for a header field. */
    public String getEntryKey(String key) {
        if (dataEntity.containsProperty(key) || key.endsWith("_id") && dataEntity.containsProperty(key.substring(0, key.length() - 3)))
            return null;
        for (DynamicProperty property : type.getProperties())
            if (property.getKind() == DynamicProperty.Kind.ENTRY && property.getItemType().getProperty(baseName(key)) != null)
                return property.getName();
        throw new IllegalArgumentException("page " + type.getName() + " has no field " + key);
    }

    /** The property of a header or entry field. */
    public DynamicProperty getProperty(String key) {
        String entry = getEntryKey(key);
        DynamicObjectType owner = entry == null ? type : type.getProperty(entry).getItemType();
        return owner.getProperty(baseName(key));
    }

    private static String baseName(String key) {
        return key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = getEntryKey(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = getEntryKey(key);
        DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry).get(row);
        DynamicProperty property = getProperty(key);
        Object oldValue = target.get(key);
        Object newValue = property.convert(value);
        if (property.normalize(oldValue).equals(property.normalize(newValue)))
            return;
        target.set(key, newValue);
        changeListener.accept(new PropertyChangedArgs(property, new ChangeData[] { new ChangeData(entry == null ? 0 : row) }));
    }

    @Override
    public Object getValue(String key) {
        String entry = getEntryKey(key);
        if (entry == null)
            return dataEntity.get(key);
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryEntity(entry).get(row).get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = getEntryKey(key);
        return entry == null ? dataEntity.get(key) : getEntryEntity(entry).get(row).get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /**
     * No add-row event is raised here, unlike the platform's model, which tells its plug-ins of
     * each new row.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++)
            rows[i] = createNewEntryRow(entryKey);
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        currentRows.put(entryKey, Math.min(row, rows.size() - 1));
        deleteListener.accept(new AfterDeleteRowEventArgs(type.getProperty(entryKey)));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The flag is ignored here and the object always holds its entry rows, whereas the platform's
     * model loads entry data only when asked.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntryData) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }
}
