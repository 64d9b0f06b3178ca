// Stands in for the host platform's OperationStatus; holds only the members this project calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
