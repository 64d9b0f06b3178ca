// Stands in for the host platform's IClientViewProxy; holds only the members this project calls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
