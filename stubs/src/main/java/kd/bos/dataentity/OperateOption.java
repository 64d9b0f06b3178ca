// Stands in for the host platform's OperateOption; holds only the members this project calls.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
