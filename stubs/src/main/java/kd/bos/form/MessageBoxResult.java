// Stands in for the host platform's MessageBoxResult; holds only the members this project calls.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
