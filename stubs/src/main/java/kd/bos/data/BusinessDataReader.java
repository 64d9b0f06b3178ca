// Stands in for the host platform's BusinessDataReader; holds only the members this project calls.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Unlike the platform's loadRefence, this one reads nothing from the database.
 */
public class BusinessDataReader {
    /** References resolve lazily on first read, so there is nothing to fill in advance. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
