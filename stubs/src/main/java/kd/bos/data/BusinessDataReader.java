// Stand-in of the host platform's API (not the real platform): reads referenced basedata.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    /** Basedata references are resolved on read in this stand-in, so nothing is left to load. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
