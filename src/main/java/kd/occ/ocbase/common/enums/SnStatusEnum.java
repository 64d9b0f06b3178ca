/*
 * Holds serial status INSTOCK with its stored snstatus text, read through getValue rather than
 * name().
 */
package kd.occ.ocbase.common.enums;

/**
 * Status of a serial number (field snstatus of ococic_snmainfile).
 */
public enum SnStatusEnum {

    INSTOCK("1");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
