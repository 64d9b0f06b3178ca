/*
 * Gives the yes state of a yes/no field as its stored text; toString returns that text, so
 * YES.toString() is "1".
 */
package kd.occ.ocbase.common.enums;

/**
 * Checked state of a yes/no field, written as the text "1" for yes.
 */
public enum Checked {

    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
