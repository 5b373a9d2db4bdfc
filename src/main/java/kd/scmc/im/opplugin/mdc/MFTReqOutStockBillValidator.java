/*
 * Checks production requisition-out bills for every operation except delete, adding error messages
 * to the bill instead of throwing. validate first collects the main bill ids of qualifying rows,
 * grouped by mainbillentity, and loads the production component, maintenance component and process
 * material lists into one map keyed by id; a later load overwrites an earlier one on a shared key.
 * doValidate then runs row-level checks against that map. After that, validate checks each row's
 * referenced list: it must exist, and it must be audited when it writes back feed quantity. It
 * also must not match a component list change bill or work order change bill when the org
 * parameters enable that control.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.opplugin.mdc.utils.MPDMMftGenStocksUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产领料单校验
 */
public class MFTReqOutStockBillValidator extends AbstractValidator {
	private static Log logger = LogFactory.getLog(MFTReqOutStockBillValidator.class);

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("MFTReqOutStockBillValidator", "validate")) {

			String operate = this.getOperateKey();
			// Delete skips both passes, so removing a bill never raises any of the reference
			// errors below.
			if ("delete".equals(operate)) {
				return;
			}

			// 1.参数收集
			Set<Long> mainBillIds = new HashSet<>(16);// 核心单据id
			// Unlike mainBillIds, these rows add nothing to manuEntryIds, so the work order change
			// lookup below never covers them.
			Set<Long> morMainBillIds = new HashSet<>(16);// 核心单据id
			Set<Long> propMainBillIds = new HashSet<>(16);// 核心单据id
			Set<String> manuEntryIds = new HashSet<>(16);// 来源单据行id
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					// A row is collected if it has a positive main bill id or is an added row, so
					// an added row with id 0 can put 0 into a set.
					if (entryObj.getLong("mainbillid") > 0 || entryObj.getBoolean("isadd")) {
						if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {//生产组件清单
							mainBillIds.add(entryObj.getLong("mainbillid"));
							manuEntryIds.add(entryObj.getString("manuentryid"));
						} else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {//维修组件清单
							morMainBillIds.add(entryObj.getLong("mainbillid"));
						} else if ("prop_mftstock".equals(entryObj.getString("mainbillentity"))) {//流程用料清单
							propMainBillIds.add(entryObj.getLong("mainbillid"));
						}
					}
				}
			}
			//获取生产组件清单
			Map<String, Map<String, String>> mftStock = MftReqOutBillUtil.getMftStockByIds(mainBillIds, "pom_mftstock");
			//获取维修组件清单
			mftStock.putAll(MftReqOutBillUtil.getMftStockByIds(morMainBillIds, "pom_mrostock"));
			//获取流程用料清单
			mftStock.putAll(MftReqOutBillUtil.getMftStockByIds(propMainBillIds, "prop_mftstock"));
			// Filled lazily below, at most once, the first time any row reaches the change bill
			// check; it stays empty if no row gets that far.
			Map<String, Map<String, String>> xmftStock = new HashMap<>(16);// 生产组件清单变更单
			Map<String, Map<String, String>> xmftOrder = new HashMap<>(16);// 生产工单变更单
			boolean isFirstLoad1 = true;//是否第一次加载组件变更单，为了跟生产组件清单做业务关联校验
			boolean isFirstLoad2 = true;//是否第一次加载工单变更单，为了跟生产工单做业务关联校验

			// The row-level pass runs before the reference pass, so one bill can collect errors
			// from both.
			doValidate(operate, mftStock);

			// 2.校验已保存核心单据引用
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					// A row is checked if it has both manubill and manuentry, a nonzero
					// mainbillid, or is not an added row; for example, an added row with
					// mainbillid 0 and blank manubill is skipped, while a non-added row with id 0
					// is still looked up and reported if no list is found.
					if ((!StringUtils.isBlank(entryObj.getString("manubill")) && !StringUtils.isBlank(entryObj.getString("manuentry"))) || entryObj.getLong("mainbillid") != 0 || !entryObj.getBoolean("isadd")) {
						String mainBillId = entryObj.getString("mainbillid");
						String manuEntryId = entryObj.getString("manuentryid");

						// Looked up by the string form of mainbillid, the same key the loaders
						// fill for every entity type.
						Map<String, String> map = mftStock.get(mainBillId);
						if (map == null) {
							String format = String.format(ResManager.loadKDString("%s：没有对应的生产组件清单。", "MFTReqOutStockBillValidator_1", "scmc-mm-mdc"), BillTypeEnum.getValue(this.entityKey));
							if ("prop_mftstock".equals(entryObj.getString("mainbillentity"))) {
								format = String.format(ResManager.loadKDString("%s：没有对应的流程用料清单。", "MFTReqOutStockBillValidator_15", "scmc-mm-mdc"), BillTypeEnum.getValue(this.entityKey));
							}

							this.addErrorMessage(dataEntities[i], format);
						} else {
							// 是否回写投料数量
							boolean isUpdateStock = null == map.get("transactiontypeisupdatestock") ? false : Boolean.parseBoolean(map.get("transactiontypeisupdatestock"));

							// The error needs the write-back flag, the map's own id equal to the
							// row's main bill id, and any billstatus other than "C".
							if (isUpdateStock && StringUtils.equals(mainBillId, map.get("id")) && !StringUtils.equals("C", map.get("billstatus"))) {
								String format = String.format(ResManager.loadKDString("%1$s：对应的生产组件清单%2$s未审核，%3$s失败。", "MFTReqOutStockBillValidator_8", "scmc-mm-mdc"), BillTypeEnum.getValue(this.entityKey), map.get("billno"), OperateEnum.getValue(operate));
								if ("prop_mftstock".equals(entryObj.getString("mainbillentity"))) {
									format = String.format(ResManager.loadKDString("%1$s：对应的流程用料清单%2$s未审核，%3$s失败。", "MFTReqOutStockBillValidator_16", "scmc-mm-mdc"), BillTypeEnum.getValue(this.entityKey), map.get("billno"), OperateEnum.getValue(operate));

								}
								this.addErrorMessage(dataEntities[i], format);
							} else {
								if (isFirstLoad1) {
									// The query uses the production component list ids of every
									// bill in the batch, not just this row, so one load serves all
									// later rows.
									xmftStock = MftReqOutBillUtil.getXmftStockByStockId(mainBillIds, "pom_xmftstock");

									isFirstLoad1 = false;
								}

								// Parameters are read per row from the bill's bizorg, whose
								// primary key is cast to Long, so bizorg must be set here.
								Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap((Long) obj.getDynamicObject("bizorg").getPkValue(), "im_mdc_mftproorder");
								Boolean isMftStockCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftstockctrlbusexe");

								Map<String, String> stringMap = xmftStock.get(mainBillId);
								// Blocks only non-virtual bills, when the org enables the control
								// and the change bill's stockentry.stockid equals this row's main
								// bill id.
								if (isMftStockCtrlBusExe && !obj.getBoolean("isvirtualbill") && stringMap != null && StringUtils.equals(mainBillId, stringMap.get("stockentry.stockid"))) {
									String format = String.format(ResManager.loadKDString("%1$s：对应的生产组件清单变更单%2$s未审核，%3$s失败。", "MFTReqOutStockBillValidator_9", "scmc-mm-mdc"), BillTypeEnum.getValue(this.entityKey), stringMap.get("billno"), OperateEnum.getValue(operate));
									this.addErrorMessage(dataEntities[i], format);
								} else {
									if (isFirstLoad2) {
										// Keyed by the source entry ids collected from production
										// component list rows only.
										xmftOrder = MftReqOutBillUtil.getXmftOrderByManuEntryId(manuEntryIds, "pom_xmftorder");

										isFirstLoad2 = false;
									}

									Boolean isMftOrderCtrlBusExe = (Boolean) pmAppParameterMap.get("ismftorderctrlbusexe");

									Map<String, String> xmftOrderMap = xmftOrder.get(manuEntryId);
									// Matches the work order change bill by its
									// treeentryentity.srcbillentryid against this row's
									// manuentryid.
									if (isMftOrderCtrlBusExe && !obj.getBoolean("isvirtualbill") && xmftOrderMap != null && StringUtils.equals(manuEntryId, xmftOrderMap.get("treeentryentity.srcbillentryid"))) {
										String format = String.format(ResManager.loadKDString("%1$s：对应的生产工单变更单%2$s未审核，%3$s失败。", "MFTReqOutStockBillValidator_10", "scmc-mm-mdc"), BillTypeEnum.getValue(this.entityKey), xmftOrderMap.get("billno"), OperateEnum.getValue(operate));
										this.addErrorMessage(dataEntities[i], format);
									}
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Row-level pass over every bill, using the merged list map from validate; each finding is
	 * added as a message, so one row can raise several.
	 */
	private void doValidate(String operate, Map<String, Map<String, String>> mftStock) {
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			DynamicObject bizorg = obj.getDynamicObject("bizorg");
			//校验订单加工类型为定额领料，不允许组件外领料
			Set<Long> seqSet = new HashSet<>(16);//单据上行号为组件外物料行号集合
			String billEntityName = obj.getDataEntityType().getName();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);

				//校验是否有mainbillid
				Object mainbillid = entryObj.get("mainbillid");
				// Flags a non-added row that points at a main bill entry but has no main bill id,
				// for example mainbillentryid 5 with mainbillid 0.
				if (!entryObj.getBoolean("isadd") && entryObj.getLong("mainbillentryid") > 0 && (mainbillid == null || 0 == entryObj.getLong("mainbillid"))) {
					String format = String.format(ResManager.loadKDString("%s：没有对应的核心单据id。", "MFTReqOutStockBillValidator_0", "scmc-mm-mdc"), BillTypeEnum.getValue(this.entityKey));
					this.addErrorMessage(dataEntities[i], format);
				}

				// 是否回写投料数量
				Map<String, String> map = mftStock.get(null == mainbillid ? "0" : mainbillid.toString());

				// False when the row has no list in the map or the list lacks the flag, so such
				// rows skip the submit and audit checks below.
				boolean isUpdateStock = (null == map || null == map.get("transactiontypeisupdatestock")) ? false : Boolean.parseBoolean(map.get("transactiontypeisupdatestock"));
				DynamicObject bdmaterial = entryObj.getDynamicObject("material");

				//校验 物料是否存在 物料生产信息
				if (("submit".equals(operate) || "audit".equals(operate)) && isUpdateStock && entryObj.getBoolean("isadd")) {
					// Only added rows that are not tied to a main bill entry need the material
					// production info check.
					if (null != bdmaterial && entryObj.getLong("mainbillentryid") == 0) {
						// The base data filter limits bd_materialmftinfo to records usable by
						// bizorg; the query then also requires the material's master id, enable
						// "1" and status "C".
						QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.parseLong(bizorg.getPkValue().toString()));
						mftmaterialFilter.and(new QFilter("masterid", "=", bdmaterial.getDynamicObject("masterid").get("id")));
						mftmaterialFilter.and(new QFilter("enable", "=", "1"));
						mftmaterialFilter.and(new QFilter("status", "=", "C"));
						DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[] {mftmaterialFilter});

						if (null == mftmaterial) {
							String format = String.format(ResManager.loadKDString("生产组织未创建第%1$s行物料明细%2$s的物料生产信息。", "MFTReqOutStockBillValidator_13", "scmc-mm-mdc"), entryObj.getInt("seq"), entryObj.getString("materialname"));
							this.addErrorMessage(dataEntities[i], format);
						}
					}

					String reqtype = obj.getString("reqtype");//领料类型
					// Every added row that reaches here on a FEED_ORDER bill with reqtype "A" is
					// recorded by seq, whether or not it has a material.
					if (StringUtils.equals(BillTypeEnum.FEED_ORDER.getName(), billEntityName) && StringUtils.equals("A", reqtype)) {
						seqSet.add(entryObj.getLong("seq"));
					}
				}
			}
			// 校验订单加工类型为定额领料，不允许组件外领料
			if (!CollectionUtils.isEmpty(seqSet)) {
				// One message per bill, however many rows were collected; the seqs themselves are
				// not shown to the user.
				String info = ResManager.loadKDString("领料类型为定额领料，不允许组件外领料。", "MFTReqOutStockBillValidator_14", "scmc-mm-mdc");
				addErrorMessage(dataEntities[i], info);
			}
		}
	}

}
