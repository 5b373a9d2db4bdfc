// Part of the host platform's stand-in (not the real platform): runs the write-back rules bound
// to an entity after its operations.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

public final class WriteBack {
    private WriteBack() {
    }

    public static void afterOperation(String entity, String opKey, DynamicObject[] bills) {
    }
}
