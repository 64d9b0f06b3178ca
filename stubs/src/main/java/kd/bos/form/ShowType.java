// Stands in for the host platform's ShowType; holds only the members this project calls.
package kd.bos.form;

public enum ShowType {
    Floating
}
