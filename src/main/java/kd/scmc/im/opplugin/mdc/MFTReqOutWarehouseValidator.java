/*
 * Checks, for every operation except delete, that each bill entry's warehouse is one the bill's
 * organization permits for the current user, and that the entry's location fits that warehouse.
 * validate first gathers the organizations and warehouses named on the entries. It asks
 * getWarehouse for an allowed warehouse list per organization and loads the location ids of each
 * named warehouse. It then walks the entries a second time and adds at most one error per failing
 * entry. getWarehouse uses the user's isolated warehouses from setWareHouseIsolate; when that
 * returns null it falls back to getAllWarehouseIDs, which is bounded by the warehouses actually
 * named on the bills.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.utils.ArrayUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * mft请料单生产领料单仓库组织权限校验
 * 
 */
public class MFTReqOutWarehouseValidator extends AbstractValidator {

	private static Log logger = LogFactory.getLog(MFTReqOutWarehouseValidator.class);

	@Override
	public void validate() {

		// The trace span is closed by try-with-resources on every path, including the early return
		// for delete.
		try (TraceSpan span = Tracer.create("MFTReqOutWarehouseValidator", "validate");) {

			String operate = this.getOperateKey();

			// 删除操作不用校验
			if ("delete".equals(operate)) {

				return;
			}

			// An organization is looked up only if some bill of it has an entry with a warehouse;
			// the warehouse set is the union over all bills and later bounds the fallback query
			// for every organization.
			Set<Long> orgIds = new HashSet<>(16);
			Set<Long> warehouseIds = new HashSet<>(16);

			for (int i = 0; i < this.dataEntities.length; i++) {

				DynamicObject obj = this.dataEntities[i].getDataEntity();

				DynamicObject org = obj.getDynamicObject("org");
				if (org != null) {

					for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {

						DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

						DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
						if (warehouse != null) {

							orgIds.add(org.getLong("id"));
							warehouseIds.add(warehouse.getLong("id"));
						}
					}
				}
			}

			Map<Long, Long[]> warehouseMap = new HashMap<>(16);

			// With no organization collected the map stays empty, so any bill that still has a
			// warehouse entry must lack an organization, and the second pass reports that entry as
			// having no permission.
			if (!orgIds.isEmpty()) {

				warehouseMap = getWarehouse(this.entityKey, orgIds, warehouseIds);
			}

			// 引入仓位信息校验

			Set<Object> warehousePkvalues = new HashSet<>();

			// Location ids are fetched once for all distinct warehouse primary keys, so the entry
			// loop below reads them from a map instead of querying per entry.
			for (int i = 0; i < this.dataEntities.length; i++) {

				DynamicObject obj = this.dataEntities[i].getDataEntity();

				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {

					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

					DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
					if (warehouse != null) {
						warehousePkvalues.add(warehouse.getPkValue());
					}
				}
			}

			Map<Object, List<Long>> warehouseAndLocationIds = WarehouseHelper.getWarehouseAndLocationIds(warehousePkvalues);

			// 做仓库分录的校验

			for (int i = 0; i < this.dataEntities.length; i++) {

				DynamicObject obj = this.dataEntities[i].getDataEntity();

				DynamicObject org = obj.getDynamicObject("org");
				// A null array, from a missing organization or one absent from the map, means no
				// warehouse is permitted for this bill.
				Long[] longs = org == null ? null : warehouseMap.get(org.getLong("id"));

				Set<Long> warehouseIDSet = new HashSet<>(16);
				if (longs != null && longs.length > 0) {

					warehouseIDSet = new HashSet<>(Arrays.asList(longs));
				}

				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {

					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

					// 仓库分录校验

					DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
					// 仓位分录校验
					DynamicObject location = entryObj.getDynamicObject("location");
					// Entries without a warehouse are not checked at all, even if a location is
					// filled in.
					if (warehouse != null) {

						// Example: if the organization's allowed list is [10, 20], an entry on row
						// 3 with warehouse 30 gets the row-3 no-permission error, while warehouse
						// 10 passes on to the location checks; an empty or missing list fails
						// every warehouse entry.
						if (longs == null || longs.length == 0) {

							String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。", "MFTReqOutWarehouseValidator_3",
									"scmc-mm-mdc", new Object[0]), j + 1, OperateEnum.getValue(operate));
							this.addErrorMessage(this.dataEntities[i], format);

						} else if (!warehouseIDSet.contains(warehouse.getLong("id"))) {

							String format = String.format(ResManager.loadKDString("第%1$d行分录所选的仓库没有权限，%2$s失败。", "MFTReqOutWarehouseValidator_3",
									"scmc-mm-mdc", new Object[0]), j + 1, OperateEnum.getValue(operate));
							this.addErrorMessage(this.dataEntities[i], format);
						}
						// 引入仓位信息校验
						else {

							// 当前的仓库启用了仓位，但是仓库下的仓位不包含选择的仓位
							if (warehouse.getBoolean("isopenlocation")) {

								// The list comes from the pre-loaded map keyed by warehouse
								// primary key; a location not in it produces the mismatch error,
								// while an empty location on a location-enabled warehouse passes.
								List<Long> locationIds = warehouseAndLocationIds.get(warehouse.getPkValue());
								if (location != null) {

									if (!locationIds.contains(location.getLong("id"))) {

										String format = String.format(ResManager
												.loadKDString("“%1$s”第%2$d行分录的仓库启用仓位但是仓位与仓库不符，%3$s失败。", "MFTReqOutWarehouseValidator_4",
														"scmc-mm-mdc", new Object[0]), BillTypeEnum.getValue(entityKey), j + 1,
												OperateEnum.getValue(operate));
										this.addErrorMessage(this.dataEntities[i], format);
									}
								}
							}
							else {

								// A warehouse without location management must have an empty
								// location, so any filled one is an error.
								if (location != null) {

									String format = String.format(ResManager.loadKDString("%1$s：第%2$d行分录的仓库未启用仓位但是仓位有值，%3$s失败。",
											"MFTReqOutWarehouseValidator_5", "scmc-mm-mdc", new Object[0]),
											BillTypeEnum.getValue(entityKey), j + 1, OperateEnum.getValue(operate));
									this.addErrorMessage(this.dataEntities[i], format);

								}
							}
						}
					}
				}
			}

		}

	}

	/**
	 * 根据组织查询仓库id
	 */
	private Map<Long, Long[]> getWarehouse(String formId, Set<Long> orgIDs, Set<Long> warehouseIDs) {

		Map<Long, Long[]> resultMap = new HashMap<>(16);

		if (CollectionUtils.isEmpty(orgIDs)) {

			return resultMap;
		}

		// Each organization is resolved on its own, using the user's isolated warehouse list when
		// one exists and otherwise every enabled setup among the requested warehouses.
		for (Long orgId : orgIDs) {

			List<Long> result = setWareHouseIsolate(formId, orgId);

			if (result == null) {

				Long[] allWarehouseIDs = getAllWarehouseIDs(orgId, warehouseIDs);

				resultMap.put(orgId, allWarehouseIDs);

			}
			else {

				resultMap.put(orgId, result.toArray(new Long[result.size()]));
			}
		}

		return resultMap;
	}

	/**
	 * 组织下所有仓库id（服务状态为启用）
	 */
	private Long[] getAllWarehouseIDs(Long orgId, Set<Long> warehouseIDs) {

		// The filter narrows the setups to this organization and to the warehouses named on the
		// bills, so the fallback never returns ids outside what is being checked.
		QFilter orgf = new QFilter("org", "=", orgId);
		orgf.and(new QFilter("warehouse.id", "in", warehouseIDs));
		// 服务状态为启用
		orgf.and(new QFilter("startstatus", "=", "B"));
		List<Long> result = new ArrayList<>(warehouseIDs.size());

		String selects = "warehouse.id";

		Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", selects,
				new QFilter[] { orgf });

		// With no matching setup the empty list is returned as an empty array, which validate
		// treats as no permission for the organization.
		if (warehouseDycs != null && !warehouseDycs.isEmpty()) {

			// The keys of the map ArrayUtils.getDynamicObjectMap builds on the selected field
			// become the returned ids, so several setups yielding the same key collapse into one
			// id.
			Map<Object, DynamicObject> warehouseMap = ArrayUtils.getDynamicObjectMap(selects,
					warehouseDycs.values().toArray(new DynamicObject[0]));

			result = new ArrayList(warehouseMap.keySet());
		}

		return result.toArray(new Long[0]);
	}

	/**
	 * 隔离仓库后所有组织下仓库集合
	 */
	private List<Long> setWareHouseIsolate(String formId, Long id) {

		// Returning null tells getWarehouse to fall back to all enabled warehouses; this happens
		// when the parameter is the Boolean false or when the user has no warehouses under the
		// organization, whereas a parameter that is not a Boolean still leads to the isolation
		// lookup.
		long userId = UserServiceHelper.getCurrentUserId();
		Object wareHouseIsolate = AppParameterHelper.getAppParameterByFormId(formId, id, "fwarehouseisolate");

		if ((wareHouseIsolate instanceof Boolean) && !(Boolean) wareHouseIsolate) { // 无需隔离仓库

			return null;
		}

		// 根据userId和orgId获得仓库

		List<DynamicObject> wareHouses = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(userId,
				Collections.singletonList(id));

		if (CollectionUtils.isEmpty(wareHouses)) {

			return null;
		}

		List<Long> wareHouseIds = new ArrayList<>(wareHouses.size());

		for (DynamicObject wareHose : wareHouses) {

			Long wareHosePkValue = (Long) wareHose.getPkValue();
			wareHouseIds.add(wareHosePkValue);
		}

		return wareHouseIds;

	}
}
