// Stands in for the host platform's IDataEntityType; holds only the members this project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
