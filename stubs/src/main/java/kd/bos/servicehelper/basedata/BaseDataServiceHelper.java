// Stand-in of the host platform's API (not the real platform): basedata control by org. A stored
// basedata with an org (createorg, or useorg it is given to) is that org's; one with neither is
// shared with every org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "is null").and(new QFilter("useorg", "is null"))
                .or(new QFilter("createorg", "=", orgId)).or(new QFilter("useorg", "=", orgId));
    }

    /**
     * The unit conversion of a material from one unit to another: a stored bd_measureunitconv
     * {material, srcunit, desunit, numerator, denominator} (the material's own, else one with no
     * material); 1/1 for the same unit; null when none.
     */
    public static kd.bos.dataentity.entity.DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            kd.bos.dataentity.entity.DynamicObject one = new kd.bos.dataentity.entity.DynamicObject(
                    kd.bos.host.Meta.type("bd_measureunitconv"));
            one.set("numerator", java.math.BigDecimal.ONE);
            one.set("denominator", java.math.BigDecimal.ONE);
            return one;
        }
        kd.bos.dataentity.entity.DynamicObject general = null;
        for (kd.bos.dataentity.entity.DynamicObject c : kd.bos.host.Store.get().all("bd_measureunitconv")) {
            if (kd.bos.host.Values.toLong(c.get("srcunit")) == kd.bos.host.Values.toLong(srcUnitId)
                    && kd.bos.host.Values.toLong(c.get("desunit")) == kd.bos.host.Values.toLong(desUnitId)) {
                long mat = kd.bos.host.Values.toLong(c.get("material"));
                if (mat == kd.bos.host.Values.toLong(materialId)) {
                    return c;
                }
                if (mat == 0L) {
                    general = c;
                }
            }
        }
        return general;
    }
}
