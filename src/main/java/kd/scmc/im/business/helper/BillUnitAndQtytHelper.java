/*
 * Converts quantities between a material's units. getUnitRateConv finds a numerator/denominator
 * rate, optionally memoised in a caller-supplied string map, and getDesQtyConv applies that rate
 * and rounds to the target unit's precision.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据计量单位与数量换算
 */
public class BillUnitAndQtytHelper {

	private BillUnitAndQtytHelper() {
	}

	/**
	 * 物料从源单位到目标单位的换算率（分子/分母），同一单位为1，无换算关系返回null
	 *
	 * @param cacheMap 换算率缓存，key：物料_源单位_目标单位
	 */
	public static BigDecimal getUnitRateConv(Long matId, Long srcUnitId, Long desUnitId, Map<String, String> cacheMap) {
		if (matId == null || srcUnitId == null || desUnitId == null) {
			return null;
		}
		if (srcUnitId.equals(desUnitId)) {
			return BigDecimal.ONE;
		}
		// The cache key includes material and both units, so a rate cached for one direction is
		// never reused for the reverse direction.
		String key = matId + "_" + srcUnitId + "_" + desUnitId;
		if (cacheMap != null && cacheMap.containsKey(key)) {
			return new BigDecimal(cacheMap.get(key));
		}
		DynamicObject muConv = BaseDataServiceHelper.getMUConv(matId, srcUnitId, desUnitId);
		// A missing conversion or a zero denominator both mean "no rate", avoiding a division by
		// zero.
		if (muConv == null || muConv.getBigDecimal("denominator").signum() == 0) {
			return null;
		}
		// For example, numerator 12 over denominator 1 gives 12; numerator 1 over 3 gives
		// 0.3333333333. stripTrailingZeros keeps the stored string short.
		BigDecimal rate = muConv.getBigDecimal("numerator").divide(muConv.getBigDecimal("denominator"), 10,
				RoundingMode.HALF_UP).stripTrailingZeros();
		if (cacheMap != null) {
			cacheMap.put(key, rate.toPlainString());
		}
		return rate;
	}

	/**
	 * 按物料的单位换算把源单位数量换算为目标单位数量，按目标单位精度舍入；无换算关系返回0
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal rate = getUnitRateConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(),
				(Long) desUnit.getPkValue(), null);
		if (rate == null) {
			return BigDecimal.ZERO;
		}
		// For example, 2.5 boxes × 12 into a unit of precision 0 gives 30.
		return srcQty.multiply(rate).setScale(desUnit.getInt("precision"), RoundingMode.HALF_UP);
	}
}
