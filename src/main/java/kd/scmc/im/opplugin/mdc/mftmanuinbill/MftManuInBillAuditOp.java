/*
 * Handles the audit and unaudit operations on completion inbound bills and keeps the linked
 * production orders in step. On audit, inside the transaction, manually added rows that are not
 * type "C" and have no order entry are grouped by their bill's production org. Each group is
 * appended to its production order as new entries copied from a type "C" entry, and the new ids
 * and sequences are written back onto the rows. After the transaction, those rows get their links
 * repaired and, in domain "A", a change log; then backflush status, order charge-off and order
 * finish times are updated. On unaudit, the transaction sets every row's backflush status to "D",
 * and afterwards domain "A" bills go to MftManuInBillAuditUtils.dealManuInbillData.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.consts.XMftOrderChangeLogConsts;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.common.mdc.utils.MftRowLinkUtils;
import kd.scmc.im.opplugin.mdc.MFTReqOutWarehouseValidator;
import kd.scmc.im.opplugin.mdc.OmInBillAuditOrUnauditOpValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 制造类单据〖完工入库单〗的审核/反审核操作
 *
 */
public class MftManuInBillAuditOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(MftManuInBillAuditOp.class);
	/**
	 * Loads every field the transaction hooks and helpers read, such as productiondomain, which
	 * decides the order entity; isadd, producttype and manuentry, which pick rows to write back;
	 * and billentry_lk, which is checked before repairing links.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("ischargeoff");
		e.getFieldKeys().add("ischargeoffed");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("isvirtualbill");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("billentry.manubill");
		e.getFieldKeys().add("billentry.manubillid");
		e.getFieldKeys().add("billentry.manuentry");
		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.producttype");
		e.getFieldKeys().add("billentry.qualitystatus");
		e.getFieldKeys().add("billentry.material");//物料
		e.getFieldKeys().add("billentry.receivalqty");//应入库数量
		e.getFieldKeys().add("billentry.receivedqty");// 累计实收数量
		e.getFieldKeys().add("billentry.qty");//实收数量
		e.getFieldKeys().add("billentry.baseqty");//基本实收数量
		e.getFieldKeys().add("billentry.location");//库位
		e.getFieldKeys().add("billentry.srcbillnumber");//来源单据编号
		e.getFieldKeys().add("billentry.srcbillentity");//来源单据类型
		e.getFieldKeys().add("billentry.srcbillid");//来源单据ID
		e.getFieldKeys().add("billentry.srcbillentryseq");//来源单据分录行号
		e.getFieldKeys().add("billentry.srcbillentryid");//来源单据分录ID
		e.getFieldKeys().add("billentry.mainbillnumber");//核心单据编号
		e.getFieldKeys().add("billentry.mainbillentity");//核心单据类型
		e.getFieldKeys().add("billentry.mainbillid");//核心单据ID
		e.getFieldKeys().add("billentry.mainbillentryseq");//核心单据分录行号
		e.getFieldKeys().add("billentry.mainbillentryid");//核心单据分录ID
		e.getFieldKeys().add("productionorg");
		e.getFieldKeys().add("billentry.id");
		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.manubillid");

		e.getFieldKeys().add("billentry.backflushstatus");//回冲状态
		e.getFieldKeys().add("billentry.isadd");//手工新增
		e.getFieldKeys().add("billentry.materialmasterid");//物料
		e.getFieldKeys().add("billentry.baseunit");//基本单位
		e.getFieldKeys().add("billentry.workshopid");//车间
		e.getFieldKeys().add("billentry.auxpty");//辅助属性
		e.getFieldKeys().add("billentry.lotnumber");//批号
		e.getFieldKeys().add("billentry.unit2nd");//辅助单位
		e.getFieldKeys().add("billentry.tracknumber");//跟踪号
		e.getFieldKeys().add("billentry.configuredcode");//特征属性
		e.getFieldKeys().add("billentry.qtyunit2nd");//辅助单位数量
		e.getFieldKeys().add("billentry.pid");
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("billentry.billentry_lk");
		e.getFieldKeys().add("billentry.materialname");//物料名称
		e.getFieldKeys().add("billentry.producedept");//生产部门
		e.getFieldKeys().add("billentry.ecostcenter");//成本中心
		e.getFieldKeys().add("billentry.vin");
		e.getFieldKeys().add("zhny_innercatnum");
		e.getFieldKeys().add("productiondomain");
	}

	/**
	 * Each validator is registered here and can reject a bill before any of the transaction work
	 * below runs.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ManuFactureorderInwarehsBillValidator());
		e.addValidator(new OmInBillAuditOrUnauditOpValidator());
		e.addValidator(new ManuFactureorderInwarehsBillXMFTValidator());
		e.addValidator(new CompletePickValidator());
		e.addValidator(new ManuFactureorderInwarehsBizDateValidator());//业务日期校验
		e.addValidator(new ManuFactureorderInwarehsJoinProductValidator());//联副产品校验
		e.addValidator(new MFTReqOutWarehouseValidator());
	}

	/**
	 * Adds nothing before the transaction and only hands control to the base class.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		super.beforeExecuteOperationTransaction(e);
	}

	/**
	 * Runs inside the operation transaction, so an exception thrown here, such as a failed order
	 * save, stops the audit or unaudit.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
		// Falls back to "A" only when there are no bills; otherwise the first bill's domain is
		// used for every bill in the batch.
		String productiondomain = "A";
		if (dataArray != null && dataArray.length > 0) {
			productiondomain = dataArray[0].getString("productiondomain");
		}
		if ("audit".equals(e.getOperationKey())) {
			Map<Long, List<DynamicObject>> writeBackMap = new HashMap<>(16);
			Map<Long, DynamicObject> orgMap = new HashMap<>(16);
			Map<Long, DynamicObject> inbillMap = new HashMap<>(16);
			// Rows are grouped by their own bill's production org, so material production info is
			// looked up under the right org for every collected row.
			DynamicObject productionorg = null;
			// Only bills of the im_mdc_mftmanuinbill entity take part in the order write-back;
			// other entity types pass through unchanged.
			for (DynamicObject manuInBill : dataArray) {
				if ("im_mdc_mftmanuinbill".equals(manuInBill.getDataEntityType().getName())) {
					productionorg = manuInBill.getDynamicObject("productionorg");
					Long orgId = productionorg == null ? null : productionorg.getLong("id");
					orgMap.put(orgId, productionorg);
					List<DynamicObject> writeBackList = writeBackMap.computeIfAbsent(orgId, k -> new ArrayList<>());
					DynamicObjectCollection entryCol = manuInBill.getDynamicObjectCollection("billentry");
					for (DynamicObject eColRow : entryCol) {
						Boolean isadd = eColRow.getBoolean("isadd");
						String manuentry = eColRow.getString("manuentry");
						String producttype = eColRow.getString("producttype");
						// A row qualifies only when it was added by hand, is not type "C", and has
						// no order entry sequence yet, so rows already written back on an earlier
						// audit are skipped.
						if (isadd && !"C".equals(producttype) && StringUtils.isEmpty(manuentry)) {
							writeBackList.add(eColRow);
							// Keyed by row id so writeBackMftOrder can find each row's own bill
							// and read its bookdate.
							inbillMap.put(eColRow.getLong("id"), manuInBill);
						}
					}
				}
			}
			// Makes one write-back call per production org, passing the org that the material
			// production info lookup for that group uses.
			for (Map.Entry<Long, List<DynamicObject>> orgEntry : writeBackMap.entrySet()) {
				List<DynamicObject> writeBackList = orgEntry.getValue();
				if (!writeBackList.isEmpty()){
					writeBackMftOrder(writeBackList, inbillMap, orgMap.get(orgEntry.getKey()), productiondomain);
				}
			}
		} else if ("unaudit".equals(e.getOperationKey())) {
			// On unaudit every row of every bill gets backflush status "D", whatever its current
			// status.
			for (DynamicObject dataEntity: dataArray) {
				DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("billentry");
				coll.forEach(a->{
					a.set("backflushstatus", "D");
				});
			}

		}
	}

	/** 返回当前完工入库单据操作后的入库数或者退货数 **/
	public static BigDecimal getQualityQTY(String operationKey, Map<String, Object> manuEntryObj,
			String qtyFirstFieldName, DynamicObject entryObj, String qtySecondFieldName) {
		// Combines the stored quantity with the current row's quantity: audit and save add it,
		// unaudit and delete subtract it, and any other key returns zero instead of the stored
		// value. For example, a stored 10 and a row quantity of 3 give 13 on audit and 7 on
		// unaudit. The map value must be a BigDecimal because it is cast.
		BigDecimal result = BigDecimal.ZERO;
		logger.info("操作中当前完工入库/退库单数量为:"+entryObj.getBigDecimal(qtySecondFieldName));
		switch (operationKey) {
		// 如果操作为审核，入库数 = 已入库数 + 操作中完工入库单数量
		case "audit":
			result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName)).add(entryObj.getBigDecimal(qtySecondFieldName));
			break;
		// 如果操作为反审核，入库数 = 已入库数 - 操作中完工入库单数量
		case "unaudit":
			result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName))
					.subtract(entryObj.getBigDecimal(qtySecondFieldName));
			break;
		// 如果操作为保存，入库数 = 已入库数 + 操作中完工入库单数量
		case "save":
			result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName)).add(entryObj.getBigDecimal(qtySecondFieldName));
			break;
		// 如果操作为删除，入库数 = 已入库数 - 操作中完工入库单数量
		case "delete":
			result = ((BigDecimal) manuEntryObj.get(qtyFirstFieldName))
					.subtract(entryObj.getBigDecimal(qtySecondFieldName));
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Runs after the transaction and does nothing for operation keys other than audit and unaudit;
	 * it reads the entity name from the first selected row, so at least one row must be selected.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operationKey = e.getOperationKey();
		List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
		// 仅处理审核和反审核
		if (!"audit".equals(operationKey) && !"unaudit".equals(operationKey)) {
			return;
		}
		String name = selectedRows.get(0).getDataEntity().getDataEntityType().getName();
		DynamicObject[] dataEntities = e.getDataEntities();
		String productiondomain = "A";
		if (dataEntities != null && dataEntities.length > 0) {
			productiondomain = dataEntities[0].getString("productiondomain");
		}
		// Link repair comes after the write-back in beginOperationTransaction, which has already
		// filled manuentry and manuentryid on the added rows that fixRowLink and the change log
		// read.
		if ("audit".equals(operationKey) && "im_mdc_mftmanuinbill".equals(name)) {
			updateFixLink(dataEntities, productiondomain);
		}
		// Backflush status is refreshed on audit only; on unaudit it was already set to "D" inside
		// the transaction.
		if ("audit".equals(operationKey)) {
			updateBFStatus(dataEntities);
		}

		/** 计算工单冲销 **/
		MftOrderChargeAgainstUtils.calMftChargeAgainst(operationKey, selectedRows, productiondomain);

		/** 计算工单的完工日期 **/
		logger.info("计算完工时间------start------");
		// The null check below comes after the charge-off call, so that call receives the selected
		// rows even when no data entities are available.
		Set<Long> orderidSet = new HashSet<>(16);
		if (dataEntities == null) {
			return;
		}
		// Each row adds its mainbillid to the set, so a production order shared by many rows is
		// recalculated once.
		for (DynamicObject obj : dataEntities) {
			DynamicObjectCollection billentry = obj.getDynamicObjectCollection("billentry");
			for (int j = 0; j < billentry.size(); j++) {
				orderidSet.add(billentry.get(j).getLong("mainbillid"));
			}
		}
		// The order entity name comes from the domain, so the finish time is recalculated on the
		// matching order entity.
		MftOrderCalWriteUtils.updateMftEndworktime(orderidSet, GetEntityNameHelper.getOrderEntityName(productiondomain));
		logger.info("计算完工时间------end------");

		/** 反审核单据时自动生成的联副产品工单,进行删除处理 **/
		if ("unaudit".equals(operationKey) && "im_mdc_mftmanuinbill".equals(name)
				&& "A".equals(productiondomain)) {
			logger.info("联副产品删除工单------start------");
			MftManuInBillAuditUtils.dealManuInbillData(dataEntities);
			logger.info("联副产品删除工单------end------");
		}
	}

	/** 进行关联关系的修复 **/
	private void updateFixLink(DynamicObject[] dataEntities, String productiondomain) {
		// Bills marked as charge-off are skipped; in the rest, only hand-added rows whose link
		// collection is still empty are repaired, so a second audit does not link them twice.
		for (DynamicObject dataEntity : dataEntities) {
			Object billPkId = dataEntity.getPkValue();
			Boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
			if (!ischargeoff) {
				DynamicObjectCollection billentryCollection = dataEntity.getDynamicObjectCollection("billentry");
				for (DynamicObject row : billentryCollection) {
					Boolean isadd = row.getBoolean("isadd");
					DynamicObjectCollection linkRows = row.getDynamicObjectCollection("billentry_lk");
					if (isadd && linkRows.isEmpty()) {
						fixRowLink(row, billPkId, productiondomain);
						// The change log is written only for domain "A", matched
						// case-insensitively, and is saved row by row as each link is repaired.
						if ("A".equalsIgnoreCase(productiondomain)) {
							insertXmftOrderLog(row, dataEntity);
						}
					}

				}
			}
		}
	}
	//更新分录的回冲状态
	private void updateBFStatus(DynamicObject[] dataEntities) {

		// Collects the id of every row of every bill, not only the hand-added ones, and makes one
		// backflush status update for all of them.
		List<Object> orderReportBillEntryIds = new ArrayList<>(16);
		for (DynamicObject manuInBill : dataEntities) {
			DynamicObjectCollection coll = manuInBill.getDynamicObjectCollection("billentry");
				coll.forEach(a->{
					orderReportBillEntryIds.add(a.getLong("id"));
				});
		}
		if (!orderReportBillEntryIds.isEmpty()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds,billEntityType.getName());
		}
	}


	/**
	 * 为手工新增的联副产品行修复与工单分录的关联关系
	 **/

	private void fixRowLink(DynamicObject xBillNew, Object billPkId, String productiondomain) {

		// Links the row to the production order bill named in manubill, matching on the source
		// entry whose sequence is in the row's manuentry field; that field holds the sequence
		// given during the write-back.
		String targetEntityNumber = "im_mdc_mftmanuinbill";
		String targetEntryKey = "billentry";

		String manubill = xBillNew.getString("manubill");// 来源单号

		// 目标单据主键:
		Object targetBillId = billPkId;
		// 源单分录行号字段:
		String srcRowSeqFld = "manuentry";
		// 源单编码：
		String srcBillNo = manubill;

		// 源单类型:
		String srcBillTypeFld = GetEntityNameHelper.getOrderEntityName(productiondomain);
		// 源单分录：
		String srcEntryFld = "treeentryentity";
		// The order entity depends on the domain, while the target is always the
		// im_mdc_mftmanuinbill billentry.
		MftRowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld, srcRowSeqFld,
				targetBillId, srcBillNo);

	}

	/** 将完工入库单中手工新增的联副产品行回写为工单分录 **/
	public void writeBackMftOrder(List<DynamicObject> wBackList, Map<Long, DynamicObject> inbillMap, DynamicObject productionorg, String productiondomain) {
		// Groups the rows by manuentryid, which must be the primary key of a type "C" entry on the
		// order given by manubillid; rows that match no such entry are not written back.
		Map<Long, List<DynamicObject>> mftEntryMap = new HashMap<>(20);
		Set<Long> manuentryidSet = new HashSet<>(16);
		Set<Long> orderidSet = new HashSet<>(16);
		Set<Long> materailSet = new HashSet<>(16);
		for (DynamicObject dym : wBackList) {
			Long manuentryid = dym.getLong("manuentryid");
			// 按工单分录ID分组
			if (mftEntryMap.containsKey(manuentryid)) {
				List<DynamicObject> list = mftEntryMap.get(manuentryid);
				list.add(dym);
				mftEntryMap.put(manuentryid, list);
			} else {
				List<DynamicObject> list = new ArrayList<>(8);
				list.add(dym);
				mftEntryMap.put(manuentryid, list);
			}
			manuentryidSet.add(dym.getLong("manuentryid"));
			orderidSet.add(dym.getLong("manubillid"));
			materailSet.add(MDCDyObjUtil.getDyObjId(dym.get("materialmasterid")));
		}
		// With at least one row there is at least one material, so the material lookup never runs
		// with an empty id set.
		if (!manuentryidSet.isEmpty()) {
			Map<Long, DynamicObject> materialMap = getMaterialInfo(materailSet, productionorg);
			// Fetches a block of 1000 new entry ids up front; eindex walks through them and is
			// shared by every order in this call.
			long[] mftentryIds = getmftOrderIds(productiondomain);
			int eindex = 0;

			List<DynamicObject> orderList = new ArrayList<>(10);
			String orderEntityName = GetEntityNameHelper.getOrderEntityName(productiondomain);
			Iterator<Long> iterator = orderidSet.iterator();
			while (iterator.hasNext()) {
				Long next = iterator.next();
				// An order id that cannot be loaded is skipped, and its rows keep their empty
				// manuentry.
				DynamicObject mftdym = BusinessDataServiceHelper.loadSingle(next, orderEntityName);
				if (mftdym == null) {
					continue;
				}
				DynamicObjectCollection mentryCol = mftdym.getDynamicObjectCollection("treeentryentity");
				// 新增分录的行号从现有分录数之后开始
				int index = mentryCol.size();
				int entryCount = mentryCol.size();
				// The loop bound is captured first, so entries appended during the loop are not
				// visited again as possible matches.
				for (int i = 0; i < entryCount; i++) {
					DynamicObject mentryColRow = mentryCol.get(i);
					if ("C".equals(mentryColRow.getString("producttype"))) {
						Long entryRowid = (Long) mentryColRow.getPkValue();
						if (mftEntryMap.containsKey(entryRowid)) {
							List<DynamicObject> list = mftEntryMap.get(entryRowid);
							for (DynamicObject mbillRow : list) {
								index++;
								// The new entry starts as a copy of the matched type "C" entry;
								// insertEntryData then overwrites the quantities, material, units
								// and source fields.
								DynamicObject billEntry = (DynamicObject) OrmUtils.clone(mentryColRow, false, true);
								billEntry.set("id", mftentryIds[eindex]);
								billEntry.set("seq", index);
								// The parent id points to the matched type "C" entry, which places
								// the new entry under it in the tree entry.
								billEntry.set("pid", entryRowid);
								// Relies on inbillMap holding every row id passed in, because the
								// bill's bookdate is read without a null check.
								DynamicObject inbill = inbillMap.get(mbillRow.getLong("id"));
								billEntry.set("beginbookdate", inbill.getDate("bookdate"));
								insertEntryData(mentryColRow, billEntry, mbillRow, materialMap,orderEntityName);
								/** 数据关联 **/
								mbillRow.set("srcbillentryid", mftentryIds[eindex]);
								mbillRow.set("srcbillentryseq", index);
								mbillRow.set("mainbillentryid", mftentryIds[eindex]);
								mbillRow.set("mainbillentryseq", index);
								mbillRow.set("manuentryid", mftentryIds[eindex]);
								mbillRow.set("manuentry", index);
								mbillRow.set("pid", entryRowid);
								eindex++;
								// After 1000 rows the block is used up, so a fresh block is
								// fetched; for example, the 1001st row takes the first id of the
								// second block.
								if (eindex >= 1000) {
									eindex = 0;
									mftentryIds = getmftOrderIds(productiondomain);
								}
								mentryCol.add(billEntry);
							}
						}
					}
				}
				// Every loaded order is added to the save list, even when none of its entries
				// matched.
				orderList.add(mftdym);
			}
			if (!orderList.isEmpty()) {
				OperateOption operateOption = OperateOption.create();
				// Orders in domain "E" are saved with the appId variable set to "prop"; other
				// domains save with default options.
				if ("E".equals(productiondomain)) {
					operateOption.setVariableValue("appId", "prop");
				}
				OperationResult saveOperate = SaveServiceHelper.saveOperate(orderEntityName,
						orderList.toArray(new DynamicObject[0]), operateOption);
				// A failed save joins every error or validation message into one KDBizException,
				// which stops the audit inside the transaction.
				if (!saveOperate.isSuccess()) {
					List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
					StringBuilder builder = new StringBuilder();
					for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
						builder.append(iOperateInfo.getMessage());
					}
					throw new KDBizException(builder.toString());
				}
			}

		}
	}

	/**
	 * 返回工单表头的所有字段标识
	 * @return
	 */
	public static Set<String> getAllMftOrderHeadFields(String orderName) {
		// Returns the field keys of the order header as declared in the cached entity metadata for
		// the given name.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
		return mainType.getFields().keySet();
	}
	public static Set<String> getAllMftOrderEentryFields(String orderName) {
		// Reads the treeentryentity sub-entity from the same metadata, so the name passed in must
		// be an order entity that has that entry.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
		EntityType subEntryType = mainType.getAllEntities().get("treeentryentity");
		return subEntryType.getFields().keySet();
	}

	private void insertEntryData(DynamicObject mentryColRow, DynamicObject billEntry, DynamicObject mbillRow, Map<Long, DynamicObject> materialMap, String orderEntityName) {
		// 物料
		Long materialmasterid = MDCDyObjUtil.getDyObjId(mbillRow.get("materialmasterid"));
		// 基本实收数量
		BigDecimal baseqty = mbillRow.getBigDecimal("baseqty");
		// 基本单位
		DynamicObject baseunit = mbillRow.getDynamicObject("baseunit");
		// 辅助单位
		DynamicObject unit2nd = mbillRow.getDynamicObject("unit2nd");
		// 辅助单位数量
		BigDecimal qtyunit2nd = BigDecimal.ZERO;
		// The secondary quantity is computed only when the row has a secondary unit; otherwise
		// both the unit and the quantity stay empty or zero on the new entry.
		if (unit2nd != null) {
			StringBuilder errMsg2 = new StringBuilder();
			qtyunit2nd = UnitConvertHelper.calculateNewQty(baseqty, (Long) unit2nd.getPkValue(),
					(Long) baseunit.getPkValue(), materialmasterid, errMsg2);
		}
		// 辅助属性
		DynamicObject auxpty = mbillRow.getDynamicObject("auxpty");
		// 批次号
		String lotnumber = mbillRow.getString("lotnumber");
		// 仓库
		DynamicObject warehouse = mbillRow.getDynamicObject("warehouse");
		// 库位
		DynamicObject location = mbillRow.getDynamicObject("location");
		// 特征属性
		DynamicObject configuredcode = mbillRow.getDynamicObject("configuredcode");
		// 跟踪号
		DynamicObject tracknumber = mbillRow.getDynamicObject("tracknumber");
		//生产部门
		DynamicObject producedept = mbillRow.getDynamicObject("producedept");

		// The production info must exist for the row's material under the bill's production org;
		// otherwise the write-back stops with a message naming the material number.
		DynamicObject mftMaterial = materialMap.get(materialmasterid);
		if (mftMaterial == null) {
			DynamicObject material = mbillRow.getDynamicObject("material");
			DynamicObject masterid = material.getDynamicObject("masterid");
			throw new KDBizException(String.format(ResManager.loadKDString("%s物料没有找到对应的生产信息。", "MftManuInBillAuditOp_4", "scmc-mm-mdc")
					, masterid.getString("number")));
		}

		DynamicObject mftunit = mftMaterial.getDynamicObject("mftunit");
		DynamicObject masterid = mftMaterial.getDynamicObject("masterid");
		StringBuilder errMsg = new StringBuilder();
		// The planned quantity is the row's base quantity converted into the production unit from
		// the material's production info, so qty and baseqty can differ while describing the same
		// amount.
		BigDecimal qty = UnitConvertHelper.calculateNewQty(baseqty, (Long) mftunit.getPkValue(),
				(Long) baseunit.getPkValue(), materialmasterid, errMsg);

		// 检验中数量
		BigDecimal quainwaqty = BigDecimal.ZERO;
		// 待检数量
		BigDecimal waitcheckqty = BigDecimal.ZERO;
		// 不良品在检数量
		BigDecimal unquainwaqty = BigDecimal.ZERO;
		// 报废在检数量
		BigDecimal scrinwaqty = BigDecimal.ZERO;
		// 生产部门
		billEntry.set("producedept", producedept);
		// 物料类型
		billEntry.set("producttype", mbillRow.getString("producttype"));
		// 物料
		billEntry.set("materielmasterid", masterid);
		// 物料
		billEntry.set("material", mftMaterial);
		// 检验中数量
		billEntry.set("quainwaqty", quainwaqty);
		// 不良品在检数量
		billEntry.set("unquainwaqty", unquainwaqty);
		// 待检数量
		billEntry.set("waitcheckqty", waitcheckqty);
		// 报废在检数量
		billEntry.set("scrinwaqty", scrinwaqty);
		// 库存可用量
		billEntry.set("stockqty", BigDecimal.ZERO);
		// 生产数量
		billEntry.set("qty", qty);
		// 单位
		billEntry.set("unit", mftunit);
		// 控制数量
		billEntry.set("iscontrolqty", Boolean.FALSE);
		// 标准产出率
		billEntry.set("yieldrate", 1);
		// 入库上限
		billEntry.set("rcvinhighlimit", 0);
		// 入库下限
		billEntry.set("rcvinlowlimit", 0);
		// 完工入库比例上限
		billEntry.set("repmaxrate", 0);
		// 完工入库比例下限
		billEntry.set("repminrate", 0);
		// 完工入库数量下限
		billEntry.set("repminqty", baseqty);
		// 完工入库数量上限
		billEntry.set("repmaxqty", baseqty);
		// 计划基本生产数量
		billEntry.set("planbaseqty", baseqty);
		// 计划生产数量
		billEntry.set("planqty", qty);
		// 预计报废数量
		billEntry.set("estscrapqty", BigDecimal.ZERO);
		// 基本单位
		billEntry.set("baseunit", baseunit);
		// 基本单位数量
		billEntry.set("baseqty", baseqty);
		// 入库上下限 上限
		billEntry.set("inwarmax", baseqty);
		// 入库上下限 下限
		billEntry.set("inwarmin", baseqty);
		// 辅助属性单位
		billEntry.set("auxptyunit", unit2nd);
		// 辅助属性数量
		billEntry.set("auxptyqty", qtyunit2nd);
		// 批号
		billEntry.set("batchno", lotnumber);
		// 辅助属性
		billEntry.set("auxproperty", auxpty);
		// 线旁仓库
		billEntry.set("warehouse", warehouse);
		// 线旁库位
		billEntry.set("location", location);
		// 跟踪号
		billEntry.set("tracknumber", tracknumber);
		// 特征属性
		billEntry.set("configuredcode", configuredcode);
		// 自动报工标记
		billEntry.set("isconreportqty", Boolean.FALSE);
		// 是否报检
		billEntry.set("isinspection", Boolean.FALSE);
		// 源BOM工单版本
		billEntry.set("manuversion", null);
		// 源BOMID
		billEntry.set("bomid", null);
		// These two fields are set only when the order entity is not prop_mftorder; for
		// prop_mftorder they keep whatever the copied entry held.
		if (!"prop_mftorder".equalsIgnoreCase(orderEntityName)) {
			billEntry.set("ecnversion", null);
			// 是否BOM生成生产订单
			billEntry.set("isinbill", Boolean.TRUE);
		}
		// 工艺路线
		billEntry.set("processroute", null);
		// 产品替代关系
		billEntry.set("routereplace", null);
		// 备料对数
		billEntry.set("pickingpairs", 0);
		// 领料数量
		billEntry.set("rptqty", 0);
		// 完工总数量
		billEntry.set("reportqty", 0);
		// 返修数
		billEntry.set("repairqty", 0);
		// 合格数量
		billEntry.set("qualifiedqty", 0);
		// 不合格品数量
		billEntry.set("unqualifiedqty", 0);
		// 累计接收数量
		billEntry.set("acceptqty", 0);
		// 重工前废弃数量
		billEntry.set("workwasteqty", 0);
		// 返工数量
		billEntry.set("reworkqty", 0);
		// 核算物料成本数量
		billEntry.set("mtlcostqty", 0);
		// 报废数量
		billEntry.set("scrapqty", 0);
		//源单类型
		billEntry.set("sourcebilltype", null);
		//源单编号
		billEntry.set("sourcebillnumber", null);
		//源单分录序号
		billEntry.set("sourceentryseq", null);
	}

	/**
	 * Draws 1000 new primary keys from the ORM for the domain's order entity, one per entry to be
	 * appended.
	 */
	private long[] getmftOrderIds(String productiondomain) {
		ORM orm = ORM.create();
		return orm.genLongIds(GetEntityNameHelper.getOrderEntityName(productiondomain), 1000);
	}

	/**
	 * Maps each material master id to its production info record, which holds the production unit
	 * used for the quantity conversion.
	 */
	private Map<Long, DynamicObject> getMaterialInfo(Set<Long> materailSet, DynamicObject productionorg) {
		Map<Long, DynamicObject> resultMap = new HashMap<>(20);
		// Only enabled records with status "C" that pass the base-data filter for the given
		// production org are returned, so a material without such a record is missing from the
		// map.
		QFilter materialFilter = new QFilter("masterid.id", "in", materailSet);
		materialFilter.and(
				BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.valueOf(productionorg.getLong("id"))));
		materialFilter.and(new QFilter("enable", "=", "1"));
		materialFilter.and(new QFilter("status", "=", "C"));
		String materialname = "bd_materialmftinfo";
		String qmftsql = "id,masterid,mftunit";
		DynamicObject[] mftinfo = BusinessDataServiceHelper.load(materialname, qmftsql, new QFilter[] { materialFilter });
		for (DynamicObject infodym : mftinfo) {
			DynamicObject masterid = infodym.getDynamicObject("masterid");
			// Records that share a master id overwrite one another, so the last loaded record
			// wins.
			resultMap.put((Long) masterid.getPkValue(), infodym);
		}
		return resultMap;
	}
	/** 为手工新增的联副产品行生成工单变更日志 */
	private DynamicObject insertXmftOrderLog(DynamicObject row, DynamicObject manuBill) {
		// The log is saved on its own right away, one save per repaired row, rather than with the
		// bill.
		DynamicObject xmftOrderlog = BusinessDataServiceHelper.newDynamicObject("pom_xmftorderlog");
		dealXMftOrderChangeLog(xmftOrderlog, manuBill, row);
		SaveServiceHelper.save(new DynamicObject[] { xmftOrderlog });
		return xmftOrderlog;
	}

	private void dealXMftOrderChangeLog(DynamicObject xmftOrderlog, DynamicObject manubill, DynamicObject row) {
		// Header fields come from the inbound bill, source fields from the row's order links, and
		// the creator is the bill's auditor.
		xmftOrderlog.set("changestatus", "B");
		xmftOrderlog.set("changetype", "A");
		xmftOrderlog.set("xbillid", manubill.getPkValue());
		xmftOrderlog.set("xbillno", manubill.get("billno"));
		xmftOrderlog.set("biztime", manubill.get("bookdate"));
		xmftOrderlog.set("beginbookdate", manubill.get("bookdate"));
		xmftOrderlog.set("xreason",
				ResManager.loadKDString("完工入库手工新增“联副产品”行。", "MftManuInBillAuditOp_0", "scmc-mm-mdc"));
		xmftOrderlog.set("org", manubill.get("productionorg"));

		xmftOrderlog.set("srcbillid", row.get("manubillid"));
		xmftOrderlog.set("srcbillno", row.get("manubill"));
		xmftOrderlog.set("srcbillentryid", row.get("manuentryid"));
		xmftOrderlog.set("srcbillentryseq", row.get("manuentry"));

		xmftOrderlog.set("xbillentryid", row.getPkValue());
		xmftOrderlog.set("xbillentryseq", row.get("seq"));
		xmftOrderlog.set("creator", manubill.get("auditor"));

		String selectFields = "id,billno,billstatus,"
				+ "treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,"
				+ "treeentryentity.material,treeentryentity.iscontrolqty,"
				+ "treeentryentity.baseqty,treeentryentity.inwarmin,"
				+ "treeentryentity.planendtime,treeentryentity.rcvinhighlimit,"
				+ "treeentryentity.rcvinlowlimit,treeentryentity.transmittime,"
				+ "transactiontype,treeentryentity.qty,"
				+ "treeentryentity.planpreparetime,treeentryentity.planbegintime,"
				+ "treeentryentity.batchno,treeentryentity.inwardept.name,"
				+ "treeentryentity.warehouse.name,treeentryentity.location.name,"
				+ "treeentryentity.unit unitid,treeentryentity.baseunit baseunitid";
		// The entry id picks out the single order entry that the row was written back to; the
		// query is made against pom_mftorder whatever the domain.
		QFilter qFilter = new QFilter("treeentryentity.id", "=", (Long) row.get("manuentryid"));
		Map<String, Object> logValueMap = new HashMap<>(64);
		// Used in place of missing department, warehouse, location and batch values, and as the
		// yes or no text for the quantity control flag.
		String nullName = ResManager.loadKDString("无", "MftManuInBillAuditOp_1", "scmc-mm-mdc");
		String isControl = ResManager.loadKDString("是", "MftManuInBillAuditOp_2", "scmc-mm-mdc");
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntry", "pom_mftorder",
				selectFields, new QFilter[] { qFilter }, "")) {
			while (dataSet.hasNext()) {
				Row mftRow = dataSet.next();
				String precisionaccountField = "precisionaccount";
				String precisionField = "precision";

				// Both units are loaded so that each quantity can be rounded to its own unit's
				// precision and rounding setting.
				Long unitID = mftRow.getLong("unitid");
				Long baseunitid = mftRow.getLong("baseunitid");

				DynamicObject unit = getUnit(unitID);
				DynamicObject baseUnit = getUnit(baseunitid);

				int basePrecision = baseUnit.getInt(precisionField);
				int precision = unit.getInt(precisionField);

				String basePrecisionaccount = baseUnit.getString(precisionaccountField);
				String precisionaccount = unit.getString(precisionaccountField);
				logValueMap.put("id", mftRow.getLong("id"));
				logValueMap.put("billno", mftRow.getString("billno"));
				logValueMap.put("billstatus", mftRow.getString("billstatus"));
				logValueMap.put("treeentryentity.id", mftRow.getLong("treeentryentity.id"));
				logValueMap.put("treeentryentity.seq", mftRow.getString("treeentryentity.seq"));
				logValueMap.put("treeentryentity.producttype", mftRow.getString("treeentryentity.producttype"));
				logValueMap.put("treeentryentity.material", mftRow.getLong("treeentryentity.material"));

				// A zero quantity is stored as the integer 0; any other value becomes plain text
				// at the unit precision, for example 2.5 with precision 2 becomes "2.50".
				logValueMap.put("treeentryentity.baseqty",
						BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.baseqty")) == 0 ? 0
								: mftRow.getBigDecimal("treeentryentity.baseqty").setScale(basePrecision,
										MftReqOutBillUtil.getPrecisionaccount(basePrecisionaccount)).toPlainString());

				logValueMap.put("treeentryentity.qty",
						BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.qty")) == 0 ? 0
								: mftRow.getBigDecimal("treeentryentity.qty")
										.setScale(precision, MftReqOutBillUtil.getPrecisionaccount(precisionaccount))
										.toPlainString());

				logValueMap.put("treeentryentity.planpreparetime",
						mftRow.getDate("treeentryentity.planpreparetime"));
				logValueMap.put("treeentryentity.planbegintime", mftRow.getDate("treeentryentity.planbegintime"));
				logValueMap.put("treeentryentity.planendtime", mftRow.getDate("treeentryentity.planendtime"));

				logValueMap.put("treeentryentity.inwardept.name", mftRow.getString("treeentryentity.inwardept.name") == null ? nullName : mftRow.getString("treeentryentity.inwardept.name"));
				logValueMap.put("treeentryentity.warehouse.name", mftRow.getString("treeentryentity.warehouse.name") == null ? nullName : mftRow.getString("treeentryentity.warehouse.name"));
				logValueMap.put("treeentryentity.location.name", mftRow.getString("treeentryentity.location.name") == null ? nullName : mftRow.getString("treeentryentity.location.name"));

				// The flag text starts as the yes text and changes to the no text when the entry
				// does not control quantity.
				if (!mftRow.getBoolean("treeentryentity.iscontrolqty")) {
					isControl = ResManager.loadKDString("否", "MftManuInBillAuditOp_3", "scmc-mm-mdc");
				}
				logValueMap.put("treeentryentity.iscontrolqty", isControl);

				logValueMap.put("treeentryentity.rcvinhighlimit",
						BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinhighlimit")) == 0 ? 0
								: mftRow.getBigDecimal("treeentryentity.rcvinhighlimit").toPlainString());

				logValueMap.put("treeentryentity.rcvinlowlimit",
						BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinlowlimit")) == 0 ? 0
								: mftRow.getBigDecimal("treeentryentity.rcvinlowlimit").toPlainString());

				// A blank batch number is shown as the "无" text, not as an empty string.
				String bacthno = nullName;
				if (!StringUtils.isBlank(mftRow.getString("treeentryentity.batchno"))) {
					bacthno = mftRow.getString("treeentryentity.batchno");
				}
				logValueMap.put("treeentryentity.batchno", bacthno);
			}
		}
		DynamicObjectCollection entryentity;
		// A log entry is added only when the order entry was found; each log column takes the
		// value under its mapped order field key, and keys not in the map give null.
		if (logValueMap.isEmpty() == false) {
			entryentity = xmftOrderlog.getDynamicObjectCollection("entryentity");
			DynamicObject addNew = entryentity.addNew();
			Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
			for (Map.Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
				String xMftOrderChangeLogColName = m.getKey();
				String orderName = m.getValue();

				addNew.set(xMftOrderChangeLogColName, logValueMap.get(orderName));
			}
		}
	}

	/**
	 * Reads the measurement unit through the cache and returns only the id, number, name,
	 * precision and rounding setting.
	 */
	private DynamicObject getUnit(Long unitID) {
		String selectProperties = "id,number,name,precisionaccount,precision";
		QFilter unitFilter = new QFilter("id", "=", unitID);
		DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", selectProperties,
				new QFilter[] { unitFilter });
		return unit;
	}


}
