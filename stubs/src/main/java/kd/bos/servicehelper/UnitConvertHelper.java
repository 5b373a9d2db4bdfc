// Stand-in of the host platform's API (not the real platform): unit conversion of a quantity.
// The same unit gives the quantity itself; otherwise a stored bd_measureunitconv
// {material (master id, 0 for any), srcunit, desunit, numerator, denominator} converts it
// (1 srcunit = numerator/denominator desunit), read the other way round when only that one is
// stored. Without a conversion the message says so and the result is zero.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class UnitConvertHelper {

    /** Converts qty, given in srcUnitId, into destUnitId. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long destUnitId, Long srcUnitId, Long materialId,
            StringBuilder errMsg) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (Values.same(destUnitId, srcUnitId)) {
            return qty;
        }
        for (DynamicObject c : Store.get().all("bd_measureunitconv")) {
            long mat = Values.toLong(c.get("material") instanceof DynamicObject
                    ? ((DynamicObject) c.get("material")).getPkValue() : c.get("material"));
            if (mat != 0L && !Values.same(mat, materialId)) {
                continue;
            }
            Object from = unitId(c.get("srcunit"));
            Object to = unitId(c.get("desunit"));
            BigDecimal num = c.getBigDecimal("numerator");
            BigDecimal den = c.getBigDecimal("denominator");
            if (Values.same(from, srcUnitId) && Values.same(to, destUnitId)) {
                return qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
            if (Values.same(from, destUnitId) && Values.same(to, srcUnitId)) {
                return qty.multiply(den).divide(num, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        errMsg.append("No conversion from unit ").append(srcUnitId).append(" to unit ").append(destUnitId)
                .append(" for material ").append(materialId).append('.');
        return BigDecimal.ZERO;
    }

    private static Object unitId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
