// Stands in for the host platform's IPageCache; holds only the members this project calls.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);
}
