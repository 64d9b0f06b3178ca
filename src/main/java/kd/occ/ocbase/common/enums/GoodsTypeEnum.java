/*
 * Holds item type COMBINEGOODS with its record key as text, read through getValue rather than
 * name().
 */
package kd.occ.ocbase.common.enums;

/**
 * Item types; the value is the key of the item type record in ocdbd_itemtype.
 */
public enum GoodsTypeEnum {

    COMBINEGOODS("3");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
