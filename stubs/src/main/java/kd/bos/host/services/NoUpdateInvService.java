// Stand-in of another application's service (bd/sbd NoUpdateInvService; not the real platform):
// the inventory dimension fields of a bill's rows that a material does not manage, read from the
// stored bd_material (enablelot, enableshelflifemgr, isuseauxpty), joined with commas.
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class NoUpdateInvService {

    public Map<Object, String> getNoUpdateFields(String formId, String entryKey, Set<Object> materialIds) {
        Map<Object, String> out = new HashMap<>();
        for (Object id : materialIds) {
            DynamicObject material = Store.get().find("bd_material", id);
            if (material == null) {
                continue;
            }
            List<String> fields = new ArrayList<>();
            if (!material.getBoolean("enablelot")) {
                fields.add("lotnumber");
                fields.add("lot");
            }
            if (!material.getBoolean("enableshelflifemgr")) {
                fields.add("producedate");
                fields.add("expirydate");
            }
            if (!material.getBoolean("isuseauxpty")) {
                fields.add("auxpty");
            }
            out.put(id, String.join(",", fields));
        }
        return out;
    }
}
