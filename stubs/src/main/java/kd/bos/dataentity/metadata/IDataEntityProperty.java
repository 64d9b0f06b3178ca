// Stands in for the host platform's IDataEntityProperty; holds only the members this project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
