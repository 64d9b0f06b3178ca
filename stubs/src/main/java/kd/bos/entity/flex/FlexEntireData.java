// Stands in for the host platform's FlexEntireData; holds only the members this project calls.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * The values of one aux property combination.
 */
public class FlexEntireData {
    private DynamicObject flexData;

    public void setFlexData(MainEntityType type, DynamicObject flexData) {
        this.flexData = flexData;
    }

    public DynamicObject getFlexData() {
        return flexData;
    }
}
