// Stands in for the host platform's AbstractOperate; holds only the members this project calls.
package kd.bos.form.operate;

/**
 * A page operation, by its key.
 */
public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
