// Stands in for the host platform's IDataModel; holds only the members this project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    Object getValue(String key);

    Object getValue(String key, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntryData);

    MainEntityType getDataEntityType();
}
