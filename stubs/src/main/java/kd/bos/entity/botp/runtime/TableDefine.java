// Stand-in of the host platform's API (not the real platform): the table of an entity, as the
// bill-link tracker names it. Each entity key gets a table id on first use, the same for the run.
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableDefine {
    private static final Map<String, TableDefine> BY_ENTITY = new ConcurrentHashMap<>();
    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();
    private final Long tableId;
    private final String entityNumber;

    private TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    /** The table of an entity's main (header) table. */
    public static synchronized TableDefine ofEntity(String entityNumber) {
        return BY_ENTITY.computeIfAbsent(entityNumber, k -> {
            TableDefine t = new TableDefine(1000L + BY_ENTITY.size(), k);
            BY_ID.put(t.tableId, t);
            return t;
        });
    }

    /** The table with that id, or null. */
    public static TableDefine ofTableId(Long tableId) {
        return BY_ID.get(tableId);
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
