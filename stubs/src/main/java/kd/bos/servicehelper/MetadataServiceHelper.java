// Stand-in of the host platform's API (not the real platform): entity types by key.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
