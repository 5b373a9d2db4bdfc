/*
 * Supports the audit flow of manufacturing in-stock bills in two parts. push selects the matching
 * entries of one pom_mftstock bill, converts them into unsaved target bills through a BOTP rule
 * and numbers each bill by code rule. dealManuInbillData gathers the order and order-entry ids
 * referenced by the in-stock rows, uses findTrackInfo and canBeDeleted to find added rows whose
 * order entry feeds no other document, then calls deleteOrderEntrys and clearOrderEntryInfo in
 * that order. deleteOrderEntrys fills a shared map of removed entry id to parent id, which
 * clearOrderEntryInfo needs in order to repoint rows, save the bills and delete tracking rows.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class MftManuInBillAuditUtils {
	private static final Log logger = LogFactory.getLog(MftManuInBillAuditUtils.class);

	/**
	 * Table name placed directly into the entry-level delete SQL in clearOrderEntryInfo.
	 */
	private static String outTcTable = "t_im_productinbill_tc";

	/**
	 * 下推生成目标单
	 *
	 * @param sourceEntity
	 * @param targetEntity
	 * @param ruleId
	 * @param info
	 * @return
	 */
	public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject info) {
		// A null bill and each empty selection give null rather than an empty array, so callers
		// must check for null.
		if (info == null) {
			return null;
		}
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();

		ORM orm = ORM.create();
		// The four conditions are combined: this bill's id, header status "C", entry flag
		// isbackflush "1" and entry backflushtime "A".
		QFilter[] qfilters = new QFilter[4];
		qfilters[0] = new QFilter("id", "=", info.getPkValue());
		qfilters[1] = new QFilter("stockentry.isbackflush", "=", "1");
		qfilters[2] = new QFilter("billstatus", "=", "C");
		qfilters[3] = new QFilter("stockentry.backflushtime", "=", "A");

		// Only the header id and entry ids are read; each returned entry becomes one selected row
		// for the conversion.
		DynamicObjectCollection col = orm.query("pom_mftstock", "id,stockentry.id", qfilters);

		if (col.size() == 0) {
			return null;
		}
		for (int i = 0; i < col.size(); i++) {
			DynamicObject obj = col.get(i);
			DynamicObjectCollection stockentry = obj.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < stockentry.size(); j++) {
				ListSelectedRow row = new ListSelectedRow();
				// Every row uses the id of info, the same id as the first filter, so all selected
				// rows belong to one source bill.
				row.setPrimaryKeyValue(info.getPkValue());
				row.setEntryPrimaryKeyValue(stockentry.get(j).get("id"));
				selectedRows.add(row);
			}
		}

		if (selectedRows.size() == 0) {
			return null;
		}

		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(targetEntity);
		args.setRuleId(ruleId);
		args.setSelectedRows(selectedRows);
		ConvertOperationResult result = ConvertServiceHelper.push(args);

		// A failed conversion aborts with a botp error code carrying the conversion message,
		// before any target data is loaded.
		if (!result.isSuccess()) {
			ErrorCode ec = new ErrorCode("botp", result.getMessage());
			throw new KDBizException(ec);
		}
		// Loads referenced base data into the target objects; the org reference read below depends
		// on it.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] values, IDataEntityType type) {
				BusinessDataServiceHelper.loadRefence(values, type);
			}

		};
		// 载入目标单据数据包, 目标单据
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		List<DynamicObject> dynamicresults = result.loadTargetDataObjects(refDataProvider, mainType);

		DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
		for (int i = 0; i < dynamicresults.size(); i++) {
			DynamicObject destBill = dynamicresults.get(i);
			dataEntities[i] = destBill;
			// Each target bill must carry an org, since its primary key is passed as a string to
			// pick the code rule's number.
			String billno = CodeRuleServiceHelper.getNumber(targetEntity, destBill,
					destBill.getDynamicObject("org").getPkValue().toString());
			// One bill without a number aborts the whole call; bills numbered earlier are not
			// kept, since this method never saves.
			if (StringUtils.isEmpty(billno)) {
				throw new KDBizException(
						ResManager.loadKDString("\u4e0d\u80fd\u751f\u6210\u6ca1\u6709\u201c\u7f16\u7801\u89c4\u5219\u201d\u7684\u4e0b\u6e38\u5355\u636e\u3002", "MftManuInBillAuditUtils_0", "scmc-mm-mdc"));
			}
			dataEntities[i].set("billno", billno);
		}
		// The returned bills are unsaved, with only billno set here; persisting them is the
		// caller's job.
		return dataEntities;
	}

	/**
	 * 处理入库单关联的生产订单分录及跟踪信息
	 *
	 * @param dataArray
	 */
	public static void dealManuInbillData(DynamicObject[] dataArray) {
		// Ids from every row of every bill are merged, so duplicate references are queried only
		// once.
		Set<Long> orderIdSet = new HashSet<>(8);
		Set<Long> orderEntryIdSet = new HashSet<>(8);
		for (DynamicObject dataEntity : dataArray) {
			DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("billentry");
			for (DynamicObject row : coll) {
				// 生产订单分录
				orderEntryIdSet.add(row.getLong("manuentryid"));
				// 生产订单
				orderIdSet.add(row.getLong("manubillid"));
			}
		}
		// 生产订单分录的下游单据
		Map<Long, Map<String, HashSet<Long>>> trackInfo = findTrackInfo("pom_mftorder", "treeentryentity", orderIdSet, orderEntryIdSet, true);

		// Keyed by order entry id; if two rows reference the same order entry, the later row
		// replaces the earlier one.
		Map<Long, DynamicObject> deleteMap = new HashMap<>(8);
		for (DynamicObject reqOutBill : dataArray) {
			DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection("billentry");
			for (DynamicObject billEntry : billEntrys) {
				// 判断跟踪信息是否可以删除
				if (canBeDeleted(billEntry, trackInfo, "im_mdc_mftmanuinbill")) {
					// The key set of this map is exactly the set of order entry ids passed on for
					// deletion.
					Long manuentryid = billEntry.getLong("manuentryid");
					deleteMap.put(manuentryid, billEntry);
				}
			}
		}
		// 判断是否有需要删除的数据
		if (!deleteMap.isEmpty()) {
			// Filled by deleteOrderEntrys and read by clearOrderEntryInfo, so the two calls below
			// must keep this order.
			Map<Long, Long> pidMap = new HashMap<>(16);
			// 1.删除 生产订单分录
			deleteOrderEntrys(deleteMap.keySet(), "pom_mftorder", "treeentryentity", pidMap);
			// 2.清理目标单据分录与源单的关联信息
			clearOrderEntryInfo(pidMap, deleteMap, dataArray, "billentry", "pom_mftorder", "treeentryentity");
		}
	}

	/**
	 * 查询指定单据和分录的下游单据（区分是否只返回脏数据）
	 *
	 * @param entityNumber    源单标识
	 * @param entryKey        源单分录标识
	 * @param billIds         源单Id集合
	 * @param entryIds        源单分录Id集合
	 * @param onlyDirtLink    只返回脏数据
	 * @return trackInfoMap
	 * key    源单分录
	 * value  下游单据信息
	 *        key   分录实体
	 *        value 实体对应Id集合
	 */
	public static Map<Long, Map<String, HashSet<Long>>> findTrackInfo(String entityNumber, String entryKey, Set<Long> billIds, Set<Long> entryIds, boolean onlyDirtLink) {
		// If any argument is blank or empty, the map stays empty and canBeDeleted then finds no
		// track for any entry.
		Map<Long, Map<String, HashSet<Long>>> trackInfoMap = new HashMap<>(16);
		if (StringUtils.isNotBlank(entityNumber) && StringUtils.isNotBlank(entryKey) && CollectionUtils.isNotEmpty(billIds) && CollectionUtils.isNotEmpty(entryIds)) {
			OperateOption option = OperateOption.create();
			if (onlyDirtLink) {
				// Asks the tracker to return only links marked dirty instead of all downstream
				// links.
				option.setVariableValue("botp_track_only_dirt_link", "true");
			}
			// 查询下游单据
			List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, entryKey, billIds.toArray(new Long[billIds.size()]), entryIds.toArray(new Long[entryIds.size()]), option);
			if (null != bfRowLinkDownNodes) {
				for (BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodes) {
					BFRowId sRowId = bfRowLinkDownNode.getRowId();
					Long sEntryId = sRowId.getEntryId();
					// Several nodes for the same source entry are merged into one inner map
					// instead of overwriting each other.
					Map<String, HashSet<Long>> tempMap = trackInfoMap.get(sEntryId);
					if (null == tempMap) {
						tempMap = new HashMap<>(16);
					}
					// Only direct child nodes are read, so just the first downstream level is
					// recorded.
					Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
					Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> tIterator = tNodes.entrySet().iterator();
					while (tIterator.hasNext()) {
						Map.Entry<BFRowId, BFRowLinkDownNode> next = tIterator.next();
						BFRowLinkDownNode value = next.getValue();
						BFRowId rowId = value.getRowId();
						// 分录Id
						Long entryId = rowId.getEntryId();
						// 单据头表Id
						Long mainTableId = rowId.getMainTableId();
						// The header table id is turned into an entity number so targets are
						// grouped per entity, e.g. order entry 11 linked to in-stock rows 21 and
						// 22 gives {11: {im_mdc_mftmanuinbill: {21, 22}}}.
						String tEntityNumber = EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();
						HashSet<Long> tEntityIds = tempMap.get(tEntityNumber);
						if (null == tEntityIds) {
							tEntityIds = new HashSet<>(16);
						}
						tEntityIds.add(entryId);
						tempMap.put(tEntityNumber, tEntityIds);
					}
					trackInfoMap.put(sEntryId, tempMap);
				}
			}
		}
		return trackInfoMap;
	}


	/**
	 * 判断跟踪信息是否可以删除
	 * 分录为新增行，且其生产订单分录的下游只有当前入库单分录时可以删除，否则返回false。
	 *
	 * @param billEntry    单据分录
	 * @param trackInfo    跟踪信息
	 * @param manuinbilEntity    入库单实体
	 * @return : boolean
	 */
	public static boolean canBeDeleted(DynamicObject billEntry, Map<Long, Map<String, HashSet<Long>>> trackInfo, String manuinbilEntity) {
		// 初始值，可以删除，遍历过程中一旦存在不可以删除的情况，置为false。
		boolean result = true;
		// A null track map returns true for any row, added or not.
		if (null != trackInfo) {
			// 根据当前数据是否新增生成，确定是否删除
			boolean isAdd = billEntry.getBoolean("isadd");
			if (isAdd) {
				Long manuentryid = billEntry.getLong("manuentryid");
				long billEntryId = billEntry.getLong("id");
				// With no track entry for the order entry, nothing vetoes and the result stays
				// true; e.g. row 21 with track {im_mdc_mftmanuinbill: {21}} gives true, while {21,
				// 22} gives false.
				Map<String, HashSet<Long>> trackMap = trackInfo.get(manuentryid);
				if (null != trackMap) {
					for (Map.Entry<String, HashSet<Long>> hashSetEntry : trackMap.entrySet()) {
						// 格式类似：im_mdc_mftmanuinbill
						String billKey = hashSetEntry.getKey();
						HashSet<Long> valueSet = hashSetEntry.getValue();
						if (manuinbilEntity.equals(billKey)) {
							for (Long aLong : valueSet) {
								// 如果分录id全是当前入库单分录，那么可以删除，否则不可以删除。
								if (!aLong.equals(billEntryId)) {
									result = false;
									logger.info("\u542b\u6709\u5176\u5b83\u4e0b\u6e38\u5165\u5e93\u5355");
									// This break leaves only the inner loop; the outer loop goes
									// on, but the result stays false.
									break;
								}
							}
						}
						else {
							// 出现其它类型的下游单，不可删除。
							result = false;
							logger.info("\u542b\u6709\u5176\u5b83\u4e0b\u6e38\u5355\uff1a" + billKey);
							// This break ends the outer loop, since one foreign entity is enough
							// to refuse deletion.
							break;
						}
					}
				}
			} else {
				// 即使跟踪表没有数据，如果isadd为false，也不删除。
				result = false;
			}
		}
		return result;
	}

	/**
	 * 删除 生产订单中的指定分录Id
	 *
	 * @param orderEntryIds  分录Id
	 * @param orderEntity    生产订单实体
	 * @param orderEntryEntity 生产订单分录实体
	 * @param deleteMap        需要删除的数据
	 */
	private static void deleteOrderEntrys(Set<Long> orderEntryIds, String orderEntity, String orderEntryEntity, Map<Long, Long> deleteMap) {
		// The map parameter is an output: it gets removed entry id to its pid and is the caller's
		// pidMap.
		logger.info("deleteOrderEntrys---" + orderEntryIds + "orderEntity---" + orderEntity + "orderEntryEntity---" + orderEntryEntity);
		if (null != orderEntryIds && CollectionUtils.isNotEmpty(orderEntryIds)) {
			Set<Long> deleteStockEntrySet = new HashSet<>(16);
			QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIds);
			Map<Object, DynamicObject> pomMftstockMap = new HashMap<>(orderEntryIds.size());
			// Loads each order containing at least one of the ids, with its full tree entry list
			// so the kept entries survive the save.
			DynamicObject[] load = BusinessDataServiceHelper.load(orderEntity, "id,billno,treeentryentity,treeentryentity.id,treeentryentity.pid", qFilter.toArray());
			for (DynamicObject dynamicObject : load) {
				// Keyed by primary key, so an order that matches through several entries is
				// handled once.
				pomMftstockMap.put(dynamicObject.getPkValue(), dynamicObject);
			}
			if (null != pomMftstockMap) {
				List<DynamicObject> saveDyn = new ArrayList<>(16);
				for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : pomMftstockMap.entrySet()) {
					DynamicObject mftStockBill = dynamicObjectEntry.getValue();
					List<DynamicObject> removeEntrys = new ArrayList<>(16);
					DynamicObjectCollection orderEntrys = mftStockBill.getDynamicObjectCollection(orderEntryEntity);
					for (DynamicObject orderEntry : orderEntrys) {
						// Only the listed entries are removed; the other entries of the same order
						// stay.
						if (orderEntryIds.contains(orderEntry.getLong("id"))) {
							removeEntrys.add(orderEntry);
							// The removed entry ids collected here are reused below to select the
							// log records to delete.
							deleteStockEntrySet.add(orderEntry.getLong("id"));
							// key：分录Id， value：分录Id父类Id
							deleteMap.put(orderEntry.getLong("id"), orderEntry.getLong("pid"));
						}
					}
					if (removeEntrys.size() > 0) {
						orderEntrys.removeAll(removeEntrys);
					}
					// Each loaded order is saved, which writes the shortened entry collection
					// back.
					saveDyn.add(mftStockBill);
				}
				if (CollectionUtils.isNotEmpty(saveDyn)) {
					SaveServiceHelper.save(saveDyn.toArray(new DynamicObject[saveDyn.size()]));
				}
			}
			logger.info("deleteOrderEntrys---" + orderEntryIds + "deleteMap---" + deleteMap);
			// 删除日志
			QFilter xLogQFilter = new QFilter("srcbillentryid", "in", deleteStockEntrySet);
			logger.info("deleteOrderEntrys---deleteStockEntrySet--" + deleteStockEntrySet);
			// Deletes the pom_xmftorderlog records whose srcbillentryid is one of the entries
			// removed above.
			DeleteServiceHelper.delete("pom_xmftorderlog", new QFilter[]{xLogQFilter});
		}
	}

	/**
	 * 1.原生产订单分录被删除后，入库单分录改为关联其父分录
	 * 2.清除入库单与源单的关联及跟踪关系
	 *
	 * @param pidMap         key：分录Id， value：分录Id父类Id
	 * @param deleteOrderMap 删除的生产订单分录
	 * @param reqOutBills    下游单据（入库单）
	 * @param tarEntryEntity  目标单据分录
	 * @param srcEntity   源单据实体
	 * @param srcEntryEntity 源单分录
	 */
	private static void clearOrderEntryInfo(Map<Long, Long> pidMap, Map<Long, DynamicObject> deleteOrderMap, DynamicObject[] reqOutBills, String tarEntryEntity, String srcEntity, String srcEntryEntity) {
		// Nothing happens without deleted entries or without bills, so no save and no SQL run.
		if (!deleteOrderMap.isEmpty() && null != reqOutBills && reqOutBills.length > 0) {
			// The entity type of the first bill stands for all bills, since the table ids are
			// resolved once from it.
			String tBillType = reqOutBills[0].getDynamicObjectType().getName();
			// 目标单实体分录表Id
			Long tTableId = ConvertMetaServiceHelper.loadTableDefine(tBillType, tarEntryEntity).getTableId();
			// 源单实体分录表Id
			Long sTableId = ConvertMetaServiceHelper.loadTableDefine(srcEntity, srcEntryEntity).getTableId();
			// 目标单主表Id
			Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(tBillType).getTableId();
			// 源单主表Id
			Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(srcEntity).getTableId();
			// Each element is a parameter pair {target bill id, order id} for the batch deletes at
			// the end.
			List<Object[]> deleteList = new ArrayList<Object[]>(10);
			// Per in-stock bill id, the order ids whose tracking rows are candidates for deletion.
			Map<Long, Set<Long>> deleteMap = new HashMap<>(16);
			for (DynamicObject reqOutBill : reqOutBills) {
				DynamicObjectCollection billeEntrys = reqOutBill.getDynamicObjectCollection(tarEntryEntity);
				Long reqOutBillId = reqOutBill.getLong("id");
				// 仍保持关联的源单id
				Set<Long> keepSrcIds = new HashSet<Long>(16);
				for (DynamicObject billeEntry : billeEntrys) {
					// Only added rows whose order entry was removed are changed; other rows only
					// add to the kept set.
					Long manuentryid = billeEntry.getLong("manuentryid");
					Long mainbillid = billeEntry.getLong("manubillid");
					boolean isadd = billeEntry.getBoolean("isadd");
					// 新增行且对应的生产订单分录已删除
					if (isadd && deleteOrderMap.containsKey(manuentryid)) {
						// 将入库单分录中的生产订单分录替换为其父分录
						billeEntry.set("manuentryid", pidMap.get(manuentryid));
						// Clears the reference object so it no longer points at the removed entry;
						// if the entry was not found among the loaded orders, pidMap has no value
						// for it and the id becomes null.
						billeEntry.set("manuentry", null);
						// 清空源单分录Id
						billeEntry.set("srcbillentryid", null);

						boolean isDeleteFlag = false;
						Set<DynamicObject> deleteSet = new HashSet<DynamicObject>(16);
						// Only link rows whose source table id is the order entry table are
						// removed; links to other sources stay.
						DynamicObjectCollection tagLinkRows = (DynamicObjectCollection) billeEntry.get("billentry_lk");
						for (DynamicObject tagLinkRow : tagLinkRows) {
							// 目标单据分录对应的源单据分录实体表Id
							if (sTableId.equals(tagLinkRow.getLong("billentry_lk_stableid"))) {
								deleteSet.add(tagLinkRow);
								isDeleteFlag = true;
							}
						}
						if (CollectionUtils.isNotEmpty(deleteSet)) {
							tagLinkRows.removeAll(deleteSet);
						}
						// 需要删除的跟踪关系
						// key == 目标单据id，value == 源单id的集合
						Set<Long> temp = deleteMap.get(reqOutBillId);
						if (null == temp) {
							temp = new HashSet<Long>(16);
						}
						// The order id, not the entry id, is recorded because the tracking tables
						// are cleared per bill pair.
						temp.add(mainbillid);
						deleteMap.put(reqOutBillId, temp);
					} else {
						// Rows left unchanged still link to their orders, and those order ids are
						// kept.
						for (DynamicObject tagLinkRow : (DynamicObjectCollection) billeEntry.get("billentry_lk")) {
							if (sTableId.equals(tagLinkRow.getLong("billentry_lk_stableid"))) {
								keepSrcIds.add(tagLinkRow.getLong("billentry_lk_sbillid"));
							}
						}
					}
				}
				Set<Long> deleteSrcIds = deleteMap.get(reqOutBillId);
				if (null != deleteSrcIds) {
					// Keeps tracking rows for an order another row still links to; e.g. bill 100
					// with candidates {5} and kept {5} leaves nothing to delete.
					deleteSrcIds.removeAll(keepSrcIds);
				}
			}
			// 目标单据id，源单id，生成删除参数
			for (Map.Entry<Long, Set<Long>> setEntry : deleteMap.entrySet()) {
				Long key = setEntry.getKey();
				Set<Long> value = setEntry.getValue();
				// Bills whose candidates were all kept add no parameter pairs.
				if (CollectionUtils.isNotEmpty(value)) {
					for (Long aLong : value) {
						deleteList.add(new Object[]{key, aLong});
					}
				}
			}
			// 保存入库单
			SaveServiceHelper.save(reqOutBills);
			// 删除 t_im_productinbill_tc、t_botp_billtracker 中的关系
			if (deleteList.size() > 0) {
				// The bills are saved before these deletes; table ids are placed in the SQL text
				// while the bill ids are bound per pair, and this statement uses the entry-level
				// table ids on the scm route.
				String sql = "delete from " + outTcTable + " where fttableid = " + tTableId + " and fstableid = " + sTableId + " and ftbillid = ? and fsbillid = ?";
				DBRoute scmRoute = new DBRoute("scm");
				DB.executeBatch(scmRoute, sql, deleteList);
				// The bill tracker is matched by header table ids rather than entry table ids and
				// runs on the sys route.
				String trackerSql = "delete from t_botp_billtracker" + " where fttableid = " + tMainTableId + " and fstableid = " + sMainTableId + " and ftbillid = ? and fsbillid = ?";
				DBRoute sysRoute = new DBRoute("sys");
				DB.executeBatch(sysRoute, trackerSql, deleteList);
			}
		}

	}


}
