// Stands in for the host platform's ConfirmTypes; holds only the members this project calls.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
