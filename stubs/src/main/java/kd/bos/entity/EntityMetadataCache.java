// Stand-in of the host platform's API (not the real platform): entity types by key.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return TableDefine.ofEntity(entity);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return TableDefine.ofTableId(tableId);
    }
}
