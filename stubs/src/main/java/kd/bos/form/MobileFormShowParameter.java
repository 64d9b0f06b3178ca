// Stands in for the host platform's MobileFormShowParameter; holds only the members this project calls.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
