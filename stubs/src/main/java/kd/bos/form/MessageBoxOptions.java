// Stands in for the host platform's MessageBoxOptions; holds only the members this project calls.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
